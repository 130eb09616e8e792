/*
 * Provides a base for tasks that run against an Oracle home. execute logs a start message, runs
 * the subclass's executeTask and logs any failure, rethrowing it unless told to continue.
 * runCommand launches an external process, drains its stdout and stderr on two capture threads
 * into per-instance buffers, and waits for it to exit; the exit code and text stay in fields that
 * the getters read until the next run replaces them. Higher-level helpers build platform-specific
 * command lines, and temporary scripts under the home's bin directory, to start or stop dbconsole,
 * isqlplus, the database instance and the listener. All of them take the home, service, passwords
 * and platform from the session's arguments.
 */
package oracle.security.datval.dvca.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.util.StringUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Subclasses supply executeTask; every helper reads getSession().getArgs(), so a session must be
 * set through the constructor or setSession before any helper is called.
 */
public abstract class BaseTask 
{
  /**
   * Null until the one-argument constructor or setSession assigns it.
   */
  private DvcaSession m_session;
  /**
   * Exit code of the most recent runCommand; it is set to -9999 at the start of each run and
   * replaced when waitFor returns.
   */
  private int m_commandResult = 0;
  /**
   * A fresh buffer is created by each runCommand, so text from earlier commands is lost; after a
   * failed command it is rebuilt to start with the command and its exit code.
   */
  private StringBuffer m_commandOutput;
  private StringBuffer m_commandError;

  public BaseTask() 
  {
  }
 
  public BaseTask(DvcaSession session) 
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

  /**
   * Called only from execute, which logs anything thrown here.
   */
  protected abstract void executeTask() throws Exception;

  /**
   * dbConsoleHome only appears in the log messages; with continueOnError true, an exception is
   * logged and then swallowed, so the caller goes on to the next task.
   */
  public void execute(String dbConsoleHome,boolean continueOnError) throws Exception
  {
    try
    {
      getSession().out(StringUtil.getLabel("TASK_START") + " " + dbConsoleHome);
  
      executeTask();
    }
    catch(Exception e)
    {
      getSession().err(StringUtil.getLabel("ERROR_TASK_GENERAL") + " " + dbConsoleHome,e);
      if(continueOnError == false) throw e;
    }
  }

  /**
   * Parses the file through a file URL, with validation off and parser errors written to
   * System.err; a failure is logged and then rethrown, so the caller never gets a partial
   * document.
   */
  protected XMLDocument getDocument(String file) throws Exception
  {
    try
    {
      DOMParser dom = new DOMParser();
      URL url  = new File(file).toURL();
      dom.setErrorStream(System.err);
      // non-validating mode
      dom.setValidationMode(0);
      dom.parse(url);
      return(dom.getDocument());
    }
    catch(Exception e)
    {
      //-- dont continue
      getSession().err("getDocument() error " + file,e);
      throw e;
    }
  }
  
  /**
   * Joins the lines with the platform line separator and adds none after the last, so lines "a"
   * and "b" become "a", separator, "b". Read and close failures are appended to the output as text
   * rather than thrown, and a read failure returns false.
   */
  private boolean loadResultFromStream(InputStream stream) throws Exception {
    int nLineCnt = 0;
    BufferedReader cmdReader = null;
    try {
      cmdReader = new BufferedReader(new InputStreamReader(stream));
      String line;
      while((line = cmdReader.readLine()) != null){
	if (nLineCnt > 0){
	    m_commandOutput.append(System.getProperty("line.separator"));
	}
	m_commandOutput.append(line);
	nLineCnt++;
      }
      return true;
    }
    catch(Exception e){
      m_commandOutput.append("BaseTask.loadResultFromStream(error):" + e.toString());
      return false;
    }
    finally{
      try {
	if (cmdReader != null){
	  cmdReader.close();
	}
      } 
      catch(Exception e){
	m_commandOutput.append("BaseTask.loadResultFromStream.finally(error):" + e.toString());
      }
    }
  }
  
  /**
   * Yields exactly two entries, such as ORACLE_HOME=/u01/db and ORACLE_SID=orcl. When passed to
   * exec, this array replaces the child's whole environment, so variables such as PATH are not
   * inherited.
   */
  protected String[] getDefaultEnvironment() throws Exception
  {
    String[] ret = new String[2];

      StringBuffer sb = new StringBuffer();
      sb.append("ORACLE_HOME=");
      sb.append(getSession().getArgs().getOracleHome());
    ret[0] = sb.toString();  
          sb = new StringBuffer();
      sb.append("ORACLE_SID=");
      sb.append(getSession().getArgs().getResolvedService());
    ret[1] = sb.toString();  

    return(ret);
  }
   
