/*
 * Removes the option in two steps: catnomac.sql runs through SQL*Plus as SYS, and then the
 * instance, the listener and the console are restarted. A failure in either step is recorded under
 * ERROR_DEINSTALL_GENERAL and rethrown, so Dvca.run prints the errors and returns 1.
 */
package oracle.security.datval.dvca.backend;

import java.io.File;

import oracle.security.datval.dvca.DvcaSession;

/**
 * Removes the option: catnomac.sql runs as SYS, then the services are restarted.
 */
public class DeinstallAction extends BaseAction
{
  public DeinstallAction(DvcaSession session)
  {
    super(session);
  }

  public void execute() throws Exception
  {
    try
    {
      // With the home /u01/oh on Unix this gives @/u01/oh/rdbms/admin/catnomac.sql, and the
      // leading @ makes SQL*Plus run the file.
      String script = "@" + getSession().getArgs().getOracleHome() + File.separator + "rdbms" +
                      File.separator + "admin" + File.separator + "catnomac.sql";
      new SQLPlusTask(getSession(), "SYS", getSession().getArgs().getSysPass(), script)
        .execute("SQLPLUS_CATNOMAC", false);

      // The restart is reached only when the script step returned without an exception, and both
      // flags ask for the listener and the console too.
      new InstallRestartTask(getSession(), true, true).execute("RESTART_SERVICES", true);
    }
    catch (Exception ex)
    {
      getSession().getArgs().addError(getGeneralExceptionKey(), ex);
      throw ex;
    }
  }

  public String getGeneralExceptionKey()
  {
    return "ERROR_DEINSTALL_GENERAL";
  }
}
