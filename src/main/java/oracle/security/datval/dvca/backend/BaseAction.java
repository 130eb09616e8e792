package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;

/**
 * An action that the command line asks for, run by execute().
 */
public abstract class BaseAction
{
  private DvcaSession m_session;

  public BaseAction()
  {
  }

  public BaseAction(DvcaSession session)
  {
    setSession(session);
  }

  public void setSession(DvcaSession session)
  {
    m_session = session;
  }

  public DvcaSession getSession()
  {
    return(m_session);
  }

  public abstract void execute() throws Exception;

  /**
   * The message key under which a failure of the action is recorded.
   */
  public String getGeneralExceptionKey()
  {
    return "DVCA_ERROR";
  }
}
