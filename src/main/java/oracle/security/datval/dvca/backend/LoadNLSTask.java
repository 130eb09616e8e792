package oracle.security.datval.dvca.backend;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.security.datval.dvca.DvcaSession;

/**
 * Loads the message scripts dv/admin/dvmsg_<lang>.sql as DVSYS, one for each language of
 * -languages, such as {["en"],["de"]}; "en" alone when none is given.
 */
public class LoadNLSTask extends BaseTask
{
  private String m_password;

  public LoadNLSTask(DvcaSession session, String password)
  {
    super(session);
    m_password = password;
  }

  protected void executeTask() throws Exception
  {
    String langs = getSession().getArgs().getLanguages();
    Matcher lang = Pattern.compile("\\w+").matcher(langs == null ? "en" : langs);
    while(lang.find())
    {
      String script = "@" + getSession().getArgs().getOracleHome() + File.separator + "dv" +
                      File.separator + "admin" + File.separator + "dvmsg_" + lang.group() + ".sql";
      new SQLPlusTask(getSession(), "DVSYS", m_password, script).execute("LOAD_NLS " + lang.group(), false);
    }
  }
}
