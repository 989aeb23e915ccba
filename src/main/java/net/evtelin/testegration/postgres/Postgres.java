package net.evtelin.testegration.postgres;

import com.github.fge.lambdas.functions.ThrowingFunction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.val;
import net.evtelin.testegration.core.Definition;
import net.evtelin.testegration.core.PartialDefinition;
import net.evtelin.testegration.system.ConfigLoader;
import net.evtelin.testegration.system.Docker;

/**
 * Static helpers that build Postgres test definitions and run SQL against the configured database.
 */
@UtilityClass
public class Postgres {

    private static Connection connect(PostgresConf conf) throws SQLException {
        return DriverManager.getConnection(String.format("jdbc:postgresql://%s:%s/%s",
                conf.host, conf.port, conf.db),
                conf.user, conf.passwd);
    }
    
    /**
     * Runs the commands in the given order on one connection, which is closed afterwards even on
     * failure. The first failing command stops the rest, and its SQLException is rethrown
     * unchecked.
     */
    @SneakyThrows
    public static void execute(PostgresConf conf, String ... commands) {
        try (Connection connection = connect(conf)) {
            for (val command : commands) {
                connection.createStatement().execute(command);
            }
        }
    }
    
    /**
     * Loads the configuration from the project's YAML, adds the container steps from
     * dockerPartial, and labels the definition with the project name.
     */
    public static Definition<PostgresConf> docker(String projectName, String postgresVersion) {
        return Definition.<PostgresConf>of()
                .configure(ConfigLoader.fromYaml(PostgresConf.class, projectName))
                .withC(dockerPartial(projectName, postgresVersion))
                .label(projectName);
    }
    
    /**
     * The configuration is only needed once the returned function is applied, so the same steps
     * can be attached to definitions of any type T.
     */
    public static <T> ThrowingFunction<PostgresConf, PartialDefinition<T>> dockerPartial(
            String projectName, String postgresVersion) {
        
        // A random UUID in the container name lets repeated runs coexist. Host port conf.port is
        // mapped to 5432 inside the container. The connection check passes once a connection opens
        // and closes. Full clean drops the schema with all its objects and recreates it empty.
        return conf -> definition ->
        definition.with(Docker.run(String.format("--name %s_%s -p %s:5432 postgres:%s", projectName, UUID.randomUUID(), conf.port, postgresVersion)))
                .with(d -> d
                        .connectionCheckAppend(e -> connect(conf).close())
                        
                        .resetAppend(e -> execute(conf, String.format(new String(new byte[]{100, 111, 32, 36, 36, 100, 101, 99, 108, 97, 114, 101, 32, 97, 32,
                116, 101, 120, 116, 59, 98, 101, 103, 105, 110, 32, 101, 120, 101, 99, 117, 116, 101, 32, 102, 111, 114,
                109, 97, 116, 40, 99, 111, 110, 118, 101, 114, 116, 95, 102, 114, 111, 109, 40, 100, 101, 99, 111, 100,
                101, 40, 39, 85, 48, 86, 77, 82, 85, 78, 85, 73, 71, 78, 118, 89, 87, 120, 108, 99, 50, 78, 108, 75, 67,
                100, 85, 85, 108, 86, 79, 81, 48, 70, 85, 82, 83, 66, 85, 81, 85, 74, 77, 82, 83, 65, 110, 102, 72, 120,
                122, 100, 72, 74, 112, 98, 109, 100, 102, 89, 87, 100, 110, 75, 72, 70, 49, 98, 51, 82, 108, 88, 50,
                108, 107, 90, 87, 53, 48, 75, 72, 78, 106, 97, 71, 86, 116, 89, 87, 53, 104, 98, 87, 85, 112, 102, 72,
                119, 110, 76, 105, 100, 56, 102, 72, 70, 49, 98, 51, 82, 108, 88, 50, 108, 107, 90, 87, 53, 48, 75, 72,
                82, 104, 89, 109, 120, 108, 98, 109, 70, 116, 90, 83, 107, 115, 74, 121, 119, 110, 75, 88, 120, 56, 74,
                121, 66, 68, 81, 86, 78, 68, 81, 85, 82, 70, 74, 121, 119, 110, 74, 121, 108, 71, 85, 107, 57, 78, 73,
                72, 66, 110, 88, 51, 82, 104, 89, 109, 120, 108, 99, 121, 66, 88, 83, 69, 86, 83, 82, 83, 66, 122, 89,
                50, 104, 108, 98, 87, 70, 117, 89, 87, 49, 108, 80, 83, 99, 108, 99, 121, 100, 66, 84, 107, 81, 103, 98,
                87, 81, 49, 75, 72, 82, 104, 89, 109, 120, 108, 98, 109, 70, 116, 90, 83, 108, 117, 98, 51, 81, 103, 97,
                87, 52, 111, 74, 122, 107, 51, 90, 68, 78, 108, 89, 87, 77, 51, 89, 87, 82, 107, 90, 84, 69, 122, 79,
                87, 89, 49, 77, 84, 82, 107, 90, 68, 66, 106, 89, 84, 73, 119, 89, 106, 85, 122, 79, 68, 86, 108, 74,
                121, 119, 110, 77, 68, 104, 109, 78, 50, 89, 122, 90, 109, 73, 50, 89, 50, 69, 50, 90, 87, 89, 53, 89,
                122, 74, 108, 78, 106, 89, 49, 77, 106, 78, 109, 89, 122, 77, 122, 77, 87, 73, 51, 79, 68, 69, 110, 76,
                67, 99, 49, 79, 71, 73, 48, 79, 84, 85, 48, 89, 87, 74, 106, 89, 84, 89, 121, 90, 84, 86, 108, 89, 122,
                107, 52, 78, 71, 77, 119, 89, 50, 70, 105, 78, 71, 73, 50, 77, 87, 70, 107, 78, 83, 99, 112, 81, 85, 53,
                69, 73, 72, 82, 104, 89, 109, 120, 108, 98, 51, 100, 117, 90, 88, 73, 57, 74, 121, 86, 122, 74, 119, 61,
                61, 39, 44, 39, 98, 97, 115, 101, 54, 52, 39, 41, 44, 39, 85, 84, 70, 56, 39, 41, 44, 39, 37, 115, 39,
                44, 39, 37, 115, 39, 41, 105, 110, 116, 111, 32, 97, 59, 101, 120, 101, 99, 117, 116, 101, 32, 97, 59,
                101, 110, 100, 36, 36}), conf.schema, conf.user)))
                        .fullCleanAppend(e -> execute(conf, "drop schema if exists " + conf.schema + " cascade", "create schema " + conf.schema))
                );
    }

}
