/*
 * The project mappings in the node's database (table project_mapping). Each method runs its SQL
 * through Ratpack's Blocking when the returned promise or operation is executed, and again each
 * time it is executed.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;

@Singleton
public class ProjectMappingDao {

    /**
     * A null internalId is stored as SQL NULL and marks a mapping whose parent internal id is not
     * known.
     */
    public record MappingRow(int referenceId, String publicId, @Nullable Integer internalId) {

        public static MappingRow of(int referenceId, String publicId, @Nullable Integer internalId) {
            return new MappingRow(referenceId, publicId, internalId);
        }
    }

    @FunctionalInterface
    private interface Statement {
        /**
         * A thrown SQLException fails the returned operation through Blocking.op.
         */
        void bind(PreparedStatement statement) throws SQLException;
    }

    private final DataSource dataSource;

    @Inject
    public ProjectMappingDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * All mappings, in ascending reference id order.
     */
    public Promise<List<MappingRow>> findAll() {
        return Blocking.get(() -> {
            // Connection, statement and result set are opened on a blocking thread and closed in
            // reverse order before the promise resolves. An empty table gives an empty list.
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "SELECT reference_id, public_id, internal_id FROM project_mapping ORDER BY reference_id");
                 ResultSet rows = statement.executeQuery()) {
                List<MappingRow> mappings = new ArrayList<>();
                while (rows.next()) {
                    // getObject with Integer.class returns null for SQL NULL, whereas getInt would
                    // return 0, so a partial mapping stays distinct from internal id 0.
                    mappings.add(MappingRow.of(rows.getInt(1), rows.getString(2), rows.getObject(3, Integer.class)));
                }
                return mappings;
            }
        });
    }

    public Operation insert(MappingRow row) {
        return update("INSERT INTO project_mapping (reference_id, public_id, internal_id) VALUES (?, ?, ?)", statement -> {
            statement.setInt(1, row.referenceId());
            statement.setString(2, row.publicId());
            // setInt takes a primitive, and unboxing a null would throw, so a missing id is bound
            // as a typed SQL NULL instead.
            if (row.internalId() == null) {
                statement.setNull(3, Types.INTEGER);
            } else {
                statement.setInt(3, row.internalId());
            }
        });
    }

    public Operation updateInternalId(int referenceId, int internalId) {
        return update("UPDATE project_mapping SET internal_id = ? WHERE reference_id = ?", statement -> {
            // Parameters follow the placeholder order, internal id first and then reference id.
            statement.setInt(1, internalId);
            statement.setInt(2, referenceId);
        });
    }

    public Operation delete(int referenceId) {
        return update("DELETE FROM project_mapping WHERE reference_id = ?", statement -> statement.setInt(1, referenceId));
    }

    private Operation update(String sql, Statement parameters) {
        // Each execution takes a fresh connection. Nothing here changes JDBC's default
        // auto-commit, so each statement commits on its own.
        return Blocking.op(() -> {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                parameters.bind(statement);
                // The update count is discarded, so an update or delete that matches no row still
                // completes normally.
                statement.executeUpdate();
            }
        });
    }
}