  public int runCommand(String command) throws Exception
  {
    // Runs with the inherited environment and without saving output.
    return(runCommand(command,null));
  }

  public int runCommand(String command,String[] env) throws Exception
  {
    return(runCommand(command,env,false));
  }

  public int runCommand(String command,String[] env,boolean saveOutput) 
  throws Exception
  {
    m_commandResult = -9999;
    m_commandOutput = new StringBuffer();
    m_commandError  = new StringBuffer();
    // Commands containing "getemhome" get their stderr appended to the output when they succeed.
    boolean logCmdError = (command.indexOf("getemhome") >= 0);
    Process proc = null;
    StreamCaptureThread sct_stderr = null;
    StreamCaptureThread sct_stdout = null;

    // On Windows the string goes through cmd.exe /C, so built-ins such as copy and del work.
    // Elsewhere exec(String) splits on whitespace without a shell, so quotes, pipes and redirects
    // are not interpreted; that is why pipes and redirections are written into scripts.
    if(getSession().getArgs().isWindows() == true)
    {
      String[] cmdWIN;
      cmdWIN = new String[3];
      cmdWIN[0] = "cmd.exe";
      cmdWIN[1] = "/C";
      cmdWIN[2] = command;
      if(env == null)
        proc = Runtime.getRuntime().exec(cmdWIN);
      else 
        proc = Runtime.getRuntime().exec(cmdWIN,env);
    }
    else 
    {
      if(env == null)
        proc = Runtime.getRuntime().exec(command);
      else 
        proc = Runtime.getRuntime().exec(command,env);
    }
    //-- both streams are read while the command runs, so a full pipe cannot block it
    sct_stderr = new StreamCaptureThread(proc.getErrorStream(),m_commandError);
    sct_stdout = new StreamCaptureThread(proc.getInputStream(),m_commandOutput);
    sct_stderr.start();
    sct_stdout.start();
  
    // Joining both threads after waitFor ensures the buffers hold the complete streams before they
    // are read below.
    m_commandResult = proc.waitFor();
    sct_stderr.join();
    sct_stdout.join();

    // On success the output buffer already holds stdout as filled by its capture thread.
    if(m_commandResult == 0)
    {
      if(saveOutput == true || getSession().getArgs().isDebug() == true) {
	if(sct_stdout == null)
	  loadResultFromStream(proc.getInputStream());
      }
      //-- for getemhome commands, stderr is added to the output as well
      if(logCmdError == true)
      {
	if(sct_stderr == null)
	  loadResultFromStream(proc.getErrorStream());
	else
	{
	  m_commandOutput.append(m_commandError.toString());
	}
      }
    }
    else
    {
      // On failure stdout is dropped and the output becomes command, exit code and stderr; for
      // example, "lsnrctl stop" exiting with 1 and writing "TNS-12541" gives "lsnrctl
      // stop,1,TNS-12541".
      m_commandOutput = new StringBuffer(command);
      m_commandOutput.append(",");
      m_commandOutput.append(m_commandResult);
      m_commandOutput.append(",");

      if(sct_stderr == null)
      {
	loadResultFromStream(proc.getErrorStream());
      }
      else
      {	  
	m_commandOutput.append(m_commandError.toString());
      }
    }
    
    // In debug mode the command, output and error are printed between dashed lines; printing
    // failures are ignored.
    if(getSession().getArgs().isDebug() == true)
    {
      try
      {
	System.out.println("-------------------------------");
	System.out.println(command);
	System.out.println(getCommandOutput());
	System.out.println(getCommandError());
  	System.out.println("-------------------------------");
      }
      catch(Exception e)
      {
      }  
    }
    return(m_commandResult);  
  }

  /**
   * Runs a program of the Oracle home, with the default environment off Windows; a non-zero exit
   * throws with the command output.
   */
  protected void runOracleCommand(String command) throws Exception
  {
    int result = 0;
    if(getSession().getArgs().isWindows() == true)
      result = runCommand(command);
    else
      result = runCommand(command,getDefaultEnvironment());
    // The exception message is the failure text built by runCommand: command, exit code and
    // stderr.
    if(result != 0)
      throw new Exception(getCommandOutput());
  }

  protected int getCommandResult()
  {
    return(m_commandResult);	  
  }

  /**
   * True for any non-zero code, including -9999 when runCommand threw before waitFor returned.
   */
  protected boolean isCommandError()
  {
    return(m_commandResult != 0);	  
  }

