/*
 * A configurable feature whose settings come from PublicMetricsConfig.
 */
package com.torronix.edge.node.metrics;

import com.torronix.enterprise.edgenode.ConfigurableFeature;
import com.torronix.obfuscation.KeepName;

@KeepName
public interface PublicMetricsFeature extends ConfigurableFeature<PublicMetricsConfig> {
}
