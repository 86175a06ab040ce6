/*
 * Holds the node's configuration file (EdgeLayout.configFile(), JSON) as read last. A config
 * type is read from its section, a ConfigPath pointer or the type's simple name without "Config"
 * with its first letter lowered ("/webClient" for WebClientConfig); a missing file or section
 * reads as "{}", so the type's defaults apply. Features are booleans under "/features", named
 * like the feature type without "Feature" ("/features/jfrRecording"). reload reads the file
 * again and, when its content changed, tells the listeners.
 */
package com.torronix.enterprise.edgenode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.beans.Introspector;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ratpack.exec.Promise;

@Singleton
public class ConfigurationService {

    private final Path file;
    private final ObjectMapper mapper = new ObjectMapper()
        .registerModule(new Jdk8Module())
        .registerModule(new JavaTimeModule());
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile Snapshot current;

    @Inject
    public ConfigurationService(EdgeLayout layout) {
        this.file = layout.configFile();
        reload();
    }

    /**
     * The current value of a config type.
     */
    public <T> T get(Class<T> type) {
        Snapshot snapshot = current;
        return type.cast(snapshot.values.computeIfAbsent(type, t -> read(snapshot.root, t)));
    }

    /**
     * Whether the file turns the named feature on or off, or the fallback when it says nothing.
     */
    public boolean feature(String name, boolean fallback) {
        JsonNode value = current.root.at("/features/" + name);
        return value.isBoolean() ? value.booleanValue() : fallback;
    }

    /**
     * The "/ui" section, empty when the file has none.
     */
    public Promise<Optional<UiConfig>> uiConfig() {
        return Promise.value(current.root.at("/ui").isObject() ? Optional.of(get(UiConfig.class)) : Optional.<UiConfig>empty());
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Reads the file again. Content that is not valid JSON, or a section in use that no longer
     * reads as its type, fails and leaves the last content in place.
     */
    public void reload() {
        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            content = new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read configuration file " + file, e);
        }
        Snapshot previous = current;
        if (previous != null && Arrays.equals(previous.content, content)) {
            return;
        }
        Snapshot next;
        try {
            next = new Snapshot(content, content.length == 0 ? MissingNode.getInstance() : mapper.readTree(content));
        } catch (IOException e) {
            throw new UncheckedIOException("Invalid configuration file " + file, e);
        }
        if (previous != null) {
            // The types in use are read from the new content first, so a bad section fails here.
            previous.values.keySet().forEach(type -> next.values.put(type, read(next.root, type)));
        }
        current = next;
        if (previous != null) {
            listeners.forEach(Runnable::run);
        }
    }

    private Object read(JsonNode root, Class<?> type) {
        JsonNode section = root.at(pathOf(type));
        try {
            return mapper.treeToValue(section.isObject() ? section : mapper.createObjectNode(), valueType(type));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid section " + pathOf(type) + " in configuration file " + file, e);
        }
    }

    private static String pathOf(Class<?> type) {
        ConfigPath declared = type.getAnnotation(ConfigPath.class);
        if (declared != null) {
            return declared.path();
        }
        String name = type.getSimpleName();
        return "/" + Introspector.decapitalize(name.endsWith("Config") ? name.substring(0, name.length() - 6) : name);
    }

    // A ConfigModel type is read as its model, the second type argument of ModelBackedConfig.
    private static Class<?> valueType(Class<?> type) {
        if (type.isAnnotationPresent(ConfigModel.class)) {
            for (Type supertype : type.getGenericInterfaces()) {
                if (supertype instanceof ParameterizedType parameterized && parameterized.getRawType() == ModelBackedConfig.class) {
                    return (Class<?>) parameterized.getActualTypeArguments()[1];
                }
            }
        }
        return type;
    }

    private record Snapshot(byte[] content, JsonNode root, Map<Class<?>, Object> values) {
        Snapshot(byte[] content, JsonNode root) {
            this(content, root, new ConcurrentHashMap<>());
        }
    }
}
