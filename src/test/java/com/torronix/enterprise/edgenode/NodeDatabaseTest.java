/*
 * Tests that Flyway's clean command, run on the configuration NodeDatabase exposes, drops the
 * tables its migrations create. Opening the database in a temp dir gives one CATALOG_ENTRY table.
 * The test counts that table through INFORMATION_SCHEMA before and after clean.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.internal.util.CommandExtensionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeDatabaseTest {
    @TempDir
    Path dataDir;

    @Test
    void cleanDropsTheMigratedTables() throws SQLException {
        NodeDatabase database = NodeDatabase.open(dataDir);
        // Right after open there is exactly one CATALOG_ENTRY table, so the schema is already
        // migrated.
        assertEquals(1, catalogTables(database));

        // Runs clean through Flyway's command extension lookup, with no extra arguments.
        CommandExtensionUtils.runCommandExtension(database.flywayConfiguration(), "clean", List.of());

        assertEquals(0, catalogTables(database));
    }

    private static int catalogTables(NodeDatabase database) throws SQLException {
        try (Connection connection = database.dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?")) {
            // The table name is compared exactly, so its case must match how the name is stored.
            statement.setString(1, "CATALOG_ENTRY");
            try (ResultSet result = statement.executeQuery()) {
                // COUNT returns a single row, so next is called without checking its result.
                result.next();
                return result.getInt(1);
            }
        }
    }
}
