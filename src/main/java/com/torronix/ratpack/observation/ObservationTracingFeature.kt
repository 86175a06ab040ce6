/*
 * Declares a member-less interface; implementing it means implementing only bxd's contract.
 */
package com.torronix.ratpack.observation

import com.torronix.enterprise.edgenode.bxd
import com.torronix.obfuscation.KeepName

@KeepName
interface ObservationTracingFeature : bxd
