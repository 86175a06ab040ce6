/*
 * The node's default meter configuration: its own timers and distribution summaries ("edge.*")
 * publish a percentile histogram, so the scrape can compute their quantiles.
 */
package com.torronix.enterprise.edgenode;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.distribution.DistributionStatisticConfig;

final class DefaultMeterFilter implements MeterFilter {

    @Override
    public DistributionStatisticConfig configure(Meter.Id id, DistributionStatisticConfig config) {
        if (!id.getName().startsWith("edge.")) {
            return config;
        }
        return DistributionStatisticConfig.builder().percentilesHistogram(true).build().merge(config);
    }
}
