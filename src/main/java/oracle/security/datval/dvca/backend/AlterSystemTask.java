/*
 * One ALTER SYSTEM statement, run and committed through SQLStatementTask on the connection it is
 * given.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * ALTER SYSTEM SET parameter=value SCOPE=SPFILE
 */
public class AlterSystemTask extends SQLStatementTask
{
  public AlterSystemTask(DvcaSession session, JdbcConnection conn, String param, String value)
  {
    // Parameter and value are joined without quotes, so AUDIT_SYS_OPERATIONS and TRUE give ALTER
    // SYSTEM SET AUDIT_SYS_OPERATIONS=TRUE SCOPE=SPFILE.
    super(session, conn, "ALTER SYSTEM SET " + param + "=" + value + " SCOPE=SPFILE");
  }
}
