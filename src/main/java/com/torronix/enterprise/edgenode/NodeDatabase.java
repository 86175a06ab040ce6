/*
 * The node's embedded H2 database, the file db/edge-node in the data dir. Opening it runs the
 * Flyway migrations of classpath:db/migration; the Flyway configuration is kept for the repair,
 * validate and clean commands, which run through Flyway's command dispatch.
 */
package com.torronix.enterprise.edgenode;

import java.nio.file.Path;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.Configuration;
import org.h2.jdbcx.JdbcDataSource;

public final class NodeDatabase {
    private final DataSource dataSource;
    private final Configuration flywayConfiguration;

    private NodeDatabase(DataSource dataSource, Configuration flywayConfiguration) {
        this.dataSource = dataSource;
        this.flywayConfiguration = flywayConfiguration;
    }

    public static NodeDatabase open(Path dataDir) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + dataDir.resolve("db").resolve("edge-node").toAbsolutePath());
        Flyway flyway = Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/migration")
                // Clean is one of the node's commands; Flyway refuses it unless enabled.
                .cleanDisabled(false)
                .load();
        flyway.migrate();
        return new NodeDatabase(dataSource, flyway.getConfiguration());
    }

    public DataSource dataSource() {
        return dataSource;
    }

    public Configuration flywayConfiguration() {
        return flywayConfiguration;
    }
}
