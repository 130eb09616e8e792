package oracle.security.datval.dvca;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.security.datval.dvca.jdbc.JdbcConnection;
import oracle.security.datval.dvca.util.DvcaMsg;
import oracle.security.datval.dvca.util.StringUtil;

/**
 * CommandArguments holds the command line arguments
 */
public class CommandArguments {

  /*
   * Default log file name.
   */
  public static final String LOG_FILE = "dvca.log";

  /**
   * This is the action to use in the command line
   */
  public static final String ACTION_DEINSTALL = "deinstall";

  /**
   * This is the action to use in the command line
   */
  public static final String ACTION_OPTION = "option";

  /**
   * This is the action to use in the command line for the RAC option.
   */
  public static final String ACTION_OPTION_RAC = "optionrac";

  /**
   * This is the action to use in the command line
   */
  public static final String ACTION_DISABLE = "disable";

  /**
   * This is the action to use in the command line
   */
  public static final String ACTION_ENABLE = "enable";
  
  /**
   * The action to perform
   */
  private String m_action;
  
  /**
   * The template file
   */
  private String m_template;
  
  /**
   * The name of the DV owner account
   */
  private String m_owner;

  /**
   * The DV Owner password
   */
  private String m_ownerPass;

  /**
   * The DVA manager account
   */
  private String m_acctMgr;
  
  /**
   * The dva manager account password
   */
  private String m_acctMgrPass;
  
  /**
   * The SYS password
   */
  private String m_sysPass;
  
  /**
   * The ORACLE_HOME directory
   */
  private String m_oracleHome;
  
  /**
   * The data directory
   */
  private String m_dataHome;
  
  /**
   * The Oracle JDBC url
   */
  private String m_jdbcUrl;
  
  /**
   * The file to use for logging
   */
  private String m_logfile = LOG_FILE;
  
  /**
   * The database service (oracle_sid)
   */  
  private String m_service;
  
  /**
   * The language identifiers to be installed for the product
   */
  private String m_langs;

  /**
   * can be used for silent configure.
   */
  private boolean m_silent;
  
  /**
   * A flag to indicate the owner and account manager accounts 
   * should be the same
   */
  private boolean m_sameAccount;

  /**
   * Execution of public privs hardening.
   */
  private boolean m_pubprivs = false;
  
  /**
   * Do we need to decrypt passwords
   */  
  private boolean m_decrypt = true;
  
  /**
   * Show stack traces or not.
   */  
  private boolean m_debug = false;

  /**
   * SYSDBA lockout flag.
   */
  private boolean m_sysdbalock = false;

  /**
   * Bequeath connection URL
   */
  private String m_bequethUrl;

  /**
   * RAC usage flag
   */
  private boolean m_isRac = false;
  
  /**
   * RAC Node name
   */
  private String m_racNode;
  
  /**
   * WINDOWS os
   */
  private boolean m_isWin = false;
  
  /**
   * OS path value
   */  
  private String m_osPath;
  
  /**
   * A list of any errors that have occurred
   */
  private ArrayList m_errors = new ArrayList();
  
  /**
   * A flag to indicate if the command line arguments are valid
   */
  private boolean m_valArg = false;

  /**
   * The standard input that all password prompts read, one line each
   */
  private BufferedReader m_stdin;
  
  /**
   * Constructor
   */
  public CommandArguments() {
    super();
  }
  
  /**
   * This method clears any errors that have already been recorded
   */
  public void clearErrors() {
    // Replaces the list rather than emptying it, so a list taken earlier from getErrors() keeps
    // the old entries and no longer sees new ones.
    m_errors = new ArrayList();
  }
  
