/*
 * Starts a Postgres setup, creates and fills a table in schema test, runs the same setup again,
 * then prints the JDBC URL with the row count of note.
 */
import java.sql.DriverManager;

import net.evtelin.testegration.postgres.Postgres;

public class Example {

    public static void main(String[] args) throws Exception {
        var conf = Postgres.docker("example", "15").run();
        Postgres.execute(conf, "create table test.note (id serial)", "insert into test.note default values");
        // The count is read after this repeated run, so it shows what that run leaves in the
        // table.
        Postgres.docker("example", "15").run();
        try (var connection = DriverManager.getConnection(conf.getJdbcUrl(), conf.user, conf.passwd)) {
            var rows = connection.createStatement().executeQuery("select count(*) from note");
            rows.next();
            System.out.println(conf.getJdbcUrl() + " " + rows.getLong(1));
        }
    }
}