  /**
   * Returns an empty string before the first command has run.
   */
  protected String getCommandOutput()
  {
    if(m_commandOutput != null)
      return(m_commandOutput.toString());
    else 
      return("");
  }

  protected String getCommandError()
  {
    if(m_commandError != null)
      return(m_commandError.toString());
    else 
      return("");
  }

  /**
   * The two paths are joined to copy or cp with single spaces, so on non-Windows platforms neither
   * may contain spaces. The exit code is ignored, and exceptions are logged, not thrown.
   */
  protected void copyFile(String file,String destination) throws Exception
  {
    try
    {
      runCommand(getCopyCommand() + file + " " + destination);
    }
    catch(Exception e)
    {
      getSession().err("copy error '" + file + "' to '" + destination + "'",e);
    }
  }

  protected boolean fileExists(String file) throws Exception
  {
    return(new File(file).exists());
  }

  /**
   * Runs, for example, /u01/db/bin/emctl start dbconsole, or emctl.bat on Windows. The exit code
   * is ignored and exceptions are only logged.
   */
  protected void startOC4J(String label) throws Exception
  {
    try 
    { 
      getSession().out(label + " start OC4J");  
      String cmdOC4J = getSession().getArgs().getOracleHome() + File.separator + "bin" + 
                       File.separator + "emctl" + getOraScriptExtension() + " start dbconsole";
      if(getSession().getArgs().isWindows() == true)
        runCommand(cmdOC4J);
      else 
        runCommand(cmdOC4J,getDefaultEnvironment());
    } 
    catch (Exception e) 
    { 
      getSession().err("error start OC4J", e); 
    }
  }
  
  protected void stopOC4J(String label) throws Exception
  {
    try 
    { 
      getSession().out(label + " stop OC4J");  
      String cmdOC4J = getSession().getArgs().getOracleHome() + File.separator + "bin" + 
                       File.separator + "emctl" + getOraScriptExtension() + " stop dbconsole";
      int result = 0;            
      if(getSession().getArgs().isWindows() == true)
        result = runCommand(cmdOC4J);
      else 
        result = runCommand(cmdOC4J,getDefaultEnvironment());
      // A failed stop is reported through the normal output channel, not as an error.
      if(result != 0)
      {
        getSession().out(label + " stop OC4J result=" + getCommandOutput());
      }    
    } 
    catch (Exception e) 
    { 
      getSession().err("error stop OC4J", e); 
    }
  }

  protected void stopISQLPlus(String label) throws Exception
  {
    try 
    { 
      getSession().out(label + " stop isqlplus");  
      String cmdISQL = getSession().getArgs().getOracleHome() + File.separator + "bin" + 
                       File.separator + "isqlplusctl" + getOraScriptExtension() + " stop";
      // Unlike the OC4J helpers, this passes the two-entry environment on Windows too.
      runCommand(cmdISQL,getDefaultEnvironment());            
    } 
    catch (Exception e) 
    { 
      //-- errors are ignored
    }
  }

  /**
   * Writes the header of a generated script. On Windows it writes SET lines, and PATH ends with
   * %PATH% when no OS path is given; otherwise it writes a ksh shebang followed by plain
   * assignments.
   */
  protected void addScriptEnvironment(PrintWriter out) throws Exception
  {
    if(getSession().getArgs().isWindows() == true)
    {
      out.println("SET ORACLE_HOME=" + getSession().getArgs().getOracleHome());
      out.println("SET ORACLE_SID=" + getSession().getArgs().getResolvedService());
      if (getSession().getArgs().getOSPath() == null)
      {
        out.println("SET PATH=" + getSession().getArgs().getOracleHome() + File.separator + "bin;%PATH%");
      }
      else
      {
        out.println("SET PATH=" + getSession().getArgs().getOracleHome() + File.separator + "bin;" + getSession().getArgs().getOSPath());
      }
    }
    else 
    {
      out.println("#!/bin/ksh");
      out.println("ORACLE_HOME=" + getSession().getArgs().getOracleHome());
      out.println("ORACLE_SID=" + getSession().getArgs().getResolvedService());
      out.println("PATH=$ORACLE_HOME/bin:$PATH");
      out.println("LD_LIBRARY_PATH=$ORACLE_HOME/lib:$LD_LIBRARY_PATH");
    }
  }

  protected String getExeExtension()
  {
    return( (getSession().getArgs().isWindows() == true) ? ".exe" : "");  
  }

