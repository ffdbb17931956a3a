package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in of the host's database access: plain JDBC on the URL of system property db.url (an in-memory H2 database by default). The first connection runs cbi.sql and bos.sql. */
public class DB {

    private static volatile boolean initialized;

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int update(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:cbi;DB_CLOSE_DELAY=-1"));
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute("RUNSCRIPT FROM 'classpath:cbi.sql' CHARSET 'UTF-8'; RUNSCRIPT FROM 'classpath:bos.sql' CHARSET 'UTF-8'");
                    }
                    initialized = true;
                }
            }
        }
        return connection;
    }
}
