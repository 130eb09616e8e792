package oracle.security.datval.dvca.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A statement or call prepared on a JdbcConnection.
 */
public class JdbcStatement {

  /**
   * The connection the statement runs on
   */
  private JdbcConnection m_conn;

  /**
   * The prepared statement or call
   */
  private PreparedStatement m_stmt;

  public JdbcStatement(JdbcConnection conn) {
    m_conn = conn;
  }

  public void prepareStatement(String sql) throws SQLException {
    m_stmt = m_conn.getConnection().prepareStatement(sql);
  }

  public void prepareCall(String sql) throws SQLException {
    m_stmt = m_conn.getConnection().prepareCall(sql);
  }

  public boolean execute() throws SQLException {
    return m_stmt.execute();
  }

  public int executeUpdate() throws SQLException {
    return m_stmt.executeUpdate();
  }

  /**
   * Closes the statement; errors are ignored.
   */
  public void close() {
    try {
      if (m_stmt != null) {
        m_stmt.close();
      }
    }
    catch (SQLException e) {
      ;
    }
  }
}