  protected String getOraScriptExtension()
  {
    return( (getSession().getArgs().isWindows() == true) ? ".bat" : "");  
  }

  protected String getDVScriptExtension()
  {
    return( (getSession().getArgs().isWindows() == true) ? ".bat" : ".sh");  
  }

  /**
   * The trailing space lets callers append a path directly, as in getDeleteCommand() + file.
   */
  protected String getDeleteCommand()
  {
    return( (getSession().getArgs().isWindows() == true) ? "del " : "rm ");  
  }

  protected String getCopyCommand()
  {
    return( (getSession().getArgs().isWindows() == true) ? "copy " : "cp ");  
  }

  /**
   * Writes a SQL file (startup, or shutdown immediate, then exit), builds a command line, and
   * wraps it in a script that starts with the environment lines. It runs the script, reports its
   * output and log when it fails, then deletes the SQL file, the script and the log. Failures are
   * logged, never rethrown.
   */
  protected void controlInstance(String label, boolean start) throws Exception
  {
    String control   = (start == true) ? "start" : "stop";
    PrintWriter sql_out = null;
    PrintWriter cmd_out = null;
  
    String fileSQL = null;
    String fileCMD = null;
    String delCMD = getDeleteCommand();
    
    try 
    { 
      getSession().out(label + " " + control + " RDBMS");  

      fileSQL = getSession().getArgs().getOracleHome() + File.separator + "bin" + 
                File.separator + "dvca_" + control + "_rdbms.sql"; 
      sql_out = new PrintWriter(new FileWriter(fileSQL ));
      if(start == true) 
        sql_out.println("startup");                
      else 
        sql_out.println("shutdown immediate");                
      sql_out.println("exit");        
      sql_out.close();
      sql_out = null;

      StringBuffer cmdInstance = new StringBuffer(getSession().getArgs().getOracleHome());
      cmdInstance.append(File.separator);
      cmdInstance.append("bin");
      cmdInstance.append(File.separator);
      if(getSession().getArgs().isRacEnvironment() == true)
      {
        cmdInstance.append("srvctl");
        cmdInstance.append(getOraScriptExtension());
        cmdInstance.append(" ");
        if(start == true) 
          cmdInstance.append("start");                
        else 
          cmdInstance.append("stop");                

        cmdInstance.append(" instance -d ");
        String instName = getSession().getArgs().getResolvedService();
        // The database name is the instance name minus its last character, so service "orcl1"
        // gives "-d orcl -i orcl1"; an empty name makes substring throw, which the catch below
        // logs.
        cmdInstance.append(instName.substring(0,instName.length() -1)); 
    
        cmdInstance.append(" -i ");
        cmdInstance.append(instName);
        
        cmdInstance.append(" -c \"");  
        cmdInstance.append("SYS/");
        cmdInstance.append(getSession().getArgs().getSysPass());
        cmdInstance.append(" AS SYSDBA");
        cmdInstance.append("\"");
      }
      else 
      {
        // Without RAC this becomes, for example, sqlplus -L SYS AS SYSOPER
        // @/u01/db/bin/dvca_start_rdbms.sql, with -L limiting login to a single attempt.
        cmdInstance.append("sqlplus");
        cmdInstance.append(getExeExtension());
        if(getSession().getArgs().isWindows() == true)
        {
          cmdInstance.append(" -L SYS/");
          cmdInstance.append(getSession().getArgs().getSysPass());
        }
        else
        {
          //-- sqlplus asks for the password and reads it on its standard input, piped from the
          //-- script's environment, so it is neither in the script nor on a command line
          cmdInstance.insert(0,"print -r -- \"$DVCA_SYS_PASSWD\" | ");
          cmdInstance.append(" -L SYS");
        }
        cmdInstance.append(" AS SYSOPER");
        cmdInstance.append(" @");
        cmdInstance.append(fileSQL);
      }
      
      fileCMD = getSession().getArgs().getOracleHome() + File.separator + "bin" + 
                File.separator + "dvca_" + control + "_rdbms" + getDVScriptExtension(); 
      // Only non-Windows scripts send their output to the script path plus ".log", the file read
      // back below when the run fails.
      if(getSession().getArgs().isWindows() == false)
      {
        cmdInstance.append(" > ");
        cmdInstance.append(fileCMD);
        cmdInstance.append(".log");
      }
      
      cmd_out = new PrintWriter(new FileWriter(fileCMD));
      addScriptEnvironment(cmd_out);
      cmd_out.println(cmdInstance.toString());
      cmd_out.println("");
      cmd_out.println("exit");        
      cmd_out.close();
      cmd_out = null;

      int result = 0;            
      if(getSession().getArgs().isWindows() == true)
        result = runCommand(fileCMD);
      else 
      {
        // The script must be executable before it is run; the exit code of chmod is not checked.
        runCommand("chmod 750 " + fileCMD);
        String[] env = getDefaultEnvironment();
        // The third entry supplies DVCA_SYS_PASSWD, which the print at the start of the script
        // line reads.
        result = runCommand(fileCMD,new String[] {env[0],env[1],
          "DVCA_SYS_PASSWD=" + getSession().getArgs().getSysPass()});
      }
      if(result != 0)
      {
        getSession().out(label + " " + control + " RDBMS result=" + getCommandOutput());
        String log = StringUtil.getInstance().getFileAsString(fileCMD + ".log",true);
        if(log != null)
          getSession().err(label + " " + control + " RDBMS log=" + log);
      }  
      // Cleanup runs whether or not the command succeeded.
      runCommand(delCMD + fileSQL);                     
      runCommand(delCMD + fileCMD);                     
      runCommand(delCMD + fileCMD + ".log");                     
    } 
    catch (Exception e) 
    { 
      getSession().err(control + " RDBMS error", e); 
    }
    finally
    {
      // Writers are set to null after a normal close, so only one left open by an exception is
      // closed here.
      try { if(sql_out != null) sql_out.close(); }
      catch(Exception e2) {}
      try { if(cmd_out != null) cmd_out.close(); }
      catch(Exception e2) {}
    }
  }

