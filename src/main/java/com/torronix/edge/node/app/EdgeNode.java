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
import com.torronix.enterprise.edgenode.ChainContributor;
import com.torronix.enterprise.edgenode.ConnectivityStatusNoticeModule;
import com.torronix.enterprise.edgenode.EdgeNodeConfig2;
import com.torronix.enterprise.edgenode.EdgeNodeModule2;
import com.torronix.enterprise.edgenode.Environment;
import com.torronix.enterprise.edgenode.NodeDatabase;
import com.torronix.enterprise.edgenode.ObservabilityModule;
import com.torronix.enterprise.edgenode.OptionalBindingsModule;
import com.torronix.enterprise.edgenode.ServerConfigurer;
import com.torronix.enterprise.edgenode.UniversalCacheModule;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.registry.Registry;
import ratpack.server.RatpackServer;
import ratpack.service.Service;

public final class EdgeNode {

    private static final Logger LOG = LoggerFactory.getLogger(EdgeNode.class);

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
    public static EdgeNode start(EdgeNodeConfig2 config, Environment environment, Module... extraModules) throws Exception {
        NodeDatabase database = NodeDatabase.open(config.dataDirs().dataDir());
        Injector[] injector = new Injector[1];
        RatpackServer management = RatpackServer.start(spec -> spec
            .serverConfig(server -> server
                .address(InetAddress.getByName(config.bindAddress()))
                .port(config.metricsPort())
                .development(false))
            .registry(base -> {
                List<Module> modules = new ArrayList<>(List.of(
                    new ConnectivityStatusNoticeModule(),
                    new ObservabilityModule(),
                    new UniversalCacheModule(),
                    new OptionalBindingsModule(),
                    new EdgeNodeModule2(),
                    new EdgeNodeAppModule(config, environment, database, base.get(ExecController.class))));
                modules.addAll(List.of(extraModules));
                injector[0] = Guice.createInjector(Stage.PRODUCTION, modules);
                return Registry.of(registry -> instancesOf(injector[0], Service.class).forEach(service -> registry.add(Service.class, service)));
            })
            .handlers(chain -> {
                for (ChainContributor contributor : instancesOf(injector[0], ChainContributor.class).toList()) {
                    contributor.registerRoutes(chain);
                }
            }));
        LOG.info("Management server listening on {}:{}", config.bindAddress(), management.getBindPort());

        ExecController execController = injector[0].getInstance(ExecController.class);
        ServerBuilder builder = Server.builder()
            .http(new InetSocketAddress(InetAddress.getByName(config.bindAddress()), config.port()))
            .workerGroup(execController.getEventLoopGroup(), false)
            .meterRegistry(injector[0].getInstance(MeterRegistry.class));
        injector[0].getInstance(ServerConfigurer.class).configure(builder);
        // Paths that no service serves answer 404; Armeria needs at least one service.
        builder.serviceUnder("/", (ctx, req) -> HttpResponse.of(HttpStatus.NOT_FOUND));
        Server api = builder.build();
        api.start().join();
        LOG.info("API server listening on {}:{}", config.bindAddress(), api.activeLocalPort());
        return new EdgeNode(management, api, injector[0]);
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
     * Stops the API server, then the management server, which delivers the services' stop events.
     */
    public void stop() throws Exception {
        api.stop().join();
        management.stop();
        LOG.info("Edge node stopped");
    }
}
