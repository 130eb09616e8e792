/*
 * Takes one privilege or role back with a REVOKE statement, run and committed through
 * SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * REVOKE privilege FROM user
 */
public class RevokePrivilegeTask extends SQLStatementTask
{
  public RevokePrivilegeTask(DvcaSession session, JdbcConnection conn, String user, String priv)
  {
    // The user comes first in the constructor and last in the statement, so DVSYS and CONNECT give
    // REVOKE CONNECT FROM DVSYS.
    super(session, conn, "REVOKE " + priv + " FROM " + user);
  }
}
