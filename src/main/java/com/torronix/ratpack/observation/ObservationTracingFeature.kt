/*
 * Declares a member-less interface; implementing it means implementing only ToggleFeature's contract.
 */
package com.torronix.ratpack.observation

import com.torronix.enterprise.edgenode.ToggleFeature
import com.torronix.obfuscation.KeepName

@KeepName
interface ObservationTracingFeature : ToggleFeature