  /**
   * This method validates the command arguments based on the action 
   * being performed
   */
  public void validateArguments() {

    // Account defaults and ORACLE_HOME/ORACLE_SID come first, so the prompts and checks below see
    // those values; the account manager defaults are filled only from values given on the command
    // line.
    clearErrors();
    
    setAccountParameters();
    setOracleProperties();

    // With no action there is nothing to check, so the arguments count as valid; an action not
    // listed here leaves m_valArg as it was.
    if (m_action == null) {     
      m_valArg = true;
    }
    else if (m_action.equals(ACTION_OPTION)) {
      promptAllPasswords();
      validateInstall(false);
    }
    else if (m_action.equals(ACTION_OPTION_RAC)) {
      m_isRac = true;
      promptSysAndOwnerPasswords();
      validateOptionRac();
    }
    else if (m_action.equals(ACTION_DISABLE)) {  
      promptSysAndOwnerPasswords();
      validateDisable();
    }
    else if (m_action.equals(ACTION_ENABLE)) {  
      promptSysAndOwnerPasswords();
      validateEnable();
    }
    else if (m_action.equals(ACTION_DEINSTALL)) {  
      promptJustSysPassword();
      validateDeInstall();
    }
  }

  /**
   * Deinstall, minimum requirements.
   */  
  private void validateDeInstall() {
    
    // need password and some kind of url or service specified
    if (m_sysPass == null
        || m_oracleHome == null
        || m_service == null && m_jdbcUrl == null) {
      m_valArg = false;
    }
    else {
      m_valArg = true;
    }
  }  
  
  /**
   * RAC option configure, minimum requirements.
   */  
  private void validateOptionRac() {
    
    // The JDBC URL may have been built from ORACLE_SID by setOracleProperties, so -jdbc_str is not
    // the only way to satisfy this.
    if (m_oracleHome == null || m_sysPass == null || m_jdbcUrl == null) {
      m_valArg = false;
    }
    else {
      m_valArg = true;
    }

    if (m_valArg) {
      m_valArg = validateLogFile();
    }

    if (m_valArg) {
      m_valArg = validateOraHome();
    }
  }
  
  /**
   * Picks the message bundle for the default locale and falls back to DvcaMsg when a class cannot
   * be loaded. The language check runs first and the full-locale check can override it. For
   * example fr_CA loads DvcaMsg_fr, while zh_TW has the language zh, which matches nothing in the
   * first list, so it loads DvcaMsg_zh_TW.
   */
  private ResourceBundle getBundle() {

    ResourceBundle xmsg = new DvcaMsg();

    try {
      // get your predefined Locale  
      Locale l = Locale.getDefault();   
      String lang = l.getLanguage();

      // map all non fully localized languages to their 
      // nearest full locale
      if (lang.equals("de")
          || lang.equals("es")
          || lang.equals("fr")
          || lang.equals("it")
          || lang.equals("ja")
          || lang.equals("ko")) {
        xmsg = (ResourceBundle)Class.forName(
                                  "oracle.security.datval.dvca.util.DvcaMsg_"
                                    + lang).newInstance();
      }

      /*
       * Full locale name, e.g. pt_BR:
       */
      lang = l.toString();
      if (lang.equals("pt_BR") || 
          lang.equals("zh_CN")|| 
          lang.equals("zh_TW")) {
        xmsg = (ResourceBundle)Class.forName(
                "oracle.security.datval.dvca.util.DvcaMsg_"
                  + lang).newInstance();
      }
    } 
    catch (Exception e) {
      System.err.println("getBundle() " + e);
    }

    return xmsg;
  }
  
  /**
   * Prompt for password until a non-empty one is entered
   * @return password
   */
  private String promptForPassword(String promptKey, String errorKey) 
    throws Exception {

    ResourceBundle XMSG = getBundle();
    String prompt = XMSG.getString(promptKey);
    String s = "";

    if (m_stdin == null) {
      m_stdin = new BufferedReader(new InputStreamReader(System.in));
    }

    while (true) {
      System.out.print(prompt);
      s = m_stdin.readLine();

      if (s == null) {
        // the input has ended, so no password can come
        System.out.println();
        throw new Exception(XMSG.getString(errorKey));
      }
      else {
        s = s.replace('\n', ' ');
        s = s.replace('\r', ' ');
        s = s.trim();

        if (s.length() > 0) {
          break;  
        }
      }
      System.out.println();
    }

    // back out
    return s;
  }

  /*
   * Prompt SYS Password
   */  
  private String promptForSysPassword() throws Exception {

    return promptForPassword("CONNECT_SYS_PASSWORD",
                             "CONNECT_MISSING_SYS_PASSWORD");
  }
  
