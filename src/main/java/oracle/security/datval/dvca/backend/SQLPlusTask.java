package oracle.security.datval.dvca.backend;

import java.io.File;

import oracle.security.datval.dvca.DvcaSession;

/**
 * Runs SQL*Plus of the Oracle home as the given user (SYS AS SYSDBA) with a command, such as
 * "@script.sql args".
 */
public class SQLPlusTask extends BaseTask
{
  private String m_user;
  private String m_password;
  private String m_command;

  public SQLPlusTask(DvcaSession session, String user, String password, String command)
  {
    super(session);
    m_user = user;
    m_password = password;
    m_command = command;
  }

  protected void executeTask() throws Exception
  {
    runOracleCommand(getSession().getArgs().getOracleHome() + File.separator + "bin" +
                     File.separator + "sqlplus" + getExeExtension() + " -L " + m_user + "/" +
                     m_password + (m_user.equalsIgnoreCase("SYS") ? " AS SYSDBA " : " ") +
                     m_command);
  }
}
