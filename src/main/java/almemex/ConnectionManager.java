/*
 * Opens a new JDBC connection to the local MariaDB database on each call. A failed connect is
 * logged at SEVERE and yields null instead of throwing, so callers must handle a null connection.
 */
package almemex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionManager {

    private static final String URL = "jdbc:mariadb://localhost:3306/hawk";
    private static final String USER = "root";
    private static final String PASSWORD = "";

    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (SQLException ex) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