  /*
   * Prompt Owner Password
   */  
  private String promptForOwnerPassword() throws Exception {

    return promptForPassword("CONNECT_OWNER_PASSWORD",
                             "CONNECT_MISSING_OWNER_PASSWORD");
  }
  
  /*
   * Prompt the DVA password
   */  
  private String promptForAMPassword() throws Exception {

    return promptForPassword("CONNECT_ACCTMGR_PASSWORD",
                             "CONNECT_MISSING_ACCTMGR_PASSWORD");
  }

  /**
   * Ask just the sys password
   */
  private void promptJustSysPassword() {

    try {
      if (m_sysPass == null) {
        m_sysPass = promptForSysPassword();
      }
    } 
    catch (Exception io) {
      System.out.println(io);
    }
  }

  /**
   * Ask for SYS and Owner passwords
   */
  private void promptSysAndOwnerPasswords() {

    try {
      if (m_sysPass == null) {
        m_sysPass = promptForSysPassword();
      }

      if (m_ownerPass == null) {
        m_ownerPass = promptForOwnerPassword();
      }
    } 
    catch (Exception io) {
      System.out.println(io); 
    }
  }

  /**
   * This method prompts the user for missing passwords
   */
  private void promptAllPasswords() {

    try {  
      if (m_sysPass == null) {
        m_sysPass = promptForSysPassword();
      }

      if (m_ownerPass == null) {
        m_ownerPass = promptForOwnerPassword();
      }

      if (m_acctMgrPass == null) {
        m_acctMgrPass = isSameAccount() ? m_ownerPass : promptForAMPassword();
      }
    } 
    catch (Exception io) {
      System.out.println(io); 
    }
  }

  /*
   * Do we have required password.
   */  
  private void validateInstall(boolean includeSysPass) {

    // need password
    if (m_owner == null
        || m_ownerPass == null 
        || m_acctMgr == null
        || m_acctMgrPass == null
        || m_oracleHome == null
        || m_jdbcUrl == null) {
      m_valArg = false;
    }
    else {
      m_valArg = true;
      
      // Only reached when the SYS password was neither given nor entered at a prompt.
      if (m_sysPass == null) {
        m_sysPass = m_ownerPass;
      }
    }

    if (m_valArg) {
      m_valArg = validateLogFile();
    }

    if (m_valArg) {
      m_valArg = validateOraHome();
    }
  }

  /**
   * Validate post create
   */
  private void validatePostCreate() {

    // need password
    if (m_owner == null
        || m_ownerPass == null 
        || m_sysPass == null 
        || m_service == null) {

      m_valArg = false;
    }
    else {
      m_valArg = true;      
      // This replaces any -jdbc_str value with a URL built from the service.
      setJdbcUrlFromService(m_service);
    }

    if (m_valArg) {
      // The connection is opened only as a test and is closed again at once; a non-null result
      // means the login worked.
      m_valArg = getSysConnection(true) != null;
    }
  }

  /**
   * Validate the enable action
   */
  private void validateEnable() {

    // need password
    if (m_owner == null
        || m_ownerPass == null 
        || m_sysPass == null 
        || m_service == null) {
      m_valArg = false;
    }
    else {
      m_valArg = true;      
      // The service is required and always rebuilds the JDBC URL, so -jdbc_str is overridden for
      // enable and disable.
      setJdbcUrlFromService(m_service);
    }

    if (m_valArg) {
      m_valArg = getSysConnection(true) != null;
    }

    if (m_valArg) {
      // Both the SYS login and the owner login must succeed; a SYS failure skips the owner
      // attempt.
      m_valArg = getOwnerConnection(true) != null;
    }
  }

  /**
   * Validate the disable action
   */  
  private void validateDisable() {
    // Disable has exactly the same requirements as enable.
    validateEnable();
  }

  /**
   * Connects as SYS with the SYSDBA role.
   */  
  public JdbcConnection getSysConnection(boolean close) {
    return getSysConnection(close, "sysdba");   
  }

