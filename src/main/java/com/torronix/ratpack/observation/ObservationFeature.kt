/*
 * Declares an interface with no members of its own; it only extends bxd.
 */
package com.torronix.ratpack.observation

import com.torronix.enterprise.edgenode.bxd
import com.torronix.obfuscation.KeepName

@KeepName
interface ObservationFeature : bxd
