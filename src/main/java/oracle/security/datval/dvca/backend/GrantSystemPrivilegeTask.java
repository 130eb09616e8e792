/*
 * Grants a system privilege with one GRANT statement, run and committed through SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * GRANT privilege TO grantee [WITH ADMIN OPTION]
 */
public class GrantSystemPrivilegeTask extends SQLStatementTask
{
  public GrantSystemPrivilegeTask(DvcaSession session, JdbcConnection conn, String grantee, String priv,
                                  boolean admin)
  {
    // The grantee is written last although it is passed first, so U and CREATE SESSION give GRANT
    // CREATE SESSION TO U.
    super(session, conn, "GRANT " + priv + " TO " + grantee + (admin ? " WITH ADMIN OPTION" : ""));
  }
}