  /**
   * Connects as SYS with the given internal logon role, falling back
   * to the bequeath URL.
   */
  public JdbcConnection getSysConnection(boolean close, String logon) {    
    JdbcConnection sysCon = null;

    try {
      Properties p = new Properties();
      p.put("user", "SYS");
      p.put("password", m_sysPass);
      p.put("internal_logon", logon);

      try {
        sysCon = new JdbcConnection(m_jdbcUrl, p);
      }

      catch (Exception e) {
        sysCon = new JdbcConnection(getBequethUrl(), p);
      }
    }

    catch (Exception e) {
      addError("ERROR_SYS_CONN", e);
      logErrorMessage("connect SYS", e);
      sysCon = null;
    }

    finally {
      if (sysCon != null && close) {
        sysCon.close();
      }
    }

    return sysCon;
  }

  /**
   * Each failure adds two entries: the translated label, then the exception text.
   */
  public void addError(String msgKey, Exception e) {
    m_errors.add(StringUtil.getLabel(msgKey));
    m_errors.add(e.toString());
  }

  /**
   * Logs in as DVSYS using the owner password, with the same URL-then-bequeath fallback and close
   * rule as getSysConnection.
   */
  public JdbcConnection getDVSysConnection(boolean close) {

    JdbcConnection sysCon = null;

    try {
      try {
        sysCon = new JdbcConnection(m_jdbcUrl, "DVSYS", m_ownerPass);
      }
      catch (Exception ee) {
        sysCon = new JdbcConnection(getBequethUrl(), "DVSYS", m_ownerPass);
      }      
    }
    catch (Exception e) {
      addError("ERROR_DVSYS_CONN", e);
      logErrorMessage("connect DVSYS",e);
      sysCon = null;
    }
    finally {
      if (sysCon != null && close) {
        sysCon.close();
      }
    }

    return sysCon;
  }
  
  /**
   * Create a database connection with the owner's account
   * @return A <code>JdbcConnection</code> representing the connection with the 
   * new owner. null if connection fails
   */
  public JdbcConnection getOwnerConnection(boolean close) {
    
    JdbcConnection cntion = null;

    try {
      try {
        cntion = new JdbcConnection(m_jdbcUrl, m_owner, m_ownerPass);
      }
      catch (Exception ee) {
        cntion = new JdbcConnection(getBequethUrl(), m_owner, m_ownerPass);
      }
    }
    catch (Exception e) {
      addError("ERROR_OWNER_CONN", e);
      logErrorMessage("connect DV_OWNER", e);
      cntion = null;
    }
    finally {
      if (cntion != null && close) {
        cntion.close();
      }
    }

    return cntion;
  }

  /**
   * Create a database connection with the account manager's account
   * @return A <code>JdbcConnection</code> representing the connection with the 
   * new account manager. null if connection fails
   */
  public JdbcConnection getAcctManagerConnection(boolean close) {
    
    JdbcConnection cntion = null;

    try {
      try {
        cntion = new JdbcConnection(m_jdbcUrl, m_acctMgr, m_acctMgrPass);
      }
      catch (Exception ee) {
        cntion = new JdbcConnection(getBequethUrl(), m_acctMgr, m_acctMgrPass);
      }
    }
    catch (Exception e) {
      addError("ERROR_ACCTMGR_CONN", e);
      logErrorMessage("connect DV_ACCTMGR", e);
      cntion = null;
    }
    finally {
      if (cntion != null && close) {
        cntion.close();
      }
    }

    return cntion;
  }

  /**
   * Logs a message together with the exception.
   */  
  public void logErrorMessage(String message, Exception e) {
    logMessage(message + ":" +  e.toString());
  }

  /*
   * This is the base log file writing utility.
   */  
  public void logMessage(String message) {

    PrintWriter  logWriter = null;
    FileWriter logFileOut = null;
    String logfile = null;

    String TIMESTAMP = "" 
         + StringUtil.getInstance().fromCurrentDateTimeSeconds() + "\t";

    String logMessage = TIMESTAMP + message;

    System.out.println(message);

    try {
      // m_logfile starts as LOG_FILE, so the ORACLE_HOME branch is taken only after
      // setLogfile(null).
      if (m_logfile != null) {
        logfile = m_logfile;
      }
      else if (m_oracleHome != null) {
        String logPath = m_oracleHome
             + File.separator
             + "assistants" 
             + File.separator 
             + "dvca"
             + File.separator 
             + "logs"
             + File.separator;

        File flogpath = new File(logPath);
        boolean mkok = true;
        
        if (!flogpath.exists()) {
          mkok = flogpath.mkdirs();
        }

        // If the logs directory cannot be created, the code falls through to ./dvca.log.
        if (mkok) {
          logfile = logPath + LOG_FILE;
        }
      }

      if (logfile == null) {
        logfile = "." + File.separator + LOG_FILE;
      }

      logFileOut = new FileWriter(logfile, true);
      logWriter = new PrintWriter(logFileOut, true);
      logWriter.println(logMessage);
    }

    catch (Exception e) {
      System.err.println(logMessage);
    }

    finally {
      try {
        if (logWriter != null) {
          logWriter.close();
        }
      } 
      catch (Exception ce) {
        ;
      }
    }
  }

