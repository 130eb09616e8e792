/*
 * Switches both DVSYS DDL triggers on or off over the owner's login, then restarts the instance,
 * the listener and the console. m_enable picks ENABLE or DISABLE for both statements. A failure is
 * recorded under ERROR_ENABLE_GENERAL and rethrown, and the finally block closes the connection if
 * a step left it open.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * Enables or disables the option: the DVSYS DDL triggers are switched over the owner's login,
 * then the services are restarted.
 */
public class EnableAction extends BaseAction
{
  /**
   * true for -action enable and false for disable, as Dvca.run chooses.
   */
  private boolean m_enable;

  public EnableAction(DvcaSession session, boolean enable)
  {
    super(session);
    m_enable = enable;
  }

  public void execute() throws Exception
  {
    JdbcConnection conn = null;

    try
    {
      conn = getSession().getOwnerConnection();
      new AlterTriggerTask(getSession(), conn, "DVSYS.DV_BEFORE_DDL_TRG", m_enable)
        .execute("ALTER_TRIGGER_BEFORE_DDL", false);
      new AlterTriggerTask(getSession(), conn, "DVSYS.DV_AFTER_DDL_TRG", m_enable)
        .execute("ALTER_TRIGGER_AFTER_DDL", false);
      // The login is closed and nulled before the restart stops the instance, so the finally block
      // closes it only when a trigger statement threw.
      conn.close();
      conn = null;

      new InstallRestartTask(getSession(), true, true).execute("RESTART_SERVICES", true);
    }
    catch (Exception ex)
    {
      getSession().getArgs().addError(getGeneralExceptionKey(), ex);
      throw ex;
    }
    finally
    {
      if (conn != null) conn.close();
    }
  }

  public String getGeneralExceptionKey()
  {
    return "ERROR_ENABLE_GENERAL";
  }
}
