package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.torronix.edge.node.http.client.WebClientConfig;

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

@ParametersAreNonnullByDefault
@Generated(from = "WebClientConfig", generator = "Immutables")
@Immutable
@CheckReturnValue
@SuppressFBWarnings
public final class ImmutableWebClientConfig
    implements WebClientConfig
{
  private final Duration idleTimeout;
  private final Duration responseTimeout;
  private final String backoffSpec;
  private final Duration pingInterval;
  private final String failureResponseLogLevel;
  private final Duration peerClientConnectionTimeout;
  private static final byte STATE_IN_PROGRESS = -1;
  private static final byte STATE_UNINITIALIZED = 0;
  private static final byte STATE_INITIALIZED = 1;

  private ImmutableWebClientConfig() {
    this.idleTimeout = lazyInit.getIdleTimeout();
    this.responseTimeout = lazyInit.getResponseTimeout();
    this.backoffSpec = lazyInit.getBackoffSpec();
    this.pingInterval = lazyInit.getPingInterval();
    this.failureResponseLogLevel = lazyInit.getFailureResponseLogLevel();
    this.peerClientConnectionTimeout = lazyInit.getPeerClientConnectionTimeout();
    this.lazyInit = null;
  }

  ImmutableWebClientConfig(WebClientConfigBuilder builder) {
    if (builder.idleTimeout != null) {
      lazyInit.setIdleTimeout(builder.idleTimeout);
    }
    if (builder.responseTimeout != null) {
      lazyInit.setResponseTimeout(builder.responseTimeout);
    }
    if (builder.backoffSpec != null) {
      lazyInit.setBackoffSpec(builder.backoffSpec);
    }
    if (builder.pingInterval != null) {
      lazyInit.setPingInterval(builder.pingInterval);
    }
    if (builder.failureResponseLogLevel != null) {
      lazyInit.setFailureResponseLogLevel(builder.failureResponseLogLevel);
    }
    if (builder.peerClientConnectionTimeout != null) {
      lazyInit.setPeerClientConnectionTimeout(builder.peerClientConnectionTimeout);
    }
    this.idleTimeout = lazyInit.getIdleTimeout();
    this.responseTimeout = lazyInit.getResponseTimeout();
    this.backoffSpec = lazyInit.getBackoffSpec();
    this.pingInterval = lazyInit.getPingInterval();
    this.failureResponseLogLevel = lazyInit.getFailureResponseLogLevel();
    this.peerClientConnectionTimeout = lazyInit.getPeerClientConnectionTimeout();
    this.lazyInit = null;
  }

  private ImmutableWebClientConfig(
      Duration idleTimeout,
      Duration responseTimeout,
      String backoffSpec,
      Duration pingInterval,
      String failureResponseLogLevel,
      Duration peerClientConnectionTimeout) {
    this.idleTimeout = idleTimeout;
    this.responseTimeout = responseTimeout;
    this.backoffSpec = backoffSpec;
    this.pingInterval = pingInterval;
    this.failureResponseLogLevel = failureResponseLogLevel;
    this.peerClientConnectionTimeout = peerClientConnectionTimeout;
    this.lazyInit = null;
  }

  private transient volatile LazyAttributes lazyInit = new LazyAttributes();

  @Generated(from = "WebClientConfig", generator = "Immutables")
  final class LazyAttributes {
    private byte idleTimeoutState = 0;
    private java.time.Duration idleTimeout;
    java.time.Duration getIdleTimeout() {
      if (idleTimeoutState == STATE_IN_PROGRESS) throw new IllegalStateException(formatInitCycleMessage());
      if (idleTimeoutState == STATE_UNINITIALIZED) {
        idleTimeoutState = STATE_IN_PROGRESS;
        this.idleTimeout = Objects.requireNonNull(ImmutableWebClientConfig.this.defaultIdleTimeout(), "idleTimeout");
        idleTimeoutState = STATE_INITIALIZED;
      }
      return this.idleTimeout;
    }

    void setIdleTimeout(java.time.Duration idleTimeout) {
      this.idleTimeout = idleTimeout;
      idleTimeoutState = STATE_INITIALIZED;
    }

    private byte responseTimeoutState = 0;
    private java.time.Duration responseTimeout;
    java.time.Duration getResponseTimeout() {
      if (responseTimeoutState == STATE_IN_PROGRESS) throw new IllegalStateException(formatInitCycleMessage());
      if (responseTimeoutState == STATE_UNINITIALIZED) {
        responseTimeoutState = STATE_IN_PROGRESS;
        this.responseTimeout = Objects.requireNonNull(ImmutableWebClientConfig.this.defaultResponseTimeout(), "responseTimeout");
        responseTimeoutState = STATE_INITIALIZED;
      }
      return this.responseTimeout;
    }

    void setResponseTimeout(java.time.Duration responseTimeout) {
      this.responseTimeout = responseTimeout;
      responseTimeoutState = STATE_INITIALIZED;
    }

    private byte backoffSpecState = 0;
    private java.lang.String backoffSpec;
    java.lang.String getBackoffSpec() {
      if (backoffSpecState == STATE_IN_PROGRESS) throw new IllegalStateException(formatInitCycleMessage());
      if (backoffSpecState == STATE_UNINITIALIZED) {
        backoffSpecState = STATE_IN_PROGRESS;
        this.backoffSpec = Objects.requireNonNull(ImmutableWebClientConfig.this.defaultBackoffSpec(), "backoffSpec");
        backoffSpecState = STATE_INITIALIZED;
      }
      return this.backoffSpec;
    }

    void setBackoffSpec(java.lang.String backoffSpec) {
      this.backoffSpec = backoffSpec;
      backoffSpecState = STATE_INITIALIZED;
    }

    private byte pingIntervalState = 0;
    private java.time.Duration pingInterval;
    java.time.Duration getPingInterval() {
      if (pingIntervalState == STATE_IN_PROGRESS) throw new IllegalStateException(formatInitCycleMessage());
      if (pingIntervalState == STATE_UNINITIALIZED) {
        pingIntervalState = STATE_IN_PROGRESS;
        this.pingInterval = Objects.requireNonNull(ImmutableWebClientConfig.this.defaultPingInterval(), "pingInterval");
        pingIntervalState = STATE_INITIALIZED;
      }
      return this.pingInterval;
    }

    void setPingInterval(java.time.Duration pingInterval) {
      this.pingInterval = pingInterval;
      pingIntervalState = STATE_INITIALIZED;
    }

    private byte failureResponseLogLevelState = 0;
    private java.lang.String failureResponseLogLevel;
    java.lang.String getFailureResponseLogLevel() {
      if (failureResponseLogLevelState == STATE_IN_PROGRESS) throw new IllegalStateException(formatInitCycleMessage());
      if (failureResponseLogLevelState == STATE_UNINITIALIZED) {
        failureResponseLogLevelState = STATE_IN_PROGRESS;
        this.failureResponseLogLevel = Objects.requireNonNull(ImmutableWebClientConfig.this.defaultFailureResponseLogLevel(), "failureResponseLogLevel");
        failureResponseLogLevelState = STATE_INITIALIZED;
      }
      return this.failureResponseLogLevel;
    }

    void setFailureResponseLogLevel(java.lang.String failureResponseLogLevel) {
      this.failureResponseLogLevel = failureResponseLogLevel;
      failureResponseLogLevelState = STATE_INITIALIZED;
    }

    private byte peerClientConnectionTimeoutState = 0;
    private java.time.Duration peerClientConnectionTimeout;
    java.time.Duration getPeerClientConnectionTimeout() {
      if (peerClientConnectionTimeoutState == STATE_IN_PROGRESS) throw new IllegalStateException(formatInitCycleMessage());
      if (peerClientConnectionTimeoutState == STATE_UNINITIALIZED) {
        peerClientConnectionTimeoutState = STATE_IN_PROGRESS;
        this.peerClientConnectionTimeout = Objects.requireNonNull(ImmutableWebClientConfig.this.defaultPeerClientConnectionTimeout(), "peerClientConnectionTimeout");
        peerClientConnectionTimeoutState = STATE_INITIALIZED;
      }
      return this.peerClientConnectionTimeout;
    }

    void setPeerClientConnectionTimeout(java.time.Duration peerClientConnectionTimeout) {
      this.peerClientConnectionTimeout = peerClientConnectionTimeout;
      peerClientConnectionTimeoutState = STATE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (idleTimeoutState == STATE_IN_PROGRESS) attributes.add("idleTimeout");
      if (responseTimeoutState == STATE_IN_PROGRESS) attributes.add("responseTimeout");
      if (backoffSpecState == STATE_IN_PROGRESS) attributes.add("backoffSpec");
      if (pingIntervalState == STATE_IN_PROGRESS) attributes.add("pingInterval");
      if (failureResponseLogLevelState == STATE_IN_PROGRESS) attributes.add("failureResponseLogLevel");
      if (peerClientConnectionTimeoutState == STATE_IN_PROGRESS) attributes.add("peerClientConnectionTimeout");
      return "Cannot build WebClientConfig, attribute initializers form cycle " + attributes;
    }
  }

  /**
   * Initialized idleTimeout to default value defined in {@link WebClientConfig}.
   * @return The initialized value
   */
  Duration defaultIdleTimeout() {
    return WebClientConfig.super.idleTimeout();
  }

  /**
   * Initialized responseTimeout to default value defined in {@link WebClientConfig}.
   * @return The initialized value
   */
  Duration defaultResponseTimeout() {
    return WebClientConfig.super.responseTimeout();
  }

  /**
   * Initialized backoffSpec to default value defined in {@link WebClientConfig}.
   * @return The initialized value
   */
  String defaultBackoffSpec() {
    return WebClientConfig.super.backoffSpec();
  }

  /**
   * Initialized pingInterval to default value defined in {@link WebClientConfig}.
   * @return The initialized value
   */
  Duration defaultPingInterval() {
    return WebClientConfig.super.pingInterval();
  }

  /**
   * Initialized failureResponseLogLevel to default value defined in {@link WebClientConfig}.
   * @return The initialized value
   */
  String defaultFailureResponseLogLevel() {
    return WebClientConfig.super.failureResponseLogLevel();
  }

  /**
   * Initialized peerClientConnectionTimeout to default value defined in {@link WebClientConfig}.
   * @return The initialized value
   */
  Duration defaultPeerClientConnectionTimeout() {
    return WebClientConfig.super.peerClientConnectionTimeout();
  }

  /**
   * @return The value of the {@code idleTimeout} attribute
   */
  @JsonProperty("idleTimeout")
  @Override
  public Duration idleTimeout() {
    LazyAttributes lazy = this.lazyInit;
    return lazy != null
        ? lazy.getIdleTimeout()
        : this.idleTimeout;
  }

  /**
   * @return The value of the {@code responseTimeout} attribute
   */
  @JsonProperty("responseTimeout")
  @Override
  public Duration responseTimeout() {
    LazyAttributes lazy = this.lazyInit;
    return lazy != null
        ? lazy.getResponseTimeout()
        : this.responseTimeout;
  }

  /**
   * @return The value of the {@code backoffSpec} attribute
   */
  @JsonProperty("backoffSpec")
  @Override
  public String backoffSpec() {
    LazyAttributes lazy = this.lazyInit;
    return lazy != null
        ? lazy.getBackoffSpec()
        : this.backoffSpec;
  }

  /**
   * @return The value of the {@code pingInterval} attribute
   */
  @JsonProperty("pingInterval")
  @Override
  public Duration pingInterval() {
    LazyAttributes lazy = this.lazyInit;
    return lazy != null
        ? lazy.getPingInterval()
        : this.pingInterval;
  }

  /**
   * @return The value of the {@code failureResponseLogLevel} attribute
   */
  @JsonProperty("failureResponseLogLevel")
  @Override
  public String failureResponseLogLevel() {
    LazyAttributes lazy = this.lazyInit;
    return lazy != null
        ? lazy.getFailureResponseLogLevel()
        : this.failureResponseLogLevel;
  }

  /**
   * @return The value of the {@code peerClientConnectionTimeout} attribute
   */
  @JsonProperty("peerClientConnectionTimeout")
  @Override
  public Duration peerClientConnectionTimeout() {
    LazyAttributes lazy = this.lazyInit;
    return lazy != null
        ? lazy.getPeerClientConnectionTimeout()
        : this.peerClientConnectionTimeout;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link WebClientConfig#idleTimeout() idleTimeout} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for idleTimeout
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableWebClientConfig withIdleTimeout(Duration value) {
    if (this.idleTimeout == value) return this;
    Duration newValue = Objects.requireNonNull(value, "idleTimeout");
    return intern(new ImmutableWebClientConfig(newValue, this.responseTimeout, this.backoffSpec, this.pingInterval, this.failureResponseLogLevel, this.peerClientConnectionTimeout));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link WebClientConfig#responseTimeout() responseTimeout} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for responseTimeout
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableWebClientConfig withResponseTimeout(Duration value) {
    if (this.responseTimeout == value) return this;
    Duration newValue = Objects.requireNonNull(value, "responseTimeout");
    return intern(new ImmutableWebClientConfig(this.idleTimeout, newValue, this.backoffSpec, this.pingInterval, this.failureResponseLogLevel, this.peerClientConnectionTimeout));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link WebClientConfig#backoffSpec() backoffSpec} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for backoffSpec
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableWebClientConfig withBackoffSpec(String value) {
    String newValue = Objects.requireNonNull(value, "backoffSpec");
    if (this.backoffSpec.equals(newValue)) return this;
    return intern(new ImmutableWebClientConfig(this.idleTimeout, this.responseTimeout, newValue, this.pingInterval, this.failureResponseLogLevel, this.peerClientConnectionTimeout));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link WebClientConfig#pingInterval() pingInterval} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for pingInterval
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableWebClientConfig withPingInterval(Duration value) {
    if (this.pingInterval == value) return this;
    Duration newValue = Objects.requireNonNull(value, "pingInterval");
    return intern(new ImmutableWebClientConfig(this.idleTimeout, this.responseTimeout, this.backoffSpec, newValue, this.failureResponseLogLevel, this.peerClientConnectionTimeout));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link WebClientConfig#failureResponseLogLevel() failureResponseLogLevel} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for failureResponseLogLevel
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableWebClientConfig withFailureResponseLogLevel(String value) {
    String newValue = Objects.requireNonNull(value, "failureResponseLogLevel");
    if (this.failureResponseLogLevel.equals(newValue)) return this;
    return intern(new ImmutableWebClientConfig(this.idleTimeout, this.responseTimeout, this.backoffSpec, this.pingInterval, newValue, this.peerClientConnectionTimeout));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link WebClientConfig#peerClientConnectionTimeout() peerClientConnectionTimeout} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for peerClientConnectionTimeout
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableWebClientConfig withPeerClientConnectionTimeout(Duration value) {
    if (this.peerClientConnectionTimeout == value) return this;
    Duration newValue = Objects.requireNonNull(value, "peerClientConnectionTimeout");
    return intern(new ImmutableWebClientConfig(this.idleTimeout, this.responseTimeout, this.backoffSpec, this.pingInterval, this.failureResponseLogLevel, newValue));
  }

  /**
   * This instance is equal to all instances of {@code ImmutableWebClientConfig} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableWebClientConfig
        && equalTo((ImmutableWebClientConfig) another);
  }

  private boolean equalTo(ImmutableWebClientConfig another) {
    return idleTimeout.equals(another.idleTimeout)
        && responseTimeout.equals(another.responseTimeout)
        && backoffSpec.equals(another.backoffSpec)
        && pingInterval.equals(another.pingInterval)
        && failureResponseLogLevel.equals(another.failureResponseLogLevel)
        && peerClientConnectionTimeout.equals(another.peerClientConnectionTimeout);
  }

  /**
   * Computes a hash code from attributes: {@code idleTimeout}, {@code responseTimeout}, {@code backoffSpec}, {@code pingInterval}, {@code failureResponseLogLevel}, {@code peerClientConnectionTimeout}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + idleTimeout.hashCode();
    h += (h << 5) + responseTimeout.hashCode();
    h += (h << 5) + backoffSpec.hashCode();
    h += (h << 5) + pingInterval.hashCode();
    h += (h << 5) + failureResponseLogLevel.hashCode();
    h += (h << 5) + peerClientConnectionTimeout.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code WebClientConfig} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("WebClientConfig")
        .omitNullValues()
        .add("idleTimeout", idleTimeout)
        .add("responseTimeout", responseTimeout)
        .add("backoffSpec", backoffSpec)
        .add("pingInterval", pingInterval)
        .add("failureResponseLogLevel", failureResponseLogLevel)
        .add("peerClientConnectionTimeout", peerClientConnectionTimeout)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "WebClientConfig", generator = "Immutables")
  static final class JsonWebClientConfig
      implements WebClientConfig
  {
    @JsonIgnore @Nullable Duration idleTimeout;
    @JsonIgnore @Nullable Duration responseTimeout;
    @JsonIgnore @Nullable String backoffSpec;
    @JsonIgnore @Nullable Duration pingInterval;
    @JsonIgnore @Nullable String failureResponseLogLevel;
    @JsonIgnore @Nullable Duration peerClientConnectionTimeout;

    @JsonProperty("idleTimeout")
    public void setIdleTimeout(Duration idleTimeout) {
      this.idleTimeout = idleTimeout;
    }

    @JsonProperty("responseTimeout")
    public void setResponseTimeout(Duration responseTimeout) {
      this.responseTimeout = responseTimeout;
    }

    @JsonProperty("backoffSpec")
    public void setBackoffSpec(String backoffSpec) {
      this.backoffSpec = backoffSpec;
    }

    @JsonProperty("pingInterval")
    public void setPingInterval(Duration pingInterval) {
      this.pingInterval = pingInterval;
    }

    @JsonProperty("failureResponseLogLevel")
    public void setFailureResponseLogLevel(String failureResponseLogLevel) {
      this.failureResponseLogLevel = failureResponseLogLevel;
    }

    @JsonProperty("peerClientConnectionTimeout")
    public void setPeerClientConnectionTimeout(Duration peerClientConnectionTimeout) {
      this.peerClientConnectionTimeout = peerClientConnectionTimeout;
    }

    @Override
    public Duration idleTimeout() { throw new UnsupportedOperationException(); }

    @Override
    public Duration responseTimeout() { throw new UnsupportedOperationException(); }

    @Override
    public String backoffSpec() { throw new UnsupportedOperationException(); }

    @Override
    public Duration pingInterval() { throw new UnsupportedOperationException(); }

    @Override
    public String failureResponseLogLevel() { throw new UnsupportedOperationException(); }

    @Override
    public Duration peerClientConnectionTimeout() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableWebClientConfig fromJson(JsonWebClientConfig json) {
    WebClientConfigBuilder builder = ImmutableWebClientConfig.builder();
    if (json.idleTimeout != null) {
      builder.setIdleTimeout(json.idleTimeout);
    }
    if (json.responseTimeout != null) {
      builder.setResponseTimeout(json.responseTimeout);
    }
    if (json.backoffSpec != null) {
      builder.setBackoffSpec(json.backoffSpec);
    }
    if (json.pingInterval != null) {
      builder.setPingInterval(json.pingInterval);
    }
    if (json.failureResponseLogLevel != null) {
      builder.setFailureResponseLogLevel(json.failureResponseLogLevel);
    }
    if (json.peerClientConnectionTimeout != null) {
      builder.setPeerClientConnectionTimeout(json.peerClientConnectionTimeout);
    }
    return builder.build();
  }

  private static final ImmutableWebClientConfig DEFAULT = intern(new ImmutableWebClientConfig());

  /**
   * @return The default instance, equivalent to one built with {@code ImmutableWebClientConfig.builder().build()}.
   */
  public static ImmutableWebClientConfig defaultInstance() {
    return DEFAULT;
  }

  static ImmutableWebClientConfig intern(ImmutableWebClientConfig instance) {
    return DEFAULT != null && DEFAULT.equalTo(instance)
           ? DEFAULT
           : instance;
  }

  /**
   * Creates an immutable copy of a {@link WebClientConfig} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable WebClientConfig instance
   */
  public static ImmutableWebClientConfig copyOf(WebClientConfig instance) {
    if (instance instanceof ImmutableWebClientConfig) {
      return (ImmutableWebClientConfig) instance;
    }
    return ImmutableWebClientConfig.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableWebClientConfig ImmutableWebClientConfig}.
   * <pre>
   * ImmutableWebClientConfig.builder()
   *    .setIdleTimeout(java.time.Duration) // optional {@link WebClientConfig#idleTimeout() idleTimeout}
   *    .setResponseTimeout(java.time.Duration) // optional {@link WebClientConfig#responseTimeout() responseTimeout}
   *    .setBackoffSpec(String) // optional {@link WebClientConfig#backoffSpec() backoffSpec}
   *    .setPingInterval(java.time.Duration) // optional {@link WebClientConfig#pingInterval() pingInterval}
   *    .setFailureResponseLogLevel(String) // optional {@link WebClientConfig#failureResponseLogLevel() failureResponseLogLevel}
   *    .setPeerClientConnectionTimeout(java.time.Duration) // optional {@link WebClientConfig#peerClientConnectionTimeout() peerClientConnectionTimeout}
   *    .build();
   * </pre>
   * @return A new ImmutableWebClientConfig builder
   */
  public static WebClientConfigBuilder builder() {
    return new WebClientConfigBuilder();
  }

  /**
   * Builds instances of type {@link ImmutableWebClientConfig ImmutableWebClientConfig}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code WebClientConfigBuilder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "WebClientConfig", generator = "Immutables")
  public static final class WebClientConfigBuilder
      implements WebClientConfig.Builder
  {
    @Nullable Duration idleTimeout;
    @Nullable Duration responseTimeout;
    @Nullable String backoffSpec;
    @Nullable Duration pingInterval;
    @Nullable String failureResponseLogLevel;
    @Nullable Duration peerClientConnectionTimeout;

    WebClientConfigBuilder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code WebClientConfig} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder from(WebClientConfig instance) {
      Objects.requireNonNull(instance, "instance");
      setIdleTimeout(instance.idleTimeout());
      setResponseTimeout(instance.responseTimeout());
      setBackoffSpec(instance.backoffSpec());
      setPingInterval(instance.pingInterval());
      setFailureResponseLogLevel(instance.failureResponseLogLevel());
      setPeerClientConnectionTimeout(instance.peerClientConnectionTimeout());
      return this;
    }

    /**
     * Initializes the value for the {@link WebClientConfig#idleTimeout() idleTimeout} attribute.
     * @param idleTimeout The value for idleTimeout 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("idleTimeout")
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder setIdleTimeout(Duration idleTimeout) {
      this.idleTimeout = Objects.requireNonNull(idleTimeout, "idleTimeout");
      return this;
    }

    /**
     * Initializes the value for the {@link WebClientConfig#responseTimeout() responseTimeout} attribute.
     * @param responseTimeout The value for responseTimeout 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("responseTimeout")
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder setResponseTimeout(Duration responseTimeout) {
      this.responseTimeout = Objects.requireNonNull(responseTimeout, "responseTimeout");
      return this;
    }

    /**
     * Initializes the value for the {@link WebClientConfig#backoffSpec() backoffSpec} attribute.
     * @param backoffSpec The value for backoffSpec 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("backoffSpec")
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder setBackoffSpec(String backoffSpec) {
      this.backoffSpec = Objects.requireNonNull(backoffSpec, "backoffSpec");
      return this;
    }

    /**
     * Initializes the value for the {@link WebClientConfig#pingInterval() pingInterval} attribute.
     * @param pingInterval The value for pingInterval 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("pingInterval")
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder setPingInterval(Duration pingInterval) {
      this.pingInterval = Objects.requireNonNull(pingInterval, "pingInterval");
      return this;
    }

    /**
     * Initializes the value for the {@link WebClientConfig#failureResponseLogLevel() failureResponseLogLevel} attribute.
     * @param failureResponseLogLevel The value for failureResponseLogLevel 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("failureResponseLogLevel")
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder setFailureResponseLogLevel(String failureResponseLogLevel) {
      this.failureResponseLogLevel = Objects.requireNonNull(failureResponseLogLevel, "failureResponseLogLevel");
      return this;
    }

    /**
     * Initializes the value for the {@link WebClientConfig#peerClientConnectionTimeout() peerClientConnectionTimeout} attribute.
     * @param peerClientConnectionTimeout The value for peerClientConnectionTimeout 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("peerClientConnectionTimeout")
    @CanIgnoreReturnValue
    public final WebClientConfigBuilder setPeerClientConnectionTimeout(Duration peerClientConnectionTimeout) {
      this.peerClientConnectionTimeout = Objects.requireNonNull(peerClientConnectionTimeout, "peerClientConnectionTimeout");
      return this;
    }

    /**
     * Clears the value of all attributes of the builder.
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public WebClientConfigBuilder clear() {
      idleTimeout = null;
      responseTimeout = null;
      backoffSpec = null;
      pingInterval = null;
      failureResponseLogLevel = null;
      peerClientConnectionTimeout = null;
      return this;
    }

    /**
     * Builds a new {@link ImmutableWebClientConfig ImmutableWebClientConfig}.
     * @return An immutable instance of WebClientConfig
     */
    public ImmutableWebClientConfig build() {
      return ImmutableWebClientConfig.intern(new ImmutableWebClientConfig(this));
    }

    @Override
    public BuildableConfig buildConfig() {
      return build();
    }
  }
}
