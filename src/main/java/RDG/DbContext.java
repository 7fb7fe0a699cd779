package RDG;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out one connection, opened on the first call, to the database that the system properties
 * db.url, db.user and db.password name (by default the local server's postgres database).
 */
public class DbContext {
    private static Connection connection;

    public static Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(
                    System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres"),
                    System.getProperty("db.user", "postgres"),
                    System.getProperty("db.password", ""));
        }
        return connection;
    }
}
