/*
 * One ALTER TRIGGER statement, run and committed through SQLStatementTask on the connection it is
 * given.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * ALTER TRIGGER trigger ENABLE or DISABLE
 */
public class AlterTriggerTask extends SQLStatementTask
{
  public AlterTriggerTask(DvcaSession session, JdbcConnection conn, String trigger, boolean enable)
  {
    // The trigger name goes in as given, schema included, so DVSYS.DV_BEFORE_DDL_TRG with false
    // gives ALTER TRIGGER DVSYS.DV_BEFORE_DDL_TRG DISABLE.
    super(session, conn, "ALTER TRIGGER " + trigger + (enable ? " ENABLE" : " DISABLE"));
  }
}
