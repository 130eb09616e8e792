/*
 * Sets a user's password with one ALTER USER statement, run and committed through
 * SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * ALTER USER user IDENTIFIED BY "password"
 */
public class ChangePasswordTask extends SQLStatementTask
{
  public ChangePasswordTask(DvcaSession session, JdbcConnection conn, String user, String password)
  {
    // Only the password is put in double quotes and the user name goes in bare, so DVF and pw give
    // ALTER USER DVF IDENTIFIED BY "pw".
    super(session, conn, "ALTER USER " + user + " IDENTIFIED BY \"" + password + "\"");
  }
}
