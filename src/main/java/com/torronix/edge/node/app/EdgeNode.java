/*
 * A running edge node: one Guice injector from the node's modules, Ratpack on the management port
 * (it owns the exec controller and delivers the start and stop events of the node's services) and
 * Armeria on the API port, running on Ratpack's event loop group.
 */
package com.torronix.edge.node.app;

import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.ServerBuilder;
import com.torronix.edge.node.metrics.PublicMetricsFeature;
import com.torronix.enterprise.edgenode.ChainContributor;
import com.torronix.enterprise.edgenode.ConnectivityStatusNoticeModule;
import com.torronix.enterprise.edgenode.EdgeNodeAppContext;
import com.torronix.enterprise.edgenode.EdgeNodeClientModule;
import com.torronix.enterprise.edgenode.EdgeNodeMetricsModule;
import com.torronix.enterprise.edgenode.Environment;
import com.torronix.enterprise.edgenode.JfrRecordingModule;
import com.torronix.enterprise.edgenode.NodeDatabase;
import com.torronix.enterprise.edgenode.NodeUiModule;
import com.torronix.enterprise.edgenode.OptionalBindingsModule;
import com.torronix.enterprise.edgenode.PublicMetricsEngine;
import com.torronix.enterprise.edgenode.ReplicationModule;
import com.torronix.enterprise.edgenode.ServerConfigurer;
import com.torronix.enterprise.edgenode.UiHandler;
import com.torronix.enterprise.edgenode.UniversalCacheModule;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.netty.buffer.ByteBufAllocator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.handling.Chain;
import ratpack.health.HealthCheckHandler;
import ratpack.jackson.Jackson;
import ratpack.registry.Registry;
import ratpack.server.RatpackServer;
import ratpack.service.Service;
import ratpack.service.ServiceDependencies;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

public final class EdgeNode {

    private static final Logger LOG = LoggerFactory.getLogger(EdgeNode.class);

    static {
        // Both servers use Netty's default allocator; NettyMetricsBinder measures a pooled one.
        if (System.getProperty("io.netty.allocator.type") == null) {
            System.setProperty("io.netty.allocator.type", "pooled");
        }
    }

    private final RatpackServer management;
    private final Server api;
    private final Injector injector;

    private EdgeNode(RatpackServer management, Server api, Injector injector) {
        this.management = management;
        this.api = api;
        this.injector = injector;
    }

    /**
     * Starts the node; the extra modules are installed beside the node's own.
     */
    public static EdgeNode start(EdgeNodeAppContext config, Environment environment, Module... extraModules) throws Exception {
        NodeDatabase database = NodeDatabase.open(config.dataDirs().dataDir());
        Injector[] injector = new Injector[1];
        ApiServer[] api = new ApiServer[1];
        RatpackServer management = RatpackServer.start(spec -> spec
            .serverConfig(server -> server
                .address(InetAddress.getByName(config.bindAddress()))
                .port(config.metricsPort())
                .development(false))
            .registry(base -> {
                List<Module> modules = new ArrayList<>(List.of(
                    new ConnectivityStatusNoticeModule(),
                    new ReplicationModule(),
                    new UniversalCacheModule(),
                    new OptionalBindingsModule(),
                    new EdgeNodeClientModule(),
                    new NodeUiModule(),
                    new EdgeNodeMetricsModule(),
                    new JfrRecordingModule(),
                    new EdgeNodeAppModule(config, environment, database, base.get(ExecController.class), base.get(ByteBufAllocator.class))));
                modules.addAll(List.of(extraModules));
                injector[0] = Guice.createInjector(Stage.PRODUCTION, modules);
                api[0] = new ApiServer(config, injector[0]);
                return Registry.of(registry -> {
                    instancesOf(injector[0], Service.class).forEach(service -> registry.add(Service.class, service));
                    // The API server starts after the node's services and stops before them.
                    registry.add(Service.class, api[0]);
                    registry.add(ServiceDependencies.class, dependencies -> dependencies.dependsOn(api[0]::equals, service -> service != api[0]));
                });
            })
            .handlers(chain -> {
                if (config.appPath().isPresent()) {
                    chain.prefix(config.appPath().get(), prefixed -> managementRoutes(prefixed, injector[0]));
                } else {
                    managementRoutes(chain, injector[0]);
                }
            }));
        LOG.info("Management server listening on {}:{}", config.bindAddress(), management.getBindPort());
        return new EdgeNode(management, api[0].server, injector[0]);
    }

    /**
     * Armeria on the API port, on Ratpack's event loop group, run as a service of the management
     * server: so a stop, and SIGTERM, end the API before the services and the event loops.
     */
    private static final class ApiServer implements Service {
        private final Server server;

        ApiServer(EdgeNodeAppContext config, Injector injector) throws Exception {
            ServerBuilder builder = Server.builder()
                .http(new InetSocketAddress(InetAddress.getByName(config.bindAddress()), config.port()))
                .workerGroup(injector.getInstance(ExecController.class).getEventLoopGroup(), false)
                .meterRegistry(injector.getInstance(MeterRegistry.class));
            injector.getInstance(ServerConfigurer.class).configure(builder);
            // Paths that no service serves answer 404; Armeria needs at least one service.
            builder.serviceUnder("/", (ctx, req) -> HttpResponse.of(HttpStatus.NOT_FOUND));
            this.server = builder.build();
        }

        // Waits without blocking the event loops, which the server itself runs on.
        @Override
        public void onStart(StartEvent event) {
            Promise.toPromise(server.start()).then(started -> LOG.info("API server listening on {}", server.activePort().localAddress()));
        }

        @Override
        public void onStop(StopEvent event) {
            Promise.toPromise(server.stop()).then(stopped -> { });
        }
    }

    /**
     * The scrape and the public metrics, then the UI, internal-health and the chain contributions.
     */
    private static void managementRoutes(Chain chain, Injector injector) throws Exception {
        PrometheusMeterRegistry registry = injector.getInstance(PrometheusMeterRegistry.class);
        PublicMetricsFeature publicMetrics = injector.getInstance(PublicMetricsFeature.class);
        PublicMetricsEngine publicMetricsEngine = injector.getInstance(PublicMetricsEngine.class);
        chain.get("metrics", ctx -> ctx.getResponse().contentType("text/plain; version=0.0.4; charset=utf-8").send(registry.scrape()));
        chain.get("public-metrics", ctx -> {
            if (publicMetrics.isDisabled()) {
                ctx.clientError(404);
            } else {
                ctx.render(Jackson.json(publicMetricsEngine.select(publicMetrics.config())));
            }
        });
        chain.all(injector.getInstance(UiHandler.class));
        chain.get("internal-health", new HealthCheckHandler());
        for (ChainContributor contributor : instancesOf(injector, ChainContributor.class).toList()) {
            contributor.execute(chain);
        }
    }

    private static <T> Stream<T> instancesOf(Injector injector, Class<T> type) {
        return injector.getAllBindings().values().stream()
            .filter(binding -> type.isAssignableFrom(binding.getKey().getTypeLiteral().getRawType()))
            .map(Binding::getProvider)
            .map(provider -> type.cast(provider.get()))
            .distinct();
    }

    public Injector injector() {
        return injector;
    }

    public int apiPort() {
        return api.activeLocalPort();
    }

    public int managementPort() {
        return management.getBindPort();
    }

    /**
     * Stops the management server, which stops the API server, then delivers the services' stop
     * events.
     */
    public void stop() throws Exception {
        management.stop();
        LOG.info("Edge node stopped");
    }
}
