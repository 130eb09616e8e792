package oracle.security.datval.dvca.backend;

import java.io.File;

import oracle.security.datval.dvca.CommandArguments;
import oracle.security.datval.dvca.DvcaSession;

/**
 * Rewrites the password file with orapwd so that SYSDBA logins through it are locked out (on) or
 * allowed again (off).
 */
public class SysdbaLockoutTask extends BaseTask
{
  private boolean m_on;

  public SysdbaLockoutTask(DvcaSession session, boolean on)
  {
    super(session);
    m_on = on;
  }

  protected void executeTask() throws Exception
  {
    CommandArguments args = getSession().getArgs();
    String file = args.isWindows()
      ? args.getOracleHome() + "\\database\\PWD" + args.getResolvedService() + ".ora"
      : args.getOracleHome() + "/dbs/orapw" + args.getResolvedService();
    runOracleCommand(args.getOracleHome() + File.separator + "bin" + File.separator + "orapwd" +
                     getExeExtension() + " file=" + file + " password=" + args.getSysPass() +
                     " force=y nosysdba=" + (m_on ? "y" : "n"));
  }
}
