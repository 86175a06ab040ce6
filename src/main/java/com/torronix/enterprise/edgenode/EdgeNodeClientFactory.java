/*
 * Builds three Armeria client factories and hands out WebClients built on them. All three share
 * the Ratpack event loop, the idle timeout, the meter registry and the optional skipping of TLS
 * verification. The default factory records connection-pool metrics under the internal name, picks
 * HTTP/2 without ALPN or a preference for HTTP/1 from config, and applies proxy options. The plain
 * factory has only the shared settings and proxy options. The peer factory records pool metrics
 * under the peer name, uses the proxy only when peering asks for it, and sets a connect timeout.
 * Each client method pairs one factory with configureWebClient, and all factories are closed when
 * the Ratpack service stops.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.app.EdgeNodeConfig;
import com.torronix.edge.node.http.client.WebClientConfig;
import com.torronix.ratpack.http.client.HttpClientConfig;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.ConnectionPoolListener;
import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.SimpleDecoratingClient;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.endpoint.EndpointGroup;
import com.linecorp.armeria.client.metric.MetricCollectingClient;
import com.linecorp.armeria.client.redirect.RedirectConfig;
import com.linecorp.armeria.client.retry.Backoff;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.logging.LogLevel;
import com.linecorp.armeria.common.metric.MeterIdPrefix;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.netty.util.AttributeKey;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.service.Service;
import ratpack.service.StopEvent;

@Singleton
public class EdgeNodeClientFactory implements Service {

    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(EdgeNodeClientFactory.class);

    /**
     * A caller may set this attribute on a request context; ServiceNameClient reads it to name the
     * request log.
     */
    public static final AttributeKey<String> serviceNameAttr = AttributeKey.valueOf("SERVICE_NAME");

    /**
     * This is joined to the label passed to the client methods for per-client metrics, so "ext"
     * gives "armeria.client.ext". The two constants below name the connection-pool metrics.
     */
    public static final String METRICS_PREFIX = "armeria.client.";
    private static final String INTERNAL_METRICS_NAME = METRICS_PREFIX + "int";
    private static final String PEER_METRICS_NAME = METRICS_PREFIX + "peer";

    private final ClientFactory defaultFactory;
    private final ClientFactory plainFactory;
    private final ClientFactory peerFactory;

    private final EdgeNodeAppContext appContext;
    private final PrometheusMeterRegistry meterRegistry;
    private final HttpClientConfig httpClientConfig;
    private final WebClientConfig webClientConfig;
    private final ExecController execController;
    private final EndpointGroup peeringEndpointGroup;
    private final PeerDecoratorProvider peerDecoratorProvider;
    private final EdgeNodeConfig edgeNodeConfig;

    @Inject
    public EdgeNodeClientFactory(
        EdgeNodeAppContext edgeNodeAppContext,
        PrometheusMeterRegistry meterRegistry,
        HttpClientConfig httpClientConfig,
        WebClientConfig webClientConfig,
        ExecController execController,
        EndpointGroup peeringEndpointGroup,
        PeerDecoratorProvider edgePeerDecoratorProvider,
        EdgeNodeConfig edgeNodeConfig
    ) {
        this.appContext = edgeNodeAppContext;
        this.meterRegistry = meterRegistry;
        this.httpClientConfig = httpClientConfig;
        this.webClientConfig = webClientConfig;
        this.execController = execController;
        this.peeringEndpointGroup = peeringEndpointGroup;
        this.peerDecoratorProvider = edgePeerDecoratorProvider;
        this.edgeNodeConfig = edgeNodeConfig;

        // The factories are built last because the create methods read the fields assigned above;
        // building them earlier would hand those methods null collaborators.
        defaultFactory = createDefaultFactory();
        plainFactory = createPlainFactory();
        peerFactory = createPeerFactory();
    }

    private ClientFactory createDefaultFactory() {
        // Both protocol flags come from one config value, so they are always opposite: true means
        // HTTP/2 without ALPN, and false means a preference for HTTP/1.
        var builder = ClientFactory.builder()
            .connectionPoolListener(
                ConnectionPoolListener.metricCollecting(meterRegistry, new MeterIdPrefix(INTERNAL_METRICS_NAME))
            )
            .useHttp2WithoutAlpn(appContext.useHttp2WithoutAlpn())
            .preferHttp1(!appContext.useHttp2WithoutAlpn());
        applyCommonSettings(builder);
        applyProxyOptions(builder);
        return builder.build();
    }

    private ClientFactory createPlainFactory() {
        var builder = ClientFactory.builder();
        applyCommonSettings(builder);
        applyProxyOptions(builder);
        return builder.build();
    }

    private ClientFactory createPeerFactory() {
        var builder = ClientFactory.builder()
            .connectionPoolListener(
                ConnectionPoolListener.metricCollecting(meterRegistry, new MeterIdPrefix(PEER_METRICS_NAME))
            );
        applyCommonSettings(builder);
        // Peer connections go through the configured proxy only when peering enables it; otherwise
        // they are direct even if a proxy is configured.
        if (edgeNodeConfig.peering().useProxy()) {
            applyProxyOptions(builder);
        }
        // Only the peer factory sets a connect timeout here; the other two factories set none.
        builder.connectTimeout(webClientConfig.peerClientConnectionTimeout());
        return builder.build();
    }

    private void applyCommonSettings(ClientFactoryBuilder builder) {
        // Passing false means closing this factory does not shut down Ratpack's event loop group,
        // which all three factories borrow.
        builder.workerGroup(execController.getEventLoopGroup(), false)
            .idleTimeout(webClientConfig.idleTimeout())
            .meterRegistry(meterRegistry);
        if (httpClientConfig.tlsNoVerify()) {
            builder.tlsNoVerify();
        }

    }

    private void applyProxyOptions(ClientFactoryBuilder builder) {
        // Converts the HTTP client proxy config and applies it to the builder.
        ProxySupport.configure(builder, ProxyConfigMapper.convert(httpClientConfig.proxy()));
    }

    /**
     * This client has no base URI, so callers pass absolute URLs. Replayable clients follow
     * redirects to any domain, while streaming clients get no redirect config.
     */
    WebClient newPlainWebClient(
        String metricsNamePrefix,
        TransferMode transferMode
    ) {
        var builder = WebClient.builder()
            .factory(plainFactory);

        if (transferMode == TransferMode.REPLAYABLE) {
            builder.followRedirects(
                RedirectConfig.builder().allowAllDomains().build()
            );
        }

        configureWebClient(builder, metricsNamePrefix, transferMode);
        return builder.build();
    }

    /**
     * The client is bound to a base URI on the default factory and follows no redirects.
     */
    WebClient newWebClient(URI uri, String metricsNamePrefix, TransferMode transferMode) {
        var builder = WebClient.builder(uri)
            .factory(defaultFactory);

        configureWebClient(builder, metricsNamePrefix, transferMode);
        return builder.build();
    }

    /**
     * Builds a new Backoff from the configured spec on every call.
     */
    Backoff retryBackoff() {
        return Backoff.of(webClientConfig.backoffSpec());
    }

    /**
     * Targets the peering endpoint group with the configured scheme. The peer decorator is given
     * its own streaming peer client and is added after configureWebClient, so it wraps logging,
     * metrics and retry.
     */
    WebClient newPeerWebClient(String metricsNamePrefix) {
        var decorator = peerDecoratorProvider.createDecorator(newStreamingWebClient(metricsNamePrefix));
        WebClientBuilder builder = WebClient.builder(appContext.scheme(), peeringEndpointGroup)
            .factory(peerFactory);
        configureWebClient(builder, metricsNamePrefix, TransferMode.REPLAYABLE);
        builder.decorator(decorator);
        return builder.build();
    }

    /**
     * Has no base URI and no retry decorator, because streaming mode skips it.
     */
    WebClient newStreamingWebClient(String metricsNamePrefix) {
        var builder = WebClient.builder()
            .factory(peerFactory);
        configureWebClient(builder, metricsNamePrefix, TransferMode.STREAMING);
        return builder.build();
    }

    /**
     * Armeria wraps each later decorator around the earlier ones. Retry is therefore innermost and
     * retries each attempt under its own response timeout, while metrics, service naming and
     * logging each see one logical request. Logging is outermost.
     */
    private void configureWebClient(WebClientBuilder builder, String metricsNamePrefix, TransferMode transferMode) {
        if (transferMode == TransferMode.REPLAYABLE) {
            builder.decorator(
                RetryingClient.builder(RetryRule.failsafe(retryBackoff()))
                    .responseTimeoutForEachAttempt(webClientConfig.responseTimeout())
                    .newDecorator()
            );
        }
        // Decorator order is significant.
        builder.responseTimeout(webClientConfig.responseTimeout())
            .maxResponseLength(httpClientConfig.maxResponseLength())
            .decorator(MetricCollectingClient.newDecorator(ClientMetricNaming.prefixFunction(METRICS_PREFIX + metricsNamePrefix)))
            .decorator(ServiceNameClient::wrap)
            .decorator(ClientLoggingDecorator.of(LogLevel.valueOf(webClientConfig.failureResponseLogLevel())));
    }

    /**
     * Names the request log "service name + method name" when the context carries serviceNameAttr,
     * and passes the request through unchanged.
     */
    static class ServiceNameClient extends SimpleDecoratingClient<HttpRequest, HttpResponse> implements HttpClient {

        ServiceNameClient(HttpClient delegate) {
            super(delegate);
        }

        static ServiceNameClient wrap(HttpClient delegate) {
            return new ServiceNameClient(delegate);
        }

        @Override
        public HttpResponse execute(ClientRequestContext ctx, HttpRequest req) throws Exception {
            var serviceName = ctx.attr(serviceNameAttr);
            // Without the attribute the log keeps its default name.
            if (serviceName != null) {
                ctx.logBuilder().name(serviceName, ctx.method().name());
            }

            return unwrap().execute(ctx, req);
        }
    }

    @Override
    public void onStop(StopEvent event) throws Exception {
        // Each factory is closed separately; none of them shuts down the shared event loop.
        defaultFactory.close();
        plainFactory.close();
        peerFactory.close();
    }
}
