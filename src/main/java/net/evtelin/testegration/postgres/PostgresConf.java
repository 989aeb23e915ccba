package net.evtelin.testegration.postgres;

import static java.lang.String.format;

public class PostgresConf {
    
    public int port = 5432;
    public String host = "localhost";
    public String user = "postgres";
    public String schema = "test";
    public String db = "";
    public String passwd = "";

    public String getJdbcUrl() {
        return format("jdbc:postgresql://%s:%s/%s?currentSchema=%s", host, port, db, schema);
    }
}