  /**
   * Check if it is possible to write to the log file
   * @return true if possible; false otherwise
   */
  private boolean validateLogFile() {
    FileWriter fw = null;    
    try {
      // try to create a new file to see if is possible
      fw = new FileWriter(m_logfile);
      fw.write("");
      return true; 
    }
    catch (Exception e) {
      addError("ERROR_LOG_FILE", e);
      return false;
    }
    finally {
      try {
        if (fw != null) {
          fw.close();
        }
      }
      catch (Exception ex) {
        ;
      }

      fw = null;
    }
  }

  /**
   * Check if the oracle home directory is valid
   * @return true if it is; false otherwise
   */
  private boolean validateOraHome() {
    try {
      File ohf = new File(m_oracleHome);

      // The empty exception only routes a missing path or a plain file into the shared error
      // handling. A null home also ends there, because new File(null) throws.
      if (!ohf.exists() || !ohf.isDirectory()) {
        throw new Exception("");
      }      
      return true;
    }
    catch (Exception e) {
      addError("ERROR_DIR_ORACLE", e);
      return false;
    }
  }
  
  /**
   * Check if the data directory is valid
   * @return true if it is; false otherwise
   */
  private boolean validateDataDirectory() {

    try {
      File dataDir = new File(m_dataHome);

      if (!dataDir.exists() || !dataDir.isDirectory()) {
        throw new Exception("");
      }      
      return true;
    }
    catch (Exception e) {
      addError("ERROR_DIR_DATA", e);
      return false;
    }
  }

  /**
   * Gets ORACLE_HOME and ORACLE_SID if not already provided
   */
  private void setOracleProperties() {
    
    // make sure ORACLE_HOME is set
    if (m_oracleHome == null) {
      m_oracleHome = System.getProperty("ORACLE_HOME");
    }

    // make sure ORACLE_SID is set
    if (m_service == null) {
      m_service = System.getProperty("ORACLE_SID");
    }

    if (m_jdbcUrl == null && m_service != null) {
      setJdbcUrlFromService(m_service);
    }
  }  

  /**
   * Set the account parameters for the DV owner and account manager accounts
   */
  public void setAccountParameters() {
    // A missing account manager means the owner account is used for both, and the password prompt
    // for the manager is skipped later. The manager password is copied here from a password
    // already given for the owner, and by promptAllPasswords from one entered at the prompt.
    if (m_acctMgr == null) {
      m_acctMgr = m_owner;
      setSameAccount(true);
    }

    if (m_acctMgrPass == null) {
      m_acctMgrPass = m_ownerPass;
    }
  }

  /**
   * Trim name to maximum of 8 and add remaining service name
   * domains hostnames back again.
   */  
  private void cleanJdbcService() {

    if (m_service != null) {

      int dotIndex = m_service.indexOf("."); 

      String extra = "";
      String head  = m_service;

      if (dotIndex > 0) {
        extra = m_service.substring(dotIndex);
        head = m_service.substring(0, dotIndex);          
      }

      if (head.length() > 8) {
        m_service = head.substring(0, 8) + extra;
      }
    }
  }

  /*
   * Trims the service part of the JDBC URL to a maximum of 8 characters.
   */  
  private void cleanJdbcUrl() {

    if (m_jdbcUrl != null) {
      int atIndex = m_jdbcUrl.indexOf("@"); 

      if (atIndex > 0) {
        String service = m_jdbcUrl.substring(atIndex+1);
        int dotIndex = service.indexOf("."); 
        String extra = "";
        String head  = service;

        if (dotIndex > 0) {
          extra = service.substring(dotIndex);
          head = service.substring(0, dotIndex);          
        }

        if (head.length() > 8) {
          m_jdbcUrl = m_jdbcUrl.substring(0, atIndex + 1)
                          + head.substring(0, 8) 
                          + extra;
        }
      }
    }
  }

