/*
 * A collection of catalog items, each known by its key.
 */
package com.torronix.enterprise.edgenode;

import java.util.List;

public interface CatalogCollection<T> {

    boolean contains(T item);

    void add(T item);

    void addAll(List<T> items);

    boolean remove(T item);

    void clear();
}
