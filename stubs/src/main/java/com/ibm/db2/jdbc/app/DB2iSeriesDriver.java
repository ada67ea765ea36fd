/*
 * Stand-in for the IBM i native JDBC driver (jdbc:db2iSeries:*local). No IBM i exists here: the
 * driver hands on to the stand-in host's H2 database (standin.Host), rewrites the Db2 for i SQL that
 * H2 does not take (standin.Dialect) and reports Db2's SQLSTATEs where the code branches on them.
 */
package com.ibm.db2.jdbc.app;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public final class DB2iSeriesDriver implements Driver {
    static {
        try { DriverManager.registerDriver(new DB2iSeriesDriver()); }
        catch (SQLException e) { throw new ExceptionInInitializerError(e); }
    }

    @Override public boolean acceptsURL(String url) { return url != null && url.startsWith("jdbc:db2iSeries:"); }

    @Override public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        return standin.Host.connect(System.getProperty("pmi.standin.user", "PMIAGENT"));
    }

    @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override public int getMajorVersion() { return 7; }
    @Override public int getMinorVersion() { return 5; }
    @Override public boolean jdbcCompliant() { return false; }
    @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
