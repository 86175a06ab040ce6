/*
 * When the node warns about its connection to the parent, read from the
 * "/connectivityStatusNotice" section: a warning is due when the failure rate over the sliding
 * window, refreshed at the refresh interval, reaches the threshold percentage.
 * ImmutableConnectivityStatusNoticeConfig implements it and validates every value it builds.
 */
package com.torronix.edge.node.health.notice;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.enterprise.edgenode.BuildableConfig;
import com.torronix.enterprise.edgenode.ImmutableConnectivityStatusNoticeConfig;

import java.time.Duration;

@JsonDeserialize(as = ImmutableConnectivityStatusNoticeConfig.class)
public interface ConnectivityStatusNoticeConfig extends BuildableConfig<ConnectivityStatusNoticeConfig, ImmutableConnectivityStatusNoticeConfig, ImmutableConnectivityStatusNoticeConfig.Builder> {

    default Duration getWarningSlidingWindowInterval() {
        return Duration.ofMinutes(5);
    }

    default Duration getWarningSlidingWindowRefreshInterval() {
        return Duration.ofSeconds(10);
    }

    default int getFailureRatePercentageWarningThreshold() {
        return 10;
    }

    /**
     * The threshold as a fraction of one (10 percent is 0.1).
     */
    default double getFailureRatePercentageWarningThresholdDouble() {
        return getFailureRatePercentageWarningThreshold() / 100.0;
    }

    default void validate() {
        if (getFailureRatePercentageWarningThreshold() < 0 || getFailureRatePercentageWarningThreshold() > 100) {
            throw new IllegalArgumentException("connectivityFailureRatePercentageWarningThreshold must be between 0 and 100");
        }
        if (!getWarningSlidingWindowRefreshInterval().isPositive() || getWarningSlidingWindowRefreshInterval().compareTo(getWarningSlidingWindowInterval()) > 0) {
            throw new IllegalArgumentException("connectivityWarningSlidingWindowRefreshInterval must be positive and at most connectivityWarningSlidingWindowInterval");
        }
    }

    interface ConfigBuilder extends com.torronix.enterprise.edgenode.ConfigBuilder<ConnectivityStatusNoticeConfig, ImmutableConnectivityStatusNoticeConfig.Builder> {
    }
}
