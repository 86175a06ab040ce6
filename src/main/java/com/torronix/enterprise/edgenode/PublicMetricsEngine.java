/*
 * Picks the public subset of the node's metrics that a PublicMetricsConfig names.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.edge.node.metrics.PublicMetricsConfig;

import java.util.List;
import java.util.Map;

public interface PublicMetricsEngine {

    /**
     * One entry per selected meter: its name, its public labels and its values by statistic.
     */
    List<Map<String, Object>> select(PublicMetricsConfig config);
}
