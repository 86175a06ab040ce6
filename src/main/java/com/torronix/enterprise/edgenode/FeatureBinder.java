/*
 * Binds a feature interface (a ToggleFeature, or a ConfigurableFeature whose config() is the
 * current value of its config type) to a singleton that says whether the feature is on. The
 * configuration file decides ("/features/<name>", see ConfigurationService), else the default
 * set here. A feature whose enabledIf condition fails on the startup settings stays off. The file
 * is consulted once, when the feature is created, unless the feature is toggleableAtRuntime,
 * which follows edits of the file. The startup Environment defaults to PROD; the start sets
 * another with OptionalBinder.newOptionalBinder(binder, Environment.class).setBinding().
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.multibindings.OptionalBinder;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class FeatureBinder {

    private boolean enabledByDefault;
    private boolean toggleableAtRuntime;
    private Predicate<Descriptor> condition = descriptor -> true;

    private FeatureBinder() {
    }

    public static <F extends ToggleFeature> void of(Class<F> type, Binder binder, Consumer<FeatureBinder> body) {
        FeatureBinder settings = new FeatureBinder();
        body.accept(settings);
        OptionalBinder.newOptionalBinder(binder, Environment.class).setDefault().toInstance(Environment.PROD);
        binder.bind(type).toProvider(new FeatureProvider<>(type, settings)).in(Scopes.SINGLETON);
    }

    public FeatureBinder enabledByDefault() {
        enabledByDefault = true;
        return this;
    }

    public FeatureBinder disabledByDefault() {
        enabledByDefault = false;
        return this;
    }

    public FeatureBinder enabledIf(Predicate<Descriptor> condition) {
        this.condition = condition;
        return this;
    }

    public FeatureBinder toggleableAtRuntime() {
        toggleableAtRuntime = true;
        return this;
    }

    /**
     * What an enabledIf condition is given: the feature type and the node's startup settings.
     */
    public record Descriptor(Class<?> feature, Settings config) {
    }

    public static final class Settings {
        public final Environment environment;

        Settings(Environment environment) {
            this.environment = environment;
        }
    }

    private static final class FeatureProvider<F> implements Provider<F> {
        private final Class<F> type;
        private final FeatureBinder settings;
        @Inject
        private ConfigurationService configurationService;
        @Inject
        private Environment environment;

        FeatureProvider(Class<F> type, FeatureBinder settings) {
            this.type = type;
            this.settings = settings;
        }

        @Override
        public F get() {
            String simpleName = type.getSimpleName();
            String name = Introspector.decapitalize(simpleName.endsWith("Feature") ? simpleName.substring(0, simpleName.length() - 7) : simpleName);
            boolean allowed = settings.condition.test(new Descriptor(type, new Settings(environment)));
            boolean atStart = configurationService.feature(name, settings.enabledByDefault);
            boolean toggleable = settings.toggleableAtRuntime;
            Class<?> configType = configTypeOf(type);
            InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
                case "isEnabled" -> allowed && (toggleable ? configurationService.feature(name, settings.enabledByDefault) : atStart);
                case "config" -> configurationService.get(configType);
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> simpleName;
                default -> InvocationHandler.invokeDefault(proxy, method, args);
            };
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
        }

        // The C of ConfigurableFeature<C> when the feature type extends it, else null.
        private static Class<?> configTypeOf(Class<?> type) {
            for (Type supertype : type.getGenericInterfaces()) {
                if (supertype instanceof ParameterizedType parameterized && parameterized.getRawType() == ConfigurableFeature.class) {
                    return (Class<?>) parameterized.getActualTypeArguments()[0];
                }
            }
            return null;
        }
    }
}