  /*
   * Direct command line parsing
   */
  public void processArguments(String[] args) throws Exception {
    
    // This is a case-insensitive check that os.name contains "WINDOW".
    m_isWin =  System.getProperty("os.name")
                    .toUpperCase().indexOf("WINDOW") >= 0;
      
    // Only the first character is removed before matching, so "--action" is rejected as unknown.
    // Arguments that do not start with "-" and are not consumed as a value are ignored.
    for ( int i = 0; i < args.length; i++ ) {

      String arg = args[i];
      if (arg.startsWith("-")) {         
        if (arg.substring(1).equals("template")) {
          arg = args[++i];
          m_template = arg;
        }
        else if (arg.substring(1).equals("action")) {
          arg = args[++i];
          m_action = arg;
        }
        else if (arg.substring(1).equals("oh")) {
          arg = args[++i];
          m_oracleHome = arg;
        }
        else if (arg.substring(1).equals("service")) {
          arg = args[++i];
          m_service = arg;
        }
        else if (arg.substring(1).equals("sys_passwd")) {
          arg = args[++i];
          m_sysPass = arg;
        }
        else if (arg.substring(1).equals("s_path")) {
          arg = args[++i];
          m_dataHome = arg;
        }
        else if (arg.substring(1).equals("owner_account")) {
          arg = args[++i];
          m_owner = arg;
        }
        else if (arg.substring(1).equals("owner_passwd")) {
          arg = args[++i];
          m_ownerPass = arg;
        }
        else if (arg.substring(1).equals("acctmgr_account")) {
          arg = args[++i];
          m_acctMgr = arg;
        }
        else if (arg.substring(1).equals("acctmgr_passwd")) {
          arg = args[++i];
          m_acctMgrPass = arg;
        }
        else if (arg.substring(1).equals("jdbc_str")) {
          arg = args[++i];
          m_jdbcUrl = arg;
        }
        else if (arg.substring(1).equals("logfile")) {
          arg = args[++i];
          m_logfile = arg;
        }
        else if (arg.substring(1).equals("ospath")) {
          m_osPath = args[++i];
          System.out.println("PATH=" + m_osPath);
        }
        else if (arg.substring(1).equals("languages")) {
          arg = args[++i];
          m_langs = arg;
        }
        else if (arg.substring(1).equals("pubprivs")) {
          m_pubprivs = true;
        }
        else if (arg.substring(1).equals("nodecrypt")) {
          m_decrypt = false; 
        }
        else if (arg.substring(1).equals("debug")) {
          m_debug = true;
        }
        else if (arg.substring(1).equals("silent")) {
          m_silent = true;
        }
        else if (arg.substring(1).equals("lockout")) {
          m_sysdbalock = true;
        }
        else if (arg.substring(1).equals("rac")) {
          m_isRac = true;
          
          // The local host's short name is used only when -racnode has not already set the node. A
          // -racnode given later still overrides it.
          if (m_racNode == null) {
            InetAddress addr = InetAddress.getLocalHost();
            if (addr != null) {
              String host = addr.getHostName();
              if (host != null) {
                int index = host.indexOf(".");
                
                if (index > 0) {
                  m_racNode = host.substring(0, index);
                }
                else {
                  m_racNode = host;
                }
              }
            }
          }
        }
        else if (arg.substring(1).equals("racnode")) {
          m_isRac = true;
          arg = args[++i];
          m_racNode = arg;

          if (m_racNode != null) {
            int index = m_racNode.indexOf(".");
            
            if (index > 0) {
              // Keeps only the part before the first dot, for example "node1.dom" gives "node1".
              m_racNode = m_racNode.substring(0, index);
            }
          }
        }
        else if (arg.substring(1).equals("h")) {
          printUsage();
          System.exit(1);
        }
        else if (arg.substring(1).equals("help")) {
          printUsage();
          System.exit(1);
        }
        else {
          // An unknown option records an error, prints the usage and ends the process with status
          // 1 without printing the recorded errors.
          String pname = "?";
          
          if (arg != null) {
            pname = arg.substring(1);
          }
          
          m_errors.add(StringUtil.getLabel("ERROR_PARAMETER"));
          m_errors.add(pname);
          printUsage();
          System.exit(1);
        }
      }
    }

    /*
     * Decode passwords.
     */    
    if (m_decrypt) {

      if (m_sysPass != null) {
        m_sysPass = StringUtil.decode(m_sysPass);
      }
      
      if (m_ownerPass != null) {
        m_ownerPass = StringUtil.decode(m_ownerPass);
      }
      
      if (m_acctMgrPass != null) {
        m_acctMgrPass = StringUtil.decode(m_acctMgrPass);
      }
    }
  }

