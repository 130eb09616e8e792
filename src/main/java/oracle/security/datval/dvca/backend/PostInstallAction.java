/*
 * Finishes a Database Vault installation by running a fixed sequence of account, role, privilege,
 * password and trigger tasks against the database. It switches between SYS, DVSYS, account manager
 * and owner connections as each step needs. Unless called from an option install, it first clears
 * recorded errors, lifts the SYSDBA lockout, gives DVSYS the owner password and disables the DVSYS
 * DDL triggers, and it re-applies the lockout at the end. The helpers ruleSync, enableCommandRules
 * and resetSeedAudit commit on success; on failure they roll back and print the error without
 * throwing. DeployDVATask runs near the end when getExecuteNetworkProtections returns true.
 */
package oracle.security.datval.dvca.backend;

import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.jdbc.JdbcConnection;
import oracle.security.datval.dvca.jdbc.JdbcStatement;

public class PostInstallAction extends BaseAction
{
  /**
   * When true, execute skips error clearing, the lockout handling, and the early DVSYS password
   * change and trigger disabling.
   */
  private boolean m_fromOptionInstall = false;

  public PostInstallAction()
  {
    super();
  }

  public PostInstallAction(DvcaSession session)
  {
    super(session);
  }

  public void setFromOptionInstall( boolean from )
  {
    m_fromOptionInstall = from; 
  }

  /**
   * Calls DBMS_MACADM.SYNC_RULES on the given connection and prints the boolean from execute.
   * Errors are reported only through the session output, so the caller carries on.
   */
  public void ruleSync(JdbcConnection conn)
  {
    JdbcStatement stmt = null;
    try
    {
      stmt = new JdbcStatement(conn);
      stmt.prepareCall("{ call DVSYS.DBMS_MACADM.SYNC_RULES }");
      boolean success = stmt.execute();         
      getSession().out("RULE_SYNC:"+(success?"TRUE":"FALSE"));
      conn.commit();
    }
    catch(Exception e)
    {
      getSession().out("RULE_SYNC:"+e.toString());
      conn.rollback();    
    }
    finally
    {
      if( stmt != null )
      {
        stmt.close();
      } 
    }
  }

  public void enableCommandRules(JdbcConnection conn)
  {
    JdbcStatement stmt = null;
    try
    {
      // enable all command rules
      stmt = new JdbcStatement(conn);
      // Has no WHERE clause, so every command rule row is enabled; the printed count is the number
      // of rows updated.
      stmt.prepareStatement("update dvsys.command_rule$ set enabled = 'Y'");
      int x = stmt.executeUpdate();
      getSession().out("COMMAND_RULES:"+x);
      conn.commit();
    }
    catch(Exception e)
    {
      getSession().out("COMMAND_RULES:"+e.toString());
      conn.rollback();    
    }
    finally
    {
      if( stmt != null )
      {
        stmt.close();
      } 
    }
  }

  /**
   * Deletes all rows of SYS.AUD$ over the given connection and prints the row count; like the
   * other helpers, it swallows failures after a rollback.
   */
  public void resetSeedAudit(JdbcConnection sysConn)
  {
    JdbcStatement stmt = null;
    try
    {
      // dont need any of these records
      stmt = new JdbcStatement(sysConn);
      stmt.prepareStatement("DELETE SYS.AUD$");
      int x = stmt.executeUpdate();
      getSession().out("RESET:"+x);
      sysConn.commit();
    }
    catch(Exception e)
    {
      getSession().out("RESET:"+e.toString());
      sysConn.rollback();    
    }
    finally
    {
      if( stmt != null )
      {
        stmt.close();
      } 
    }
  
  }

