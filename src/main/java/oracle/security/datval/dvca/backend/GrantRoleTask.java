/*
 * Grants a role with one GRANT statement, run and committed through SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * GRANT role TO grantee [WITH ADMIN OPTION]
 */
public class GrantRoleTask extends SQLStatementTask
{
  public GrantRoleTask(DvcaSession session, JdbcConnection conn, String grantee, String role,
                       boolean admin)
  {
    // With admin true, dvacctmgr and DV_ACCTMGR give GRANT DV_ACCTMGR TO dvacctmgr WITH ADMIN
    // OPTION.
    super(session, conn, "GRANT " + role + " TO " + grantee + (admin ? " WITH ADMIN OPTION" : ""));
  }
}