  /*
   * Print program usage.
   */  
  public void printUsage() {
    
    System.out.println(StringUtil.getLabel("USAGE_INSTRUCTIONS"));
    
    System.out.println("1. dvca -action option"
                          + " -oh <oracle_home>"
                          + " -owner_account <DV owner account name>"
                          + " -owner_passwd <DV owner account password>"
                          + " -jdbc_str <jdbc connection string>"
                          + " -sys_passwd <SYS password>"
                          + " [-acctmgr_account <DV account manager account name>]"
                          + " [-acctmgr_passwd <DV account manager password>]"                          
                          + " [-silent]"
                          + " [-logfile ./" + LOG_FILE + "]"
                          + " [-nodecrypt]"   
                          + " [-lockout]"
                          + " [-racnode node]"                          
                          + " [-languages {[\"en\"],[\"de\"],[\"es\"],[\"fr\"],"
                          +            "[\"it\"],[\"ja\"],[\"ko\"],[\"pt_BR\"],"
                          +            "[\"zh_CN\"],[\"zh_TW\"]}]"
                                        );
    
    System.out.println("2. dvca -action optionrac"
                          + " -oh <oracle_home>"
                          + " -jdbc_str <jdbc connection string>"
                          + " -sys_passwd <SYS password>"
                          + " [-silent]"
                          + " [-logfile ./" + LOG_FILE + "]"
                          + " [-nodecrypt]"
                          + " [-lockout]"
                                        );
    
    System.out.println("3. dvca -action enable"
                          + " -service <service>"
                          + " -sys_passwd <SYS password>"
                          + " -owner_account <DV owner account name>"
                          + " -owner_passwd <DV owner account password>"
                          + " [-silent]"
                          + " [-logfile ./" + LOG_FILE + "]"
                          + " [-nodecrypt]"
                          + " [-racnode node] "                          
                                        );

    System.out.println("4. dvca -action disable"
                        + " -service <service>"
                        + " -sys_passwd <SYS password>"
                        + " -owner_account <DV owner account name>"
                        + " -owner_passwd <DV owner account password>"
                        + " [-logfile ./" + LOG_FILE + "]"
                        + " [-nodecrypt]"
                        + " [-racnode node] "  
                                      );

    System.out.println("5. dvca -action deinstall"
                        + " -oh <oracle_home>"
                        + " -jdbc_str <jdbc connection string>"
                        + " | -service <service>"
                        + " -sys_passwd <SYS password>"
                        + " [-silent]"
                        + " [-logfile ./" + LOG_FILE + "]"
                        + " [-nodecrypt]"
                        + " [-racnode node] "  
                                    );
    
                                      
    System.out.println("6. dvca -help"
                                        );
  }

  /**
   * Prints the list of command errors that occurred
   */
  public void printErrors() {
    if(m_errors != null && m_errors.size() > 0) {
      Iterator<String> it = m_errors.iterator();
      while (it.hasNext()) {
        System.err.println(it.next());
      } 
    }
  }

  public String getOSPath() {
    return m_osPath;
  }

  public boolean isWindows() {
    return m_isWin;
  }

  public boolean isRacEnvironment() {
    return m_isRac;
  }

  public String getRacNode() {
    return m_racNode;      
  }

  public void setAction(String action) {
    m_action = action;
  }

  public String getAction() {
    return m_action;
  }

  public void setTemplate(String template) {
    m_template = template;
  }

  public boolean getUseSysDBALock() {
    return m_sysdbalock;
  }

