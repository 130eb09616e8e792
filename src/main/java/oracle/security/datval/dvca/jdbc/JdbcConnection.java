package oracle.security.datval.dvca.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database connection with auto-commit off.
 */
public class JdbcConnection {

  /**
   * The open connection
   */
  private Connection m_conn;

  public JdbcConnection(String url, Properties info) throws SQLException {
    m_conn = DriverManager.getConnection(url, info);
    m_conn.setAutoCommit(false);
  }

  public JdbcConnection(String url, String user, String password) throws SQLException {
    m_conn = DriverManager.getConnection(url, user, password);
    m_conn.setAutoCommit(false);
  }

  public Connection getConnection() {
    return m_conn;
  }

  public void commit() throws SQLException {
    m_conn.commit();
  }

  /**
   * Rolls back; errors are ignored, as this runs in error handling.
   */
  public void rollback() {
    try {
      m_conn.rollback();
    }
    catch (SQLException e) {
      ;
    }
  }

  /**
   * Closes the connection; errors are ignored.
   */
  public void close() {
    try {
      m_conn.close();
    }
    catch (SQLException e) {
      ;
    }
  }

  /**
   * The URL of a bequeath connection to the local instance of the given home and SID.
   */
  public static String getBequethUrl(String oracleHome, String sid) {
    return "jdbc:oracle:oci:@(DESCRIPTION=(ADDRESS=(PROTOCOL=BEQ)"
           + "(PROGRAM=" + oracleHome + File.separator + "bin" + File.separator + "oracle)"
           + "(ARGV0=oracle" + sid + ")"
           + "(ARGS='(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=BEQ)))')"
           + "(ENVS='ORACLE_HOME=" + oracleHome + ",ORACLE_SID=" + sid + "'))"
           + "(CONNECT_DATA=(SID=" + sid + ")))";
  }
}