  /**
   * Uses the same script pattern as controlInstance without a SQL file, for example srvctl stop
   * listener -n node1 under RAC, or lsnrctl stop otherwise.
   */
  protected void controlListener(String label, boolean start) throws Exception
  {
    String control   = (start == true) ? "start" : "stop";
    PrintWriter cmd_out = null;
  
    String fileCMD = null;
    
    String delCMD = getDeleteCommand();
    
    try 
    { 
      getSession().out(label + " " + control + " listener");  

      StringBuffer cmdListener = new StringBuffer(getSession().getArgs().getOracleHome());
      cmdListener.append(File.separator);
      cmdListener.append("bin");
      cmdListener.append(File.separator);
      
      if(getSession().getArgs().isRacEnvironment() == true)
      {
        cmdListener.append("srvctl");
        cmdListener.append(getOraScriptExtension());
        cmdListener.append(" ");
        if(start == true) 
          cmdListener.append("start");                
        else 
          cmdListener.append("stop");                

        cmdListener.append(" listener -n ");
        cmdListener.append(getSession().getArgs().getRacNode());
      }
      else 
      {
        cmdListener.append("lsnrctl");
        cmdListener.append(getExeExtension());
        cmdListener.append(" ");
        if(start == true) 
          cmdListener.append("start");                
        else 
          cmdListener.append("stop");                
      }
      
      fileCMD = getSession().getArgs().getOracleHome() + File.separator + "bin" + 
                File.separator + "dvca_" + control + "_listener" + getDVScriptExtension(); 
      if(getSession().getArgs().isWindows() == false)
      {
        cmdListener.append(" > ");
        cmdListener.append(fileCMD);
        cmdListener.append(".log");
      }
      cmd_out = new PrintWriter(new FileWriter(fileCMD));
      addScriptEnvironment(cmd_out);
      cmd_out.println(cmdListener.toString());
      cmd_out.println("");
      cmd_out.println("exit");        
      cmd_out.close();
      cmd_out = null;
      
      int result = 0;            
      if(getSession().getArgs().isWindows() == true)
        result = runCommand(fileCMD);
      else 
      {
        runCommand("chmod 750 " + fileCMD);
        // The listener needs no password, so the two-entry environment is enough.
        result = runCommand(fileCMD,getDefaultEnvironment());
      }      
      if(result != 0)
      {
        getSession().out(label + " " + control + " listener result=" + getCommandOutput());
        String log = StringUtil.getInstance().getFileAsString(fileCMD + ".log",true);
        if(log != null)
          getSession().err(label + " " + control + " listener log=" + log);
      }  
      runCommand(delCMD + fileCMD);                     
      runCommand(delCMD + fileCMD + ".log");                     
    } 
    catch (Exception e) 
    { 
      getSession().err("error " + control + "listener" , e); 
    }
    finally
    {
      try { if(cmd_out != null) cmd_out.close(); }
      catch(Exception e2) {}
    }
  }
}
