package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.output.RepairResult;
import org.flywaydb.core.api.output.ValidateResult;
import org.flywaydb.core.internal.util.CommandExtensionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeDatabaseTest {
    @TempDir
    Path dataDir;

    @Test
    void validateAndRepairRunThroughFlywayDispatch() {
        NodeDatabase database = NodeDatabase.open(dataDir);

        ValidateResult validated = (ValidateResult) CommandExtensionUtils.runCommandExtension(
                database.flywayConfiguration(), "validate", List.of());
        assertTrue(validated.validationSuccessful);
        assertInstanceOf(RepairResult.class, CommandExtensionUtils.runCommandExtension(
                database.flywayConfiguration(), "repair", List.of()));
    }

    @Test
    void cleanDropsTheMigratedTables() throws SQLException {
        NodeDatabase database = NodeDatabase.open(dataDir);
        assertEquals(1, catalogTables(database));

        CommandExtensionUtils.runCommandExtension(database.flywayConfiguration(), "clean", List.of());

        assertEquals(0, catalogTables(database));
    }

    @Test
    void repairRefusesFlags() {
        NodeDatabase database = NodeDatabase.open(dataDir);

        FlywayException e = assertThrows(FlywayException.class, () -> CommandExtensionUtils.runCommandExtension(
                database.flywayConfiguration(), "repair", List.of("-x")));
        assertEquals("repair does not accept flags: [-x]", e.getMessage());
    }

    private static int catalogTables(NodeDatabase database) throws SQLException {
        try (Connection connection = database.dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?")) {
            statement.setString(1, "CATALOG_ENTRY");
            try (ResultSet result = statement.executeQuery()) {
                result.next();
                return result.getInt(1);
            }
        }
    }
}
