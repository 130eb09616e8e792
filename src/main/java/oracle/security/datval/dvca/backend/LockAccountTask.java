/*
 * Locks or unlocks a user account with one ALTER USER statement, run and committed through
 * SQLStatementTask.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * ALTER USER user ACCOUNT LOCK, or ACCOUNT UNLOCK
 */
public class LockAccountTask extends SQLStatementTask
{
  public LockAccountTask(DvcaSession session, JdbcConnection conn, String user)
  {
    // The three-argument form passes unlock as false, so it locks.
    this(session, conn, user, false);
  }

  public LockAccountTask(DvcaSession session, JdbcConnection conn, String user, boolean unlock)
  {
    // DVF with unlock false gives ALTER USER DVF ACCOUNT LOCK, and with true it gives ACCOUNT
    // UNLOCK.
    super(session, conn, "ALTER USER " + user + " ACCOUNT " + (unlock ? "UNLOCK" : "LOCK"));
  }
}
