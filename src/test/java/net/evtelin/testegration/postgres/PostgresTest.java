/*
 * Integration tests that run a Postgres setup through Definition, then check its configuration
 * values and its cleanup by counting rows over JDBC.
 */
package net.evtelin.testegration.postgres;

import static org.junit.Assert.assertEquals;

import java.sql.DriverManager;

import lombok.val;
import net.evtelin.testegration.core.Definition;
import org.junit.Test;

public class PostgresTest {

    /**
     * Returns the first column of the first row, so the query must yield at least one row.
     */
    private static long count(PostgresConf conf, String query) throws Exception {
        try (val connection = DriverManager.getConnection(conf.getJdbcUrl(), conf.user, conf.passwd)) {
            val result = connection.createStatement().executeQuery(query);
            result.next();
            return result.getLong(1);
        }
    }

    @Test
    public void startsTheDatabaseFromTheProjectSettingsAndResetsItBeforeEachRun() throws Exception {
        val conf = Postgres.docker("it", "15").run();
        assertEquals(54329, conf.port);
        assertEquals("test", conf.schema);

        Postgres.execute(conf, "create table test.item (id serial)", "insert into test.item default values");
        assertEquals(1, count(conf, "select count(*) from item"));
        // The assertion below expects this repeated run to leave item empty.
        Postgres.docker("it", "15").run();
        assertEquals(0, count(conf, "select count(*) from item"));
    }

    @Test
    public void cleansTheSchemaOfARunningDatabaseWithoutStartingIt() throws Exception {
        val conf = Postgres.docker("it", "15").run();
        Postgres.execute(conf, "create table test.leftover (id serial)");

        // Label "running" is new, so this run takes the first-run path. The supplier hands back
        // the already-running conf; if its connection check passes at once nothing is started, and
        // fullClean is expected to drop leftover.
        Definition.<PostgresConf>of()
                .configure(() -> conf)
                .withC(Postgres.dockerPartial("it", "15"))
                .label("running")
                .run();
        assertEquals(0, count(conf, "select count(*) from pg_tables where schemaname = current_schema()"));
    }
}
