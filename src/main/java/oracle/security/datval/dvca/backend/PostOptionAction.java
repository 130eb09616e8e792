/*
 * Runs the post-install steps for a database install. It may first run a SYSDBA lockout task under
 * the LOCKOUT_OFF key, start the Windows service and restart services. For the option action it
 * then runs the OLS scripts, catmac.sql, a PostInstallAction and a recompile pass. Last, it sets
 * init parameters through one shared SYS connection, restarts services and re-applies the lockout.
 * Temporary SQL scripts are written under the Oracle home's bin directory, run as SYS through
 * SQLPlusTask, then deleted with a shell command; failures are logged and rethrown.
 */
package oracle.security.datval.dvca.backend;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import oracle.security.datval.dvca.CommandArguments;
import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;

public class PostOptionAction extends BaseAction
{
  public PostOptionAction()
  {
  }
  
  public PostOptionAction(DvcaSession session)
  {
    super(session);
  }

  /**
   * Writes two lines to <home>/bin/catmacutlrp.sql: a call to utlrp.sql with argument 1, then
   * exit. It runs that file as SYS, then deletes it with del on Windows or rm elsewhere. The
   * delete runs only if execution returns normally.
   */
  public void runRecomp() throws Exception
  {
    // Run utlrp.sql through a temporary script.
    String delCmd = getSession().getArgs().isWindows() ? "del " : "rm ";
    
    PrintWriter recompile = null;    
    try
    {
    	StringBuffer sqlName = new StringBuffer();
    	
    	sqlName.append(getSession().getArgs().getOracleHome());
    	sqlName.append(File.separator);
    	sqlName.append("bin");
    	sqlName.append(File.separator);
    	sqlName.append("catmacutlrp.sql");
      
      recompile = new PrintWriter(new FileWriter(sqlName.toString()));
      
      recompile.println(getRdbmsAdminScript("utlrp.sql 1"));
      recompile.println("exit");
      
      // Closing before SQL*Plus runs makes sure the file is fully written; nulling it keeps the
      // finally block from closing it again.
      recompile.close();
      recompile = null;
     
      
      SQLPlusTask t = new SQLPlusTask(getSession(), "SYS", getSession().getArgs().getSysPass(), "@" +  sqlName.toString());
            
      t.execute("SQLPLUS_UTLRP", false);
      
      t.runCommand(delCmd +  sqlName.toString());
    
    }
    catch (Exception ex)
    {
      // The error is logged under the step key and rethrown, so execute's catch also records it
      // and restores the lockout.
      getSession().err("SQLPLUS_UTLRP", ex);
      throw ex;
    }
    finally
    {
      try
      {
        if (recompile != null)
          recompile.close();
      }
      catch (Exception ex) { }
    }
  }

  /**
   * Unlike the other script steps, this one writes no temporary file: catmac.sql runs directly
   * with the arguments SYSTEM, TEMP and the SYS password.
   */
  public void runCatMac() throws Exception
  {
  
    try
    {
      StringBuffer command = new StringBuffer("@");
      command.append(getSession().getArgs().getOracleHome());
      command.append(File.separator);
      command.append("rdbms"); 
      command.append(File.separator);
      command.append("admin");
      command.append(File.separator);
      command.append("catmac.sql SYSTEM TEMP ");
      command.append(getSession().getArgs().getSysPass());
             
      new SQLPlusTask(getSession(), "SYS",  getSession().getArgs().getSysPass(), command.toString()).execute("SQLPLUS_CATMAC", false);
    }
    catch (Exception ex)
    {
      getSession().err("SQLPLUS_CATMAC", ex);
      throw ex;
    }
  }

  /**
   * Builds a SQL*Plus run command for a script in <home>/rdbms/admin. For example, home /u01/db
   * with "utlrp.sql 1" on Unix gives "@/u01/db/rdbms/admin/utlrp.sql 1". Any text after the file
   * name is passed as script arguments.
   */
  private String getRdbmsAdminScript(String script)
  {
    StringBuffer command = new StringBuffer("@");
    command.append(getSession().getArgs().getOracleHome());
    command.append(File.separator);
    command.append("rdbms"); 
    command.append(File.separator);
    command.append("admin");
    command.append(File.separator);
    command.append(script);
    return command.toString();  
  }
 
  /**
   * Follows the same write, run, delete pattern as runRecomp. Here the three admin scripts run in
   * one SQL*Plus session, in the order written.
   */
  public void runCatOls() throws Exception
  {
    // Run dbmsrlsa.sql, prvtrlsa.plb, and catols.sql. 
    String delCmd = getSession().getArgs().isWindows() ? "del " : "rm ";
    
    PrintWriter sqlChildScript = null;    
    try
    {
    	StringBuffer sqlName = new StringBuffer();
    	
    	sqlName.append(getSession().getArgs().getOracleHome());
    	sqlName.append(File.separator);
    	sqlName.append("bin");
    	sqlName.append(File.separator);
    	sqlName.append("catolsdv.sql");
      
      sqlChildScript = new PrintWriter(new FileWriter(sqlName.toString()));
      sqlChildScript.println(getRdbmsAdminScript("dbmsrlsa.sql "));
      sqlChildScript.println(getRdbmsAdminScript("prvtrlsa.plb "));
      sqlChildScript.println(getRdbmsAdminScript("catols.sql "));
      
      // Create a line feed and some termination. 
      sqlChildScript.println("");
      // Without exit, SQL*Plus would stay at its prompt after the last script instead of
      // returning.
      sqlChildScript.println("exit");
      
      sqlChildScript.close();
      sqlChildScript = null;
     
      
      SQLPlusTask t = new SQLPlusTask(getSession(), "SYS", getSession().getArgs().getSysPass(), "@" +  sqlName.toString());
            
      t.execute("SQLPLUS_CATOLS", false);
      
      t.runCommand(delCmd +  sqlName.toString());
    
    }
    catch (Exception ex)
    {
      getSession().err("SQLPLUS_CATOLS", ex);
      throw ex;
    }
    finally
    {
      try
      {
        if (sqlChildScript != null)
          sqlChildScript.close();
      }
      catch (Exception ex) { }
    }
  }  
  
