package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;
import oracle.security.datval.dvca.jdbc.JdbcStatement;

/**
 * Runs one SQL statement on the connection it was given and commits. Oracle takes no bind
 * variable in DDL, so the subclasses build the statement text from the names they are given.
 */
public class SQLStatementTask extends BaseTask
{
  private JdbcConnection m_conn;
  private String m_sql;

  public SQLStatementTask(DvcaSession session, JdbcConnection conn, String sql)
  {
    super(session);
    m_conn = conn;
    m_sql = sql;
  }

  protected void executeTask() throws Exception
  {
    JdbcStatement stmt = new JdbcStatement(m_conn);
    try
    {
      stmt.prepareStatement(m_sql);
      stmt.executeUpdate();
      m_conn.commit();
    }
    finally
    {
      stmt.close();
    }
  }
}
