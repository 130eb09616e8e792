/*
 * Creates a user with one CREATE USER statement, run and committed through SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * CREATE USER user IDENTIFIED BY "password"
 */
public class CreateAccountTask extends SQLStatementTask
{
  public CreateAccountTask(DvcaSession session, JdbcConnection conn, String user, String password)
  {
    // Only the password is quoted, so dvowner and pw give CREATE USER dvowner IDENTIFIED BY "pw".
    super(session, conn, "CREATE USER " + user + " IDENTIFIED BY \"" + password + "\"");
  }
}
