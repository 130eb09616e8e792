package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;

/**
 * Restarts the instance and, when asked, the listener and the database console: they are stopped
 * from the outside in and started in the reverse order.
 */
public class InstallRestartTask extends BaseTask
{
  private static final String LABEL = "RESTART";
  private boolean m_listener;
  private boolean m_console;

  public InstallRestartTask(DvcaSession session, boolean listener, boolean console)
  {
    super(session);
    m_listener = listener;
    m_console = console;
  }

  protected void executeTask() throws Exception
  {
    if(m_console)
      stopOC4J(LABEL);
    if(m_listener)
      controlListener(LABEL,false);
    controlInstance(LABEL,false);
    controlInstance(LABEL,true);
    if(m_listener)
      controlListener(LABEL,true);
    if(m_console)
      startOC4J(LABEL);
  }
}