  public String getTemplate() {
    return m_template;
  }

  public void setOwner(String owner) {
    m_owner = owner;
  }

  public String getOwner() {
    return m_owner;
  }

  /**
   * Both name and password must be provided.
   */
  public boolean isOwnerSpecified() {
    return m_owner != null && m_ownerPass != null;
  }

  /**
   * Both name and password must be provided.
   */  
  public boolean isAcctMgrSpecified() {
    return m_acctMgr != null && m_acctMgrPass != null;
  }

  public void setOwnerPass(String ownerPass) {
    m_ownerPass = ownerPass;
  }

  public String getOwnerPass() {
    return m_ownerPass;
  }

  public void setAcctMgr(String acctMgr) {
    m_acctMgr = acctMgr;
  }

  public String getAcctMgr() {
    return m_acctMgr;
  }

  public void setAcctMgrPass(String acctMgrPass) {
    m_acctMgrPass = acctMgrPass;
  }

  public String getAcctMgrPass() {
    return m_acctMgrPass;
  }

  public void setOracleHome(String oracleHome) {
    m_oracleHome = oracleHome;
  }

  public String getOracleHome() {
    return m_oracleHome;
  }

  public void setDataHome(String dataHome) {
    m_dataHome = dataHome;
  }

  public String getDataHome() {
    return m_dataHome;
  }

  public void setJdbcUrl(String jdbcUrl) {
    m_jdbcUrl = jdbcUrl;
  }

  public String getJdbcUrl() {
    return m_jdbcUrl;
  }

  public void setLogfile(String logfile) {
    m_logfile = logfile;
  }

  public String getLogfile() {
    return m_logfile;
  }
  
  public String getLanguages() {
    return m_langs;
  }

  public ArrayList getErrors() {
    return m_errors;
  }  
  
  /**
   * Each entry is followed by ". ", so a label and its exception text read as two sentences.
   */
  public String getErrorsAsString() {
    StringBuffer buf = new StringBuffer();
    ArrayList list = getErrors();
    Iterator it = list.iterator();
    
    while (it.hasNext()) {
      buf.append((String)it.next());
      buf.append(". ");
    }
    
    return buf.toString();
  }
  
  public void setValArg(boolean valArg) {
    this.m_valArg = valArg;
  }
  
  public boolean isValArg() {
    return m_valArg;
  }

  public void setSameAccount(boolean sameAccount) {
    this.m_sameAccount = sameAccount;
  }

  public boolean isSameAccount() {
    return m_sameAccount;
  }
  
  public boolean hardenPrivileges() {
    return m_pubprivs;
  }

  public boolean isDebug() {
    return m_debug;
  }
  
  public void setSysPass(String sysPass) {
    m_sysPass = sysPass;
  }
  
  public String getSysPass() {
    return m_sysPass;
  }
  
  public void setJdbcUrlFromService(String service) {

    if (service == null) {
      return;
    }

    if (service.indexOf("jdbc:") >= 0) {
      setJdbcUrl(service);
    }
    else {
      setJdbcUrl("jdbc:oracle:oci:@" + service);
    }    
  }
  
  public String getService() {
    return m_service;
  }

  /**
   * The URL is computed once and cached, so later changes to the home or the service do not affect
   * it.
   */
  public String getBequethUrl() throws Exception {
    if (m_bequethUrl == null) {
      m_bequethUrl = 
        JdbcConnection.getBequethUrl(getOracleHome(),
                                     getResolvedService());
    }

    return m_bequethUrl;
  }
  /**
   * Get the remote service.
   */
  public String getResolvedService() throws Exception {
    if (getService() == null) {
      if (getJdbcUrl() == null) {
        throw new Exception(StringUtil.getLabel("ERROR_DVA_SERVICE"));
      }

      int index = getJdbcUrl().indexOf("@");
      if (index < 0) {
        throw new Exception(StringUtil.getLabel("ERROR_DVA_JDBC"));
      }

      // "jdbc:oracle:thin:@dbhost:1521:orcl" gives the SID "orcl"
      return getJdbcUrl().substring(Math.max(index, getJdbcUrl().lastIndexOf(":")) + 1);
    }
    
    return getService();
  }
}
