/*
 * Grants a privilege on an object with one GRANT statement, run and committed through
 * SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * GRANT privilege ON object TO grantee [WITH GRANT OPTION]
 */
public class GrantObjectPrivilegeTask extends SQLStatementTask
{
  public GrantObjectPrivilegeTask(DvcaSession session, JdbcConnection conn, String grantee,
                                  String priv, String object, boolean grant)
  {
    // The constructor takes the grantee first, but the statement puts it last, so U, SELECT, T and
    // false give GRANT SELECT ON T TO U, and true adds WITH GRANT OPTION.
    super(session, conn, "GRANT " + priv + " ON " + object + " TO " + grantee
          + (grant ? " WITH GRANT OPTION" : ""));
  }
}
