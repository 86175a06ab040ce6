/*
 * Declares the configuration read from the /publicMetrics path: an ordered list of metric names, a
 * map of metric labels and a set of metric groups. PublicMetricsModel is the backing model, and
 * instances are built through the nested Builder.
 */
package com.torronix.edge.node.metrics;

import com.torronix.enterprise.edgenode.ConfigModel;
import com.torronix.enterprise.edgenode.ConfigPath;
import com.torronix.enterprise.edgenode.ModelBackedConfig;
import com.torronix.enterprise.edgenode.ModelBackedConfigBuilder;
import com.torronix.enterprise.edgenode.PublicMetricsModel;
import com.torronix.obfuscation.KeepNameAndProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration bound under {@code /publicMetrics}.
 */
@KeepNameAndProperties
@ConfigModel
@ConfigPath(path = "/publicMetrics")
public interface PublicMetricsConfig extends ModelBackedConfig<PublicMetricsConfig, PublicMetricsModel, PublicMetricsModel.Builder> {

    List<String> getMetricNames();

    Map<String, String> getMetricLabels();

    Set<String> getMetricGroups();

    interface Builder extends ModelBackedConfigBuilder<PublicMetricsConfig, PublicMetricsModel.Builder> {
    }
}
