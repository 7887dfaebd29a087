/*
 * H2 cannot run start with ... connect by, so only that clause is rewritten into with recursive.
 * Other syntax that H2 lacks still fails here, where the imitated database would run it.
 */
package cern.nxcals.stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * STAND-IN for an Oracle database: H2 behind URLs that start with {@code jdbc:h2-connect-by:}. Every
 * statement goes to H2 unchanged, except that a query block with Oracle's
 * {@code start with ... connect by} is first turned into H2's {@code with recursive}
 * ({@link ConnectByRewriter}).
 */
public class ConnectByH2Driver implements Driver {
    public static final String PREFIX = "jdbc:h2-connect-by:";
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL", "execute",
            "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    static {
        try {
            DriverManager.registerDriver(new ConnectByH2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
        return (Connection) rewriting(connection, Connection.class);
    }

    private static Object rewriting(Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName())) {
                args[0] = ConnectByRewriter.rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return result instanceof Statement ? rewriting(result, method.getReturnType()) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
