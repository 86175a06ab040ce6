/*
 * The main's own Guice module: the startup settings, the directories, the database, Ratpack's exec
 * controller and Netty allocator, and what the node's modules leave unbound.
 */
package com.torronix.edge.node.app;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.torronix.edge.node.store.BuildCacheNodeConfig;
import com.torronix.edge.node.universalcache.UniversalCacheConfig;
import com.torronix.enterprise.edgenode.CacheHttpService;
import com.torronix.enterprise.edgenode.CheckInController;
import com.torronix.enterprise.edgenode.ConfigBinder;
import com.torronix.enterprise.edgenode.ConfigurationLoader;
import com.torronix.enterprise.edgenode.ControllerClient;
import com.torronix.enterprise.edgenode.EdgeHttpServerConfigurer;
import com.torronix.enterprise.edgenode.EdgeLayout;
import com.torronix.enterprise.edgenode.EdgeNodeAppContext;
import com.torronix.enterprise.edgenode.Environment;
import com.torronix.enterprise.edgenode.NodeDatabase;
import com.torronix.enterprise.edgenode.ServerConfigurer;
import com.torronix.enterprise.edgenode.WebEndpoint;
import com.torronix.ratpack.http.client.HttpClientConfig;

import io.netty.buffer.ByteBufAllocator;

import java.time.Clock;

import javax.sql.DataSource;

import ratpack.exec.ExecController;

/**
 * Built inside the Ratpack registry step of EdgeNode.start, once per start, so the exec controller
 * and allocator it binds are the ones Ratpack's base registry already made.
 */
final class EdgeNodeAppModule extends AbstractModule {

    private final EdgeNodeAppContext config;
    private final NodeDatabase database;
    private final Environment environment;
    private final ExecController execController;
    private final ByteBufAllocator allocator;

    EdgeNodeAppModule(EdgeNodeAppContext config, Environment environment, NodeDatabase database, ExecController execController, ByteBufAllocator allocator) {
        this.config = config;
        this.environment = environment;
        this.database = database;
        this.execController = execController;
        this.allocator = allocator;
    }

    @Override
    protected void configure() {
        // Bound as instances: every injection point gets these exact objects, not new ones made by
        // Guice.
        bind(EdgeNodeAppContext.class).toInstance(config);
        bind(EdgeLayout.class).toInstance(config.dataDirs());
        // setBinding wins over any setDefault for Environment in another module, so the
        // environment passed from the command line is the one used.
        OptionalBinder.newOptionalBinder(binder(), Environment.class).setBinding().toInstance(environment);
        // An untargeted binding makes the type an explicit binding, so it appears in
        // getAllBindings, which EdgeNode.instancesOf scans for services and chain contributors.
        bind(ConfigurationLoader.class);
        bind(NodeDatabase.class).toInstance(database);
        bind(DataSource.class).toInstance(database.dataSource());
        // ApiServer in EdgeNode reads this binding for its worker group, which is how Armeria ends
        // up on Ratpack's event loops.
        bind(ExecController.class).toInstance(execController);
        bind(ByteBufAllocator.class).toInstance(allocator);
        ConfigBinder.bindConfig(binder(), BuildCacheNodeConfig.class);
        // ApiServer calls this configurer on its builder before adding the catch-all 404 service.
        bind(ServerConfigurer.class).to(EdgeHttpServerConfigurer.class);
        bind(Clock.class).toInstance(Clock.systemUTC());
        ConfigBinder.bindConfig(binder(), UniversalCacheConfig.class);
        // Other modules may add more services to the same set; this one contributes
        // CheckInController.
        Multibinder.newSetBinder(binder(), CacheHttpService.class).addBinding().to(CheckInController.class);
        // Declares the set with no members here, so Set<WebEndpoint> can be injected even when no
        // module adds one.
        Multibinder.newSetBinder(binder(), WebEndpoint.class);
        ConfigBinder.bindConfig(binder(), EdgeNodeConfig.class);
        ConfigBinder.bindConfig(binder(), HttpClientConfig.class);
        bind(ControllerClient.class);
    }
}
