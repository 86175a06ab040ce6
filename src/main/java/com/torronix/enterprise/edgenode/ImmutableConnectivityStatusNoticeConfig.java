package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Doubles;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.torronix.edge.node.health.notice.ConnectivityStatusNoticeConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link ConnectivityStatusNoticeConfig}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableConnectivityStatusNoticeConfig.builder()}.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "ConnectivityStatusNoticeConfig", generator = "Immutables")
@SuppressFBWarnings
@Immutable
public final class ImmutableConnectivityStatusNoticeConfig
    implements ConnectivityStatusNoticeConfig
{
    private final Duration warningSlidingWindowInterval;
    private final Duration warningSlidingWindowRefreshInterval;
    private final int failureRatePercentageWarningThreshold;
    private final transient double failureRatePercentageWarningThresholdDouble;
    private static final byte INITIALIZING = -1;
    private static final byte UNINITIALIZED = 0;
    private static final byte INITIALIZED = 1;

    private ImmutableConnectivityStatusNoticeConfig()
    {
        this.warningSlidingWindowInterval = this.initializers.resolveWarningSlidingWindowInterval();
        this.warningSlidingWindowRefreshInterval = this.initializers.resolveWarningSlidingWindowRefreshInterval();
        this.failureRatePercentageWarningThreshold = this.initializers.resolveFailureRatePercentageWarningThreshold();
        this.failureRatePercentageWarningThresholdDouble = this.initializers.resolveFailureRatePercentageWarningThresholdDouble();
        this.initializers = null;
    }

    ImmutableConnectivityStatusNoticeConfig(Builder builder)
    {
        if (builder.warningSlidingWindowInterval != null) {
            this.initializers.setWarningSlidingWindowInterval(builder.warningSlidingWindowInterval);
        }
        if (builder.warningSlidingWindowRefreshInterval != null) {
            this.initializers.setWarningSlidingWindowRefreshInterval(builder.warningSlidingWindowRefreshInterval);
        }
        if (builder.isFailureRatePercentageWarningThresholdSet()) {
            this.initializers.setFailureRatePercentageWarningThreshold(builder.failureRatePercentageWarningThreshold);
        }
        this.warningSlidingWindowInterval = this.initializers.resolveWarningSlidingWindowInterval();
        this.warningSlidingWindowRefreshInterval = this.initializers.resolveWarningSlidingWindowRefreshInterval();
        this.failureRatePercentageWarningThreshold = this.initializers.resolveFailureRatePercentageWarningThreshold();
        this.failureRatePercentageWarningThresholdDouble = this.initializers.resolveFailureRatePercentageWarningThresholdDouble();
        this.initializers = null;
    }

    private ImmutableConnectivityStatusNoticeConfig(
        Duration connectivityWarningSlidingWindowInterval,
        Duration connectivityWarningSlidingWindowRefreshInterval,
        int connectivityFailureRatePercentageWarningThreshold)
    {
        this.initializers.setWarningSlidingWindowInterval(connectivityWarningSlidingWindowInterval);
        this.initializers.setWarningSlidingWindowRefreshInterval(connectivityWarningSlidingWindowRefreshInterval);
        this.initializers.setFailureRatePercentageWarningThreshold(connectivityFailureRatePercentageWarningThreshold);
        this.warningSlidingWindowInterval = this.initializers.resolveWarningSlidingWindowInterval();
        this.warningSlidingWindowRefreshInterval = this.initializers.resolveWarningSlidingWindowRefreshInterval();
        this.failureRatePercentageWarningThreshold = this.initializers.resolveFailureRatePercentageWarningThreshold();
        this.failureRatePercentageWarningThresholdDouble = this.initializers.resolveFailureRatePercentageWarningThresholdDouble();
        this.initializers = null;
    }

    @Generated(from = "ConnectivityStatusNoticeConfig", generator = "Immutables")
    final class Initializers
    {
        private byte intervalState = 0;
        private Duration interval;

        Duration resolveWarningSlidingWindowInterval()
        {
            if (this.intervalState == -1) {
                throw new IllegalStateException(this.cycleErrorMessage());
            }
            if (this.intervalState == 0) {
                this.intervalState = -1;
                this.interval = Objects.requireNonNull(
                    ImmutableConnectivityStatusNoticeConfig.this.initWarningSlidingWindowInterval(),
                    "connectivityWarningSlidingWindowInterval");
                this.intervalState = 1;
            }
            return this.interval;
        }

        void setWarningSlidingWindowInterval(Duration connectivityWarningSlidingWindowInterval)
        {
            this.interval = connectivityWarningSlidingWindowInterval;
            this.intervalState = 1;
        }

        private byte refreshIntervalState = 0;
        private Duration refreshInterval;

        Duration resolveWarningSlidingWindowRefreshInterval()
        {
            if (this.refreshIntervalState == -1) {
                throw new IllegalStateException(this.cycleErrorMessage());
            }
            if (this.refreshIntervalState == 0) {
                this.refreshIntervalState = -1;
                this.refreshInterval = Objects.requireNonNull(
                    ImmutableConnectivityStatusNoticeConfig.this.initWarningSlidingWindowRefreshInterval(),
                    "connectivityWarningSlidingWindowRefreshInterval");
                this.refreshIntervalState = 1;
            }
            return this.refreshInterval;
        }

        void setWarningSlidingWindowRefreshInterval(Duration connectivityWarningSlidingWindowRefreshInterval)
        {
            this.refreshInterval = connectivityWarningSlidingWindowRefreshInterval;
            this.refreshIntervalState = 1;
        }

        private byte thresholdState = 0;
        private int threshold;

        int resolveFailureRatePercentageWarningThreshold()
        {
            if (this.thresholdState == -1) {
                throw new IllegalStateException(this.cycleErrorMessage());
            }
            if (this.thresholdState == 0) {
                this.thresholdState = -1;
                this.threshold = ImmutableConnectivityStatusNoticeConfig.this.initFailureRatePercentageWarningThreshold();
                this.thresholdState = 1;
            }
            return this.threshold;
        }

        void setFailureRatePercentageWarningThreshold(int connectivityFailureRatePercentageWarningThreshold)
        {
            this.threshold = connectivityFailureRatePercentageWarningThreshold;
            this.thresholdState = 1;
        }

        private byte thresholdDoubleState = 0;
        private double thresholdDouble;

        double resolveFailureRatePercentageWarningThresholdDouble()
        {
            if (this.thresholdDoubleState == -1) {
                throw new IllegalStateException(this.cycleErrorMessage());
            }
            if (this.thresholdDoubleState == 0) {
                this.thresholdDoubleState = -1;
                this.thresholdDouble = ImmutableConnectivityStatusNoticeConfig.this.initFailureRatePercentageWarningThresholdDouble();
                this.thresholdDoubleState = 1;
            }
            return this.thresholdDouble;
        }

        private String cycleErrorMessage()
        {
            List<String> attributes = new ArrayList<>();
            if (this.intervalState == -1) {
                attributes.add("connectivityWarningSlidingWindowInterval");
            }
            if (this.refreshIntervalState == -1) {
                attributes.add("connectivityWarningSlidingWindowRefreshInterval");
            }
            if (this.thresholdState == -1) {
                attributes.add("connectivityFailureRatePercentageWarningThreshold");
            }
            if (this.thresholdDoubleState == -1) {
                attributes.add("connectivityFailureRatePercentageWarningThresholdDouble");
            }
            return "Cannot build ConnectivityStatusNoticeConfig, attribute initializers form cycle " + attributes;
        }
    }

    private transient volatile Initializers initializers = new Initializers();

    Duration initWarningSlidingWindowInterval()
    {
        return ConnectivityStatusNoticeConfig.super.getWarningSlidingWindowInterval();
    }

    Duration initWarningSlidingWindowRefreshInterval()
    {
        return ConnectivityStatusNoticeConfig.super.getWarningSlidingWindowRefreshInterval();
    }

    int initFailureRatePercentageWarningThreshold()
    {
        return ConnectivityStatusNoticeConfig.super.getFailureRatePercentageWarningThreshold();
    }

    double initFailureRatePercentageWarningThresholdDouble()
    {
        return ConnectivityStatusNoticeConfig.super.getFailureRatePercentageWarningThresholdDouble();
    }

    /**
     * @return connectivityWarningSlidingWindowInterval
     */
    @Override
    @JsonProperty("connectivityWarningSlidingWindowInterval")
    public Duration getWarningSlidingWindowInterval()
    {
        Initializers i = this.initializers;
        return i != null
            ? i.resolveWarningSlidingWindowInterval()
            : this.warningSlidingWindowInterval;
    }

    /**
     * @return connectivityWarningSlidingWindowRefreshInterval
     */
    @Override
    @JsonProperty("connectivityWarningSlidingWindowRefreshInterval")
    public Duration getWarningSlidingWindowRefreshInterval()
    {
        Initializers i = this.initializers;
        return i != null
            ? i.resolveWarningSlidingWindowRefreshInterval()
            : this.warningSlidingWindowRefreshInterval;
    }

    /**
     * @return connectivityFailureRatePercentageWarningThreshold
     */
    @Override
    @JsonProperty("connectivityFailureRatePercentageWarningThreshold")
    public int getFailureRatePercentageWarningThreshold()
    {
        Initializers i = this.initializers;
        return i != null
            ? i.resolveFailureRatePercentageWarningThreshold()
            : this.failureRatePercentageWarningThreshold;
    }

    /**
     * @return connectivityFailureRatePercentageWarningThresholdDouble
     */
    @Override
    @JsonProperty("connectivityFailureRatePercentageWarningThresholdDouble")
    public double getFailureRatePercentageWarningThresholdDouble()
    {
        Initializers i = this.initializers;
        return i != null
            ? i.resolveFailureRatePercentageWarningThresholdDouble()
            : this.failureRatePercentageWarningThresholdDouble;
    }

    /**
     * Copy current immutable object with {@link ConnectivityStatusNoticeConfig#getWarningSlidingWindowInterval() warningSlidingWindowInterval} attribute
     * set. A reference equality check is used to detect no change.
     * @param value A new value for warningSlidingWindowInterval
     * @return A new immutable instance with the attribute value set
     */
    public final ImmutableConnectivityStatusNoticeConfig withWarningSlidingWindowInterval(Duration value)
    {
        if (this.warningSlidingWindowInterval == value) {
            return this;
        }
        Duration newValue = Objects.requireNonNull(value, "connectivityWarningSlidingWindowInterval");
        return intern(new ImmutableConnectivityStatusNoticeConfig(
            newValue,
            this.warningSlidingWindowRefreshInterval,
            this.failureRatePercentageWarningThreshold));
    }

    /**
     * Copy current immutable object with {@link ConnectivityStatusNoticeConfig#getWarningSlidingWindowRefreshInterval() warningSlidingWindowRefreshInterval} attribute
     * set. A reference equality check is used to detect no change.
     * @param value A new value for warningSlidingWindowRefreshInterval
     * @return A new immutable instance with the attribute value set
     */
    public final ImmutableConnectivityStatusNoticeConfig withWarningSlidingWindowRefreshInterval(Duration value)
    {
        if (this.warningSlidingWindowRefreshInterval == value) {
            return this;
        }
        Duration newValue = Objects.requireNonNull(value, "connectivityWarningSlidingWindowRefreshInterval");
        return intern(new ImmutableConnectivityStatusNoticeConfig(
            this.warningSlidingWindowInterval,
            newValue,
            this.failureRatePercentageWarningThreshold));
    }

    /**
     * Copy current immutable object with {@link ConnectivityStatusNoticeConfig#getFailureRatePercentageWarningThreshold() failureRatePercentageWarningThreshold} attribute
     * set. A value equality check will be used to detect no change.
     * @param value A new value for failureRatePercentageWarningThreshold
     * @return A new immutable instance with the attribute value set
     */
    public final ImmutableConnectivityStatusNoticeConfig withFailureRatePercentageWarningThreshold(int value)
    {
        if (this.failureRatePercentageWarningThreshold == value) {
            return this;
        }
        return intern(new ImmutableConnectivityStatusNoticeConfig(
            this.warningSlidingWindowInterval,
            this.warningSlidingWindowRefreshInterval,
            value));
    }

    /**
     * This instance is equal to all instances of {@code ImmutableConnectivityStatusNoticeConfig} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another)
    {
        if (this == another) {
            return true;
        }
        return another instanceof ImmutableConnectivityStatusNoticeConfig
            && equalTo((ImmutableConnectivityStatusNoticeConfig) another);
    }

    private boolean equalTo(ImmutableConnectivityStatusNoticeConfig another)
    {
        return this.warningSlidingWindowInterval.equals(another.warningSlidingWindowInterval)
            && this.warningSlidingWindowRefreshInterval.equals(another.warningSlidingWindowRefreshInterval)
            && this.failureRatePercentageWarningThreshold == another.failureRatePercentageWarningThreshold
            && Double.doubleToLongBits(this.failureRatePercentageWarningThresholdDouble) == Double.doubleToLongBits(another.failureRatePercentageWarningThresholdDouble);
    }

    /**
     * Computes a hash code from attributes: {@code warningSlidingWindowInterval}, {@code warningSlidingWindowRefreshInterval}, {@code failureRatePercentageWarningThreshold}, {@code failureRatePercentageWarningThresholdDouble}.
     * @return hashCode value
     */
    @Override
    public int hashCode()
    {
        int h = 5381;
        h += (h << 5) + this.warningSlidingWindowInterval.hashCode();
        h += (h << 5) + this.warningSlidingWindowRefreshInterval.hashCode();
        h += (h << 5) + this.failureRatePercentageWarningThreshold;
        h += (h << 5) + Doubles.hashCode(this.failureRatePercentageWarningThresholdDouble);
        return h;
    }

    /**
     * Prints the immutable value {@code ConnectivityStatusNoticeConfig} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper("ConnectivityStatusNoticeConfig")
            .omitNullValues()
            .add("connectivityWarningSlidingWindowInterval", this.warningSlidingWindowInterval)
            .add("connectivityWarningSlidingWindowRefreshInterval", this.warningSlidingWindowRefreshInterval)
            .add("connectivityFailureRatePercentageWarningThreshold", this.failureRatePercentageWarningThreshold)
            .add("connectivityFailureRatePercentageWarningThresholdDouble", this.failureRatePercentageWarningThresholdDouble)
            .toString();
    }

    /**
     * Utility type used to correctly read immutable object from JSON representation.
     * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
     */
    @Deprecated
    @JsonDeserialize
    @Generated(from = "ConnectivityStatusNoticeConfig", generator = "Immutables")
    static final class ConnectivityStatusNoticeConfigJson
        implements ConnectivityStatusNoticeConfig
    {
        @JsonIgnore
        @Nullable
        Duration warningSlidingWindowInterval;
        @JsonIgnore
        @Nullable
        Duration warningSlidingWindowRefreshInterval;
        @JsonIgnore
        int failureRatePercentageWarningThreshold;
        @JsonIgnore
        boolean thresholdSet;

        @JsonProperty("connectivityWarningSlidingWindowInterval")
        public void setWarningSlidingWindowInterval(Duration connectivityWarningSlidingWindowInterval)
        {
            this.warningSlidingWindowInterval = connectivityWarningSlidingWindowInterval;
        }

        @JsonProperty("connectivityWarningSlidingWindowRefreshInterval")
        public void setWarningSlidingWindowRefreshInterval(Duration connectivityWarningSlidingWindowRefreshInterval)
        {
            this.warningSlidingWindowRefreshInterval = connectivityWarningSlidingWindowRefreshInterval;
        }

        @JsonProperty("connectivityFailureRatePercentageWarningThreshold")
        public void setFailureRatePercentageWarningThreshold(int connectivityFailureRatePercentageWarningThreshold)
        {
            this.failureRatePercentageWarningThreshold = connectivityFailureRatePercentageWarningThreshold;
            this.thresholdSet = true;
        }

        @Override
        public Duration getWarningSlidingWindowInterval() { throw new UnsupportedOperationException(); }
        @Override
        public Duration getWarningSlidingWindowRefreshInterval() { throw new UnsupportedOperationException(); }
        @Override
        public int getFailureRatePercentageWarningThreshold() { throw new UnsupportedOperationException(); }
        @JsonIgnore
        @Override
        public double getFailureRatePercentageWarningThresholdDouble() { throw new UnsupportedOperationException(); }
    }

    /**
     * Static factory to create immutable object from {@code ConnectivityStatusNoticeConfigJson} JSON value.
     * @deprecated Do not use this factory method directly, it exists only for the <em>Jackson</em>-binding infrastructure
     */
    @Deprecated
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static ImmutableConnectivityStatusNoticeConfig fromJson(ConnectivityStatusNoticeConfigJson json)
    {
        ImmutableConnectivityStatusNoticeConfig.Builder builder = ImmutableConnectivityStatusNoticeConfig.builder();
        if (json.warningSlidingWindowInterval != null) {
            builder.setWarningSlidingWindowInterval(json.warningSlidingWindowInterval);
        }
        if (json.warningSlidingWindowRefreshInterval != null) {
            builder.setWarningSlidingWindowRefreshInterval(json.warningSlidingWindowRefreshInterval);
        }
        if (json.thresholdSet) {
            builder.setFailureRatePercentageWarningThreshold(json.failureRatePercentageWarningThreshold);
        }
        return builder.build();
    }

    private static final ImmutableConnectivityStatusNoticeConfig canonicalInstance = intern(new ImmutableConnectivityStatusNoticeConfig());

    /**
     * Returns the canonical instance of {@link ConnectivityStatusNoticeConfig} with default initialized values.
     * @return The canonical instance
     * @see ImmutableConnectivityStatusNoticeConfig
     */
    public static ImmutableConnectivityStatusNoticeConfig getInstance() {
      return canonicalInstance;
    }

    /**
     * Validates the instance and returns the canonical instance if it is equal to it, else the given instance.
     * @param instance to intern
     * @return interned instance
     */
    static ImmutableConnectivityStatusNoticeConfig intern(ImmutableConnectivityStatusNoticeConfig instance)
    {
        instance.validate();
        return canonicalInstance != null && canonicalInstance.equalTo(instance)
            ? canonicalInstance
            : instance;
    }

    /**
     * Creates an immutable copy of a {@link ConnectivityStatusNoticeConfig} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable ConnectivityStatusNoticeConfig instance
     */
    public static ImmutableConnectivityStatusNoticeConfig copyOf(ConnectivityStatusNoticeConfig instance)
    {
        if (instance instanceof ImmutableConnectivityStatusNoticeConfig) {
            return (ImmutableConnectivityStatusNoticeConfig) instance;
        }
        return ImmutableConnectivityStatusNoticeConfig.builder()
            .from(instance)
            .build();
    }

    /**
     * Creates a builder for {@link ImmutableConnectivityStatusNoticeConfig ImmutableConnectivityStatusNoticeConfig}.
     * @return A new ImmutableConnectivityStatusNoticeConfig builder
     */
    public static ImmutableConnectivityStatusNoticeConfig.Builder builder()
    {
        return new ImmutableConnectivityStatusNoticeConfig.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableConnectivityStatusNoticeConfig ImmutableConnectivityStatusNoticeConfig}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     */
    @Generated(from = "ConnectivityStatusNoticeConfig", generator = "Immutables")
    public static final class Builder implements ConnectivityStatusNoticeConfig.ConfigBuilder
    {
        private static final long serialVersionUID = 1L;
        private long initBits;

        @Nullable
        Duration warningSlidingWindowInterval;
        @Nullable
        Duration warningSlidingWindowRefreshInterval;
        int failureRatePercentageWarningThreshold;

        Builder()
        {
        }

        /**
         * Fill a builder with attribute values from the provided {@code ConnectivityStatusNoticeConfig} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        @CanIgnoreReturnValue
        public final Builder from(ConnectivityStatusNoticeConfig instance)
        {
            Objects.requireNonNull(instance, "instance");
            this.setWarningSlidingWindowInterval(instance.getWarningSlidingWindowInterval());
            this.setWarningSlidingWindowRefreshInterval(instance.getWarningSlidingWindowRefreshInterval());
            this.setFailureRatePercentageWarningThreshold(instance.getFailureRatePercentageWarningThreshold());
            return this;
        }

        /**
         * Initializes the value for the {@link ConnectivityStatusNoticeConfig#getWarningSlidingWindowInterval() warningSlidingWindowInterval} attribute.
         * @param connectivityWarningSlidingWindowInterval The value for warningSlidingWindowInterval
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("connectivityWarningSlidingWindowInterval")
        @CanIgnoreReturnValue 
        public final Builder setWarningSlidingWindowInterval(Duration connectivityWarningSlidingWindowInterval)
        {
            this.warningSlidingWindowInterval = Objects.requireNonNull(connectivityWarningSlidingWindowInterval, "connectivityWarningSlidingWindowInterval");
            return this;
        }

        /**
         * Initializes the value for the {@link ConnectivityStatusNoticeConfig#getWarningSlidingWindowRefreshInterval() warningSlidingWindowRefreshInterval} attribute.
         * @param connectivityWarningSlidingWindowRefreshInterval The value for warningSlidingWindowRefreshInterval
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("connectivityWarningSlidingWindowRefreshInterval")
        @CanIgnoreReturnValue 
        public final Builder setWarningSlidingWindowRefreshInterval(Duration connectivityWarningSlidingWindowRefreshInterval)
        {
            this.warningSlidingWindowRefreshInterval = Objects.requireNonNull(connectivityWarningSlidingWindowRefreshInterval, "connectivityWarningSlidingWindowRefreshInterval");
            return this;
        }

        /**
         * Initializes the value for the {@link ConnectivityStatusNoticeConfig#getFailureRatePercentageWarningThreshold() failureRatePercentageWarningThreshold} attribute.
         * @param connectivityFailureRatePercentageWarningThreshold The value for failureRatePercentageWarningThreshold
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("connectivityFailureRatePercentageWarningThreshold")
        @CanIgnoreReturnValue 
        public final Builder setFailureRatePercentageWarningThreshold(int connectivityFailureRatePercentageWarningThreshold)
        {
            this.failureRatePercentageWarningThreshold = connectivityFailureRatePercentageWarningThreshold;
            this.initBits |= 0x1L;
            return this;
        }

        /**
         * Resets the builder to its state at construction time;
         * returns this builder.
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue 
        public Builder clear()
        {
            this.initBits = 0;
            this.warningSlidingWindowInterval = null;
            this.warningSlidingWindowRefreshInterval = null;
            this.failureRatePercentageWarningThreshold = 0;
            return this;
        }

        /**
         * Builds a new {@link ImmutableConnectivityStatusNoticeConfig ImmutableConnectivityStatusNoticeConfig}.
         * @return An immutable instance of ConnectivityStatusNoticeConfig
         */
        public ImmutableConnectivityStatusNoticeConfig build()
        {
            return ImmutableConnectivityStatusNoticeConfig.intern(new ImmutableConnectivityStatusNoticeConfig(this));
        }

        boolean isFailureRatePercentageWarningThresholdSet()
        {
            return (this.initBits & 0x1L) != 0;
        }

        @Override
        public BuildableConfig buildConfig()
        {
            return build();
        }
    }
}