  public void execute()
    throws Exception
  {
    JdbcConnection conn = null;
    boolean lockoutOff = false;

    try
    {
      // Passed to LoadNLSTask. It stays DVSYS on an option install and becomes the owner password
      // once DVSYS has been changed.
      String dvsysPassword = "DVSYS";

      if( !m_fromOptionInstall )
      {
        getSession().getArgs().clearErrors();  

        // The lockout is lifted here and re-applied at the end under the same conditions, or by
        // the catch block below when a later step fails.
        if( getSession().getArgs().getUseSysDBALock() )
        {
          SysdbaLockoutTask lockout = new SysdbaLockoutTask(getSession(),false);
          lockout.execute("LOCKOUT_OFF",true);
          // Set only after LOCKOUT_OFF returns, so a failure inside it is not followed by
          // LOCKOUT_ON in the catch block.
          lockoutOff = true;
        }
      }

      // Each switch of connection closes the previous one; the finally block closes whichever
      // connection is open last.
      conn = getSession().getSysConnection();
      // unlock the DVSYS account
      LockAccountTask lat = new LockAccountTask(getSession(),conn,"DVSYS",true);
      lat.execute("UNLOCK_DVSYS",true); 

      if( !m_fromOptionInstall )
      {
 
        // change the DVSYS password to the owner password
        ChangePasswordTask cpt = new ChangePasswordTask(getSession(),conn,
          "DVSYS",getSession().getArgs().getOwnerPass());
        cpt.execute("PASSWORD_CHANGE_DVSYS",true);
        dvsysPassword=getSession().getArgs().getOwnerPass();
        // close the sys connection
        conn.close();
        // open a DVSYS connection
        conn = getSession().getDVSysConnection();

        // alter the triggers to off
        AlterTriggerTask att = new AlterTriggerTask(getSession(),conn,
         "DVSYS.DV_BEFORE_DDL_TRG",false);
        // The DVSYS DDL triggers are disabled over the DVSYS connection and re-enabled further
        // down, after the grants and command rules are in place.
        att.execute("ALTER_TRIGGER_BEFORE_DDL",true);
        att = new AlterTriggerTask(getSession(),conn,
         "DVSYS.DV_AFTER_DDL_TRG",false);
        att.execute("ALTER_TRIGGER_AFTER_DDL",true);

        // close the DVSYS connection and reopen with sys account
        if( conn != null ) conn.close();
        conn = getSession().getSysConnection();
      } // not from options install

      // load NLS messages with the DVSYS password
      LoadNLSTask nlst = new LoadNLSTask(getSession(),dvsysPassword);
      nlst.execute("LOAD_NLS_FILES",true);

      // Create the Owner account
      CreateAccountTask acct = new CreateAccountTask(getSession(),conn,
       getSession().getArgs().getOwner(),
       getSession().getArgs().getOwnerPass());
      acct.execute("ACCOUNT_CREATE_OWNER",true);

      // grant the connect role to the owner
      GrantRoleTask orl = new GrantRoleTask(getSession(),conn,
        getSession().getArgs().getOwner(),"CONNECT",false);
      orl.execute("GRANT_CONNECT_OWNER",true);

      // grant administer database trigger
      GrantSystemPrivilegeTask osp = new GrantSystemPrivilegeTask
        (getSession(),conn,
         getSession().getArgs().getOwner(),
        "ADMINISTER DATABASE TRIGGER",false);
      osp.execute("GRANT_ADMIN_DB_TRIG",true);

      // grant alter any trigger
      osp = new GrantSystemPrivilegeTask
        (getSession(),conn,
         getSession().getArgs().getOwner(),
        "ALTER ANY TRIGGER",false);
      osp.execute("GRANT_ALTER_ANY_TRIG",true);

      // When owner and account manager are the same account, no separate manager is created; the
      // owner receives DV_ACCTMGR below instead.
      if( !getSession().getArgs().isSameAccount() )
      {
        // Create the Account Manager account
        acct = new CreateAccountTask(getSession(),conn,
         getSession().getArgs().getAcctMgr(),
         getSession().getArgs().getAcctMgrPass());
         acct.execute("ACCOUNT_CREATE_MANAGER",true);
     
        // grant the connect role to the account manager
        orl = new GrantRoleTask(getSession(),conn,
          getSession().getArgs().getAcctMgr(),"CONNECT",false);
        orl.execute("GRANT_CONNECT_MANAGER",true);
      }

      // change the DVSYS and DVF password for the command
      ChangePasswordTask cpt = new ChangePasswordTask(getSession(),conn,
        "DVSYS",getSession().getArgs().getOwnerPass());
      // Done on both paths, so an option install, which skips the earlier change, also sets DVSYS
      // and DVF to the owner password.
      cpt.execute("PASSWORD_CHANGE_DVSYS",true);
      cpt = new ChangePasswordTask(getSession(),conn,
        "DVF",getSession().getArgs().getOwnerPass());
      cpt.execute("PASSWORD_CHANGE_DVF",true);

      // close the sys connection
      conn.close();
      // open a DVSYS connection
      conn = getSession().getDVSysConnection();

      // Runs over the DVSYS connection; its failure is not rethrown and the sequence continues.
      ruleSync( conn );

      // now grant the dvowner role to the owner
      orl = new GrantRoleTask(getSession(),conn,
        getSession().getArgs().getOwner(),"DV_OWNER",true);
      orl.execute("GRANT_DV_OWNER_OWNER",true);

      GrantObjectPrivilegeTask ogop = new GrantObjectPrivilegeTask
        (getSession(),conn,
         getSession().getArgs().getOwner(),
        "EXECUTE","SYS.DBMS_RLS",true);
      ogop.execute("GRANT_DBMS_RLS_OWNER",true);

      // grant select audit_trail$ to analyst
      ogop = new GrantObjectPrivilegeTask
        (getSession(),conn,
        "DV_SECANALYST", 
        "SELECT", 
        "DVSYS.AUDIT_TRAIL$",false);
      ogop.execute("GRANT_AUDIT_TRAIL",true);

      if( getSession().getArgs().isSameAccount() )
      {
        // the owner also gets the account manager role
        orl = new GrantRoleTask(getSession(),conn,
          getSession().getArgs().getOwner(),"DV_ACCTMGR",true);
        orl.execute("GRANT_DV_ACCTMGR_OWNER",true);
      } 
      else
      {
        orl = new GrantRoleTask(getSession(),conn,
          getSession().getArgs().getAcctMgr(),"DV_ACCTMGR",true);
        orl.execute("GRANT_DV_ACCTMGR_MANAGER",true);
      }  

      enableCommandRules(conn);

      AlterTriggerTask att = new AlterTriggerTask(getSession(),conn,
       "DVSYS.DV_BEFORE_DDL_TRG",true);
      att.execute("ALTER_TRIGGER_BEFORE_DDL",true);
      att = new AlterTriggerTask(getSession(),conn,
       "DVSYS.DV_AFTER_DDL_TRG",true);
      att.execute("ALTER_TRIGGER_AFTER_DDL",true);

      conn.close();
 
      // do revoke and lock
      conn = getSession().getAcctManagerConnection();

      // Revoking CONNECT and locking DVSYS and DVF are done over the account manager connection
      // opened just above.
      RevokePrivilegeTask ptd = new RevokePrivilegeTask
        (getSession(),conn,"DVSYS","CONNECT");
      ptd.execute("REVOKE_CONNECT_DVSYS",true); 
      ptd = new RevokePrivilegeTask
        (getSession(),conn,"DVF","CONNECT");
      ptd.execute("REVOKE_CONNECT_DVF",true); 

      // lock DVSYS and DVF
      LockAccountTask lock = new LockAccountTask
        (getSession(),conn,"DVSYS");
      lock.execute("LOCK_DVSYS",true); 
      lock = new LockAccountTask
        (getSession(),conn,"DVF");
      lock.execute("LOCK_DVF",true); 

      conn.close();
      conn = getSession().getOwnerConnection();

      // The LBACSYS triggers are altered over the owner connection, which is closed again before
      // SYS is reopened.
      att = new AlterTriggerTask(getSession(),conn,
       "LBACSYS.lbac$after_drop",true);
      att.execute("ALTER_TRIGGER_LBACSYS1",true);
      att = new AlterTriggerTask(getSession(),conn,
       "LBACSYS.lbac$after_create",true);
      att.execute("ALTER_TRIGGER_LBACSYS2",true);
      att = new AlterTriggerTask(getSession(),conn,
       "LBACSYS.lbac$before_alter",true);
      att.execute("ALTER_TRIGGER_LBACSYS3",true);

      conn.close();
      conn = getSession().getSysConnection();

      if( getExecuteNetworkProtections() )
      {
        DeployDVATask dpt = new DeployDVATask(getSession());
        dpt.execute("DEPLOY_DVA",true);
      }

      if( !m_fromOptionInstall )
      {
        // need to lock out the sysdba account
        if( getSession().getArgs().getUseSysDBALock() ) 
        {
          // Cleared first so that a failure inside LOCKOUT_ON itself does not make the catch block
          // try it a second time.
          lockoutOff = false;
          SysdbaLockoutTask lockout = new SysdbaLockoutTask(getSession(),true);
          lockout.execute("LOCKOUT_ON",false);
        }
      }
    }
    catch(Exception e)
    {
      // a failure after the lockout was lifted re-applies it
      if( lockoutOff )
        new SysdbaLockoutTask(getSession(),true).execute("LOCKOUT_ON",true);
      // log a general error
      getSession().getArgs().addError(getGeneralExceptionKey(),e);
      // Recorded under getGeneralExceptionKey and rethrown; the open connection is still closed in
      // finally.
      throw e;
    }
    finally
    {
      if( conn != null )
      {
        conn.close();
      }
    }

  }

  /**
   * Always true here; a subclass can override it to skip deploying the web application.
   */
  public boolean getExecuteNetworkProtections()
  {
    return true;
  }

  /**
   * Error key under which execute records a failure; a subclass can override it.
   */
  public String getGeneralExceptionKey()
  {
    return "ERROR_INSTALL_GENERAL";
  }
  
}