  public void execute() throws Exception
  {
    JdbcConnection sysConnection = null;
    // Records whether the lockout was turned off, so that both the success path and the failure
    // path know to re-apply it.
    boolean lockoutOff = false;

    try
    {
      // Clears earlier errors so only this run's failures are reported.
      getSession().getArgs().clearErrors();

      if (getSession().getArgs().getUseSysDBALock())
      {
        new SysdbaLockoutTask(getSession(), false).execute("LOCKOUT_OFF", false);      
        lockoutOff = true;
      }

      // Start the Oracle service on Windows and give it time to come up.
      if (getSession().getArgs().isWindows())
      {
      	StringBuffer  sb = new StringBuffer();
          Process proc;
      	
      	// For a resolved service ORCL this gives "net start OracleServiceORCL". waitFor blocks
      	// until net exits, then a fixed 60-second sleep follows.
      	sb.append("net start OracleService");
        sb.append(getSession().getArgs().getResolvedService());
      	
        proc = Runtime.getRuntime().exec(sb.toString());
        proc.waitFor();
        Thread.sleep(60000);
      }
  	
      new InstallRestartTask(getSession(), false, false).execute("RESTART_SERVICES_PATCH", true);
            
      
    
      // Only the option action runs this chain. The recompile runs last, after every script that
      // could change database objects.
      if (getSession().getArgs().getAction().equals(CommandArguments.ACTION_OPTION))
      {
        runCatOls();  
        new InstallRestartTask(getSession(), false, false).execute("RESTART_SERVICES_OLS", true);
        
        runCatMac();
        PostInstallAction act = new PostInstallAction(getSession());
        act.setFromOptionInstall(true);
        act.execute();
        runRecomp();
      }
      
      
      // This one connection is shared by every AlterSystemTask below and is closed in finally.
      sysConnection = getSession().getSysConnection();
      
      new AlterSystemTask(getSession(), sysConnection, "AUDIT_SYS_OPERATIONS",  "TRUE").execute("INIT_AUDIT_SYS_OPERATIONS", true);
      new AlterSystemTask(getSession(), sysConnection, "REMOTE_OS_AUTHENT",     "FALSE").execute("INIT_REMOTE_OS_AUTHENT", true);
      new AlterSystemTask(getSession(), sysConnection, "REMOTE_OS_ROLES",       "FALSE").execute("INIT_REMOTE_OS_ROLES", true);
      new AlterSystemTask(getSession(), sysConnection, "OS_ROLES",              "FALSE").execute("INIT_OS_ROLES", true);
      new AlterSystemTask(getSession(), sysConnection, "SQL92_SECURITY",        "TRUE").execute("INIT_SQL92_SECURITY", true);
      // The value is two single quotes, which is an empty SQL string literal.
      new AlterSystemTask(getSession(), sysConnection, "OS_AUTHENT_PREFIX",     "''").execute("INIT_OS_AUTHENT_PREFIX", true);
      new AlterSystemTask(getSession(), sysConnection, "REMOTE_LOGIN_PASSWORDFILE", "EXCLUSIVE").execute("INIT_REMOTE_LOGIN_PASSWORDFILE", true);
      new AlterSystemTask(getSession(), sysConnection, "RECYCLEBIN",            "OFF").execute("INIT_RECYCLEBIN", true);
          
    
      
      new InstallRestartTask(getSession(), true, true).execute("RESTART_SERVICES", true);
      
 
      // After a failure of a step above, the catch block re-applies the lockout instead.
      if (lockoutOff)
      {
        // The flag is cleared first, so if LOCKOUT_ON throws here, the catch block does not try
        // the lockout a second time.
        lockoutOff = false;
        new SysdbaLockoutTask(getSession(), true).execute("LOCKOUT_ON", false);      
      }
    }
    catch (Exception ex)
    {
      if (lockoutOff)
        new SysdbaLockoutTask(getSession(), true).execute("LOCKOUT_ON", true);
      getSession().getArgs().addError(getGeneralExceptionKey(), ex);
      throw ex;
    }
    finally
    {
      // Runs on success and on failure, so the SYS connection is never left open by this method.
      if (sysConnection != null) sysConnection.close();
    }
  }

  /**
   * The key under which execute records any failure in the argument errors.
   */
  public String getGeneralExceptionKey()
  {
    return "ERROR_INSTALL_GENERAL";
  }
  
  
}
