package oracle.security.datval.dvca;

import oracle.security.datval.dvca.jdbc.JdbcConnection;

/**
 * DvcaSession carries the command arguments of one run to the actions and tasks, with their
 * logging and their database connections.
 */
public class DvcaSession {

  /**
   * The command line arguments
   */
  private CommandArguments m_args;

  public void setArgs(CommandArguments args) {
    m_args = args;
  }

  public CommandArguments getArgs() {
    return m_args;
  }

  /**
   * Logs a message to the console and the log file.
   */
  public void out(String message) {
    m_args.logMessage(message);
  }

  /**
   * Logs an error message.
   */
  public void err(String message) {
    m_args.logMessage(message);
  }

  /**
   * Logs an error; the stack trace too with -debug.
   */
  public void err(String message, Exception e) {
    m_args.logErrorMessage(message, e);

    if (m_args.isDebug()) {
      e.printStackTrace();
    }
  }

  public JdbcConnection getSysConnection() {
    return m_args.getSysConnection(false);
  }

  public JdbcConnection getDVSysConnection() {
    return m_args.getDVSysConnection(false);
  }

  public JdbcConnection getOwnerConnection() {
    return m_args.getOwnerConnection(false);
  }

  public JdbcConnection getAcctManagerConnection() {
    return m_args.getAcctManagerConnection(false);
  }
}
