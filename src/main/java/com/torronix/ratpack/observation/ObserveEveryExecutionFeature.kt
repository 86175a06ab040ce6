/*
 * Declares an empty interface extending ToggleFeature, adding no methods or properties beyond it.
 */
package com.torronix.ratpack.observation

import com.torronix.enterprise.edgenode.ToggleFeature
import com.torronix.obfuscation.KeepName

@KeepName
interface ObserveEveryExecutionFeature : ToggleFeature
