/*
 * The catalog table (catalog_entry) of the local store. Every statement binds its values as
 * parameters; the blocking calls run on Ratpack's blocking executor where a promise is returned,
 * and are called by the store inside Blocking otherwise.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import ratpack.exec.Blocking;
import ratpack.exec.Promise;

/**
 * Each method opens its own connection from the DataSource and closes it with try-with-resources;
 * a row is identified by the pair entry_key and trusted.
 */
@Singleton
public class DefaultCatalogDao implements Catalog<StoredEntry> {

    /**
     * A row of the catalog table.
     */
    record Row(StoreKey key, long size, EntryMetadata metadata) {
    }

    /**
     * The order matters: put binds these columns as parameters 1 to 6, with last_access_at
     * seventh, and row() reads them back by the same indexes.
     */
    private static final String COLUMNS = "entry_key, trusted, size, entry_type, identity, created_at";

    private final DataSource dataSource;

    @Inject
    public DefaultCatalogDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The most recently created key under the prefix, of the prefix's trust.
     */
    public Promise<Optional<StoreKey>> findMostRecentKey(StoreKey prefix) {
        return Blocking.get(() -> {
            // Ties on created_at are broken by entry_key descending, so the same data always
            // yields the same key.
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "SELECT entry_key FROM catalog_entry WHERE trusted = ? AND entry_key LIKE ? ESCAPE '\\' ORDER BY created_at DESC, entry_key DESC LIMIT 1")) {
                // Trusted and untrusted keys with the same string are separate rows, so only rows
                // of the prefix's trust are searched.
                statement.setBoolean(1, prefix.isTrusted());
                // Each backslash, % and _ gets a backslash in front so LIKE matches it literally:
                // prefix "a_b" becomes "a\_b%", which matches "a_b1" but not "axb1".
                statement.setString(2, prefix.asString().replaceAll("([\\\\%_])", "\\\\$1") + "%");
                try (ResultSet resultSet = statement.executeQuery()) {
                    // The parsed key takes on the prefix's trust; empty when no row matches.
                    return resultSet.next() ? Optional.of(StoreKey.parse(resultSet.getString(1)).withTrusted(prefix.isTrusted())) : Optional.empty();
                }
            }
        });
    }

    @Override
    public Promise<Set<Integer>> getProjectReferenceIds() {
        // Null ids are excluded in SQL, and DISTINCT plus the Set leave each id once; an empty
        // table gives an empty set.
        return Blocking.get(() -> {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "SELECT DISTINCT project_reference_id FROM catalog_entry WHERE project_reference_id IS NOT NULL");
                 ResultSet resultSet = statement.executeQuery()) {
                Set<Integer> ids = new HashSet<>();
                while (resultSet.next()) {
                    ids.add(resultSet.getInt(1));
                }
                return ids;
            }
        });
    }

    /**
     * Exact match on key string and trust; the (entry_key, trusted) merge key allows at most one
     * row.
     */
    Optional<Row> find(StoreKey key) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT " + COLUMNS + " FROM catalog_entry WHERE entry_key = ? AND trusted = ?")) {
            statement.setString(1, key.asString());
            statement.setBoolean(2, key.isTrusted());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(row(resultSet)) : Optional.empty();
            }
        }
    }

    /**
     * Inserts or replaces the row of the key, accessed now.
     */
    void put(Row row, Instant now) throws SQLException {
        // Upsert on (entry_key, trusted): an existing row is overwritten in full, last_access_at
        // included.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "MERGE INTO catalog_entry (" + COLUMNS + ", last_access_at) KEY (entry_key, trusted) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, row.key().asString());
            statement.setBoolean(2, row.key().isTrusted());
            statement.setLong(3, row.size());
            statement.setString(4, row.metadata().entryType);
            // A missing identity is stored as SQL NULL, which row() turns back into null.
            statement.setString(5, row.metadata().identity == null ? null : row.metadata().identity.value());
            statement.setTimestamp(6, Timestamp.from(row.metadata().createdAt));
            statement.setTimestamp(7, Timestamp.from(now));
            statement.executeUpdate();
        }
    }

    /**
     * Changes nothing, and raises no error, when the key has no row.
     */
    void touch(StoreKey key, Instant now) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "UPDATE catalog_entry SET last_access_at = ? WHERE entry_key = ? AND trusted = ?")) {
            statement.setTimestamp(1, Timestamp.from(now));
            statement.setString(2, key.asString());
            statement.setBoolean(3, key.isTrusted());
            statement.executeUpdate();
        }
    }

    /**
     * Deleting a key that has no row is not an error.
     */
    void delete(StoreKey key) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM catalog_entry WHERE entry_key = ? AND trusted = ?")) {
            statement.setString(1, key.asString());
            statement.setBoolean(2, key.isTrusted());
            statement.executeUpdate();
        }
    }

    /**
     * The least recently accessed rows, oldest first.
     */
    List<Row> leastRecentlyUsed(int limit) throws SQLException {
        // Ascending order puts the longest-unaccessed rows first, with equal access times ordered
        // by creation; a limit of 0 gives an empty list.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT " + COLUMNS + " FROM catalog_entry ORDER BY last_access_at, created_at LIMIT ?")) {
            statement.setInt(1, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<Row> rows = new ArrayList<>();
                while (resultSet.next()) {
                    rows.add(row(resultSet));
                }
                return rows;
            }
        }
    }

    long totalSize() throws SQLException {
        // COALESCE makes an empty table sum to 0 rather than NULL.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COALESCE(SUM(size), 0) FROM catalog_entry");
             ResultSet resultSet = statement.executeQuery()) {
            // An aggregate query always returns exactly one row, so the result of next() is not
            // checked.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static Row row(ResultSet resultSet) throws SQLException {
        // Indexes follow COLUMNS; created_at must not be NULL, since toInstant is called on it
        // unchecked.
        String identity = resultSet.getString(5);
        return new Row(
            StoreKey.parse(resultSet.getString(1)).withTrusted(resultSet.getBoolean(2)),
            resultSet.getLong(3),
            new EntryMetadata(resultSet.getTimestamp(6).toInstant(), resultSet.getString(4), identity == null ? null : new ContentIdentity(identity)));
    }
}
