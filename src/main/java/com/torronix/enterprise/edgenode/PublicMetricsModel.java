/*
 * The values of the "/publicMetrics" section as read from the configuration file; empty when
 * the section is missing.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.edge.node.metrics.PublicMetricsConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PublicMetricsModel implements PublicMetricsConfig {

    private List<String> metricNames = List.of();
    private Map<String, String> metricLabels = Map.of();
    private Set<String> metricGroups = Set.of();

    @Override
    public List<String> getMetricNames() {
        return metricNames;
    }

    @Override
    public Map<String, String> getMetricLabels() {
        return metricLabels;
    }

    @Override
    public Set<String> getMetricGroups() {
        return metricGroups;
    }

    /**
     * The builder type of the model that PublicMetricsConfig.Builder names.
     */
    public static final class Builder {
    }
}
