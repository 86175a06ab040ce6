/*
 * Declares an interface with no members of its own; it only extends ToggleFeature.
 */
package com.torronix.ratpack.observation

import com.torronix.enterprise.edgenode.ToggleFeature
import com.torronix.obfuscation.KeepName

@KeepName
interface ObservationFeature : ToggleFeature
