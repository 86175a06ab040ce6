/*
 * Declares an empty interface extending bxd, adding no methods or properties beyond bxd.
 */
package com.torronix.ratpack.observation

import com.torronix.enterprise.edgenode.bxd
import com.torronix.obfuscation.KeepName

@KeepName
interface ObserveEveryExecutionFeature : bxd
