/*
 * Selects the meters whose name is in metricNames or starts with a group of metricGroups
 * ("jvm" selects "jvm.memory.used"), in the order of metricNames, then of the meter names. Only
 * the tags named in metricLabels are shown, under the label they map to.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.torronix.edge.node.metrics.PublicMetricsConfig;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DefaultPublicMetricsEngine implements PublicMetricsEngine {

    private final LatestMetrics latestMetrics;

    @Inject
    DefaultPublicMetricsEngine(LatestMetrics latestMetrics) {
        this.latestMetrics = latestMetrics;
    }

    @Override
    public List<Map<String, Object>> select(PublicMetricsConfig config) {
        List<String> names = config.getMetricNames();
        // Meters named in metricNames come first, in that list's order; the rest get MAX_VALUE and
        // follow by name. Example: names [b, a] with group jvm, and meters a, b, jvm.x, jvm.a,
        // give b, a, jvm.a, jvm.x.
        Comparator<Meter> order = Comparator.comparingInt((Meter meter) -> {
            int index = names.indexOf(meter.getId().getName());
            return index < 0 ? Integer.MAX_VALUE : index;
        }).thenComparing(meter -> meter.getId().getName());
        return latestMetrics.meters().stream()
            .filter(meter -> isSelected(meter.getId().getName(), config))
            .sorted(order)
            .map(meter -> entry(meter, config.getMetricLabels()))
            .toList();
    }

    private static boolean isSelected(String name, PublicMetricsConfig config) {
        // A group needs the dot, so group "jvm" selects "jvm.memory.used" but not "jvmx".
        return config.getMetricNames().contains(name)
            || config.getMetricGroups().stream().anyMatch(group -> name.startsWith(group + "."));
    }

    private static Map<String, Object> entry(Meter meter, Map<String, String> labelNames) {
        // The TreeMap sorts labels by label name; unmapped tags are dropped, and two tags mapped
        // to the same label keep the later one.
        Map<String, String> labels = new TreeMap<>();
        for (Tag tag : meter.getId().getTags()) {
            String label = labelNames.get(tag.getKey());
            if (label != null) {
                labels.put(label, tag.getValue());
            }
        }
        Map<String, Double> values = new LinkedHashMap<>();
        // Keyed by the statistic's tag text; a statistic measured twice keeps its last value, and
        // the LinkedHashMap keeps measure() order.
        for (Measurement measurement : meter.measure()) {
            values.put(measurement.getStatistic().getTagValueRepresentation(), measurement.getValue());
        }
        // The LinkedHashMap keeps name, labels and values in this order in the output.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", meter.getId().getName());
        entry.put("labels", labels);
        entry.put("values", values);
        return entry;
    }
}
