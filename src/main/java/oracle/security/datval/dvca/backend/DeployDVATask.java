/*
 * Registers a web application named dva with the OC4J instance that serves the database console of
 * an Oracle home. executeTask checks the Oracle home and its oc4j directory. setInstanceHome then
 * finds the console instance directory, either from emctl getemhome output or from a host name
 * joined with the resolved service; a host name with no dot is first made fully qualified through
 * nslookup or ipconfig. With iSQL*Plus and OC4J stopped, updateServerXML and updateHttpWebSiteXML
 * add entries to that instance's config files, and obsolete hardening scripts are removed. The
 * fields set in executeTask and setInstanceHome must be filled before the methods that read them
 * run.
 */
package oracle.security.datval.dvca.backend;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;

import oracle.security.datval.dvca.CommandArguments;
import oracle.security.datval.dvca.DvcaSession;
import oracle.security.datval.dvca.util.StringUtil;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeployDVATask extends BaseTask
{
  /**
   * Marker searched for in emctl getemhome output; the path starts one character after it.
   */
  private static final String EMHOME = "EMHOME=";
  /**
   * Windows ipconfig /all labels; the domain suffix is the text between the colon after DOMAINWIN
   * and the DOMAINWIN2 label.
   */
  private static final String DOMAINWIN  = "Primary Dns Suffix";
  private static final String DOMAINWIN2 = "Node Type";
  /**
   * nslookup labels; the fully qualified name is the text between DOMAINNS and the next DOMAINNS2.
   */
  private static final String DOMAINNS   = "Name:";
  private static final String DOMAINNS2  = "Address:";
  /**
   * Oracle home plus oc4j plus a trailing separator, set in executeTask; copyDVFile and
   * setInstanceHome append to it directly.
   */
  private String m_oc4jHome = null;
  /**
   * Console instance directory ending in a separator, set by setInstanceHome; the config file
   * paths are built by plain appending.
   */
  private String m_instanceHome = null;  
  private String m_service = null;  
  private String m_host = null;  

  public DeployDVATask()
  {
    super();
  }
  public DeployDVATask(DvcaSession session)
  {
    super(session);  
  }

  protected void copyDVFile(String fileName, String dest)
   throws Exception
  {
    copyDVFile(fileName, dest, true);
  }

  /**
   * The source is always ORACLE_HOME/dv/jlib/fileName. With destOc4j the destination is appended
   * to m_oc4jHome, so it must be relative with no leading separator, and executeTask must already
   * have set the field.
   */
  protected void copyDVFile(String fileName, String dest, boolean destOc4j)
   throws Exception
  {
    String src = getSession().getArgs().getOracleHome()+File.separator+"dv" + File.separator +
      "jlib" + File.separator + fileName;
    // destination is relative to the OC4J home
    if( destOc4j )
    {
      dest = m_oc4jHome + dest;  
    }
    copyFile(src,dest);

  }

  protected void updateServerXML()
    throws Exception 
  {
    try
    {

      String fileName = m_instanceHome+"config"+File.separator+"server.xml";
      getSession().out("DEPLOY_DVA,modify "+fileName);

      // The .dvca backup is made only on the first run, so later runs keep the unmodified original
      // rather than an already edited copy.
      if( !fileExists(fileName+".dvca") )
      {
        copyFile(fileName,fileName+".dvca");  
      }
  
      XMLDocument doc = getDocument(fileName);
  
      NodeList nl = doc.getElementsByTagName("application-server");
  
      Element appServer = null;     
      // Only the first application-server element is used; the loop stops after one item.
      for( int i=0; i < nl.getLength(); i++ )
      {
        appServer = (Element)nl.item(i);    
        break;
      }
  
      // Without an application-server element, or when dva is already registered, the file is
      // left unchanged and no error is raised.
      if( appServer != null && !hasEntry(appServer,"application","name","dva") )
      {
        Element element = doc.createElement("application");
        element.setAttribute("name","dva");
        element.setAttribute("path", getSession().getArgs().getOracleHome()+
          File.separator+"dv"+File.separator+"jlib" +
          File.separator+"dva_webapp.ear");
        element.setAttribute("auto-start","true");  
        appServer.appendChild(element);
  
        // The file is rewritten only when an element was appended, so a rerun with dva present
        // leaves it untouched.
        PrintWriter writer = new PrintWriter( new FileWriter(fileName) );
        doc.print(writer);
        writer.close();
      }

    }
    catch(Exception e)
    {
      // The failure is logged and rethrown so executeTask also records it.
      getSession().err("modfiy server.xml error",e);
      throw e; 
    }
      
  }

  protected void updateHttpWebSiteXML()
    throws Exception 
  {
    try
    {

      String fileName = m_instanceHome+"config"+File.separator+"http-web-site.xml";
      getSession().out("DEPLOY_DVA,modify "+fileName);
  
      // As in updateServerXML, the first backup is kept across reruns.
      if( !fileExists(fileName+".dvca") )
      {
        copyFile(fileName,fileName+".dvca");
      }

      XMLDocument doc = getDocument(fileName);
  
      NodeList nl = doc.getElementsByTagName("web-site");
  
      Element webSite = null;     
      for( int i=0; i < nl.getLength(); i++ )
      {
        webSite = (Element)nl.item(i);    
        break;
      }
  
      // A web-app already at the root /dva is kept as it is.
      if( webSite != null && !hasEntry(webSite,"web-app","root","/dva") )
      {
        Element element = doc.createElement("web-app");
        element.setAttribute("application","dva");
        element.setAttribute("name","dva_webapp");
        element.setAttribute("root","/dva"); 
        element.setAttribute("load-on-startup","true");    
        webSite.appendChild(element);

        PrintWriter writer = new PrintWriter( new FileWriter(fileName) );
        doc.print(writer);
        writer.close();
      }

    }
    catch(Exception e)
    {
      getSession().err("modify http-web-site.xml error",e);
      throw e; 
    }
      
  }

  /**
   * True when the parent holds an element of the tag whose attribute has the value.
   */
  private boolean hasEntry(Element parent, String tag, String attribute, String value)
  {
    // getElementsByTagName matches descendants at any depth, not only direct children; an element
    // lacking the attribute yields an empty string, which matches only an empty value.
    NodeList nl = parent.getElementsByTagName(tag);
    for( int i=0; i < nl.getLength(); i++ )
    {
      if( value.equals(((Element)nl.item(i)).getAttribute(attribute)) )
      {
        return true;
      }
    }
    return false;
  }

  protected void setInstanceHome()
    throws Exception 
  {
    InetAddress addr = InetAddress.getLocalHost();

    // first get the home by calling emctl getemhome, otherwise build it
    // from the host name and the service
    String instanceHome = null; 
    try
    {
      getSession().out("DEPLOY_DVA get EM home");
      String cmd = getSession().getArgs().getOracleHome()+File.separator+
        "bin"+File.separator+"emctl"+getOraScriptExtension()+" getemhome";

      // On Windows emctl runs with a null environment, elsewhere with the default environment.
      int rc = 0;
      if( getSession().getArgs().isWindows() )
      {
        rc = runCommand(cmd,null,true);
      }
      else
      { 
        rc = runCommand(cmd,getDefaultEnvironment(),true);
      }

      if( rc == 0 )
      {
        String output = getCommandOutput();
        int emHomeIndex = output.indexOf(EMHOME);
        if( emHomeIndex >= 0 )
        {
          // Skips the marker and one following character, then keeps only the last path segment,
          // split on / under Windows and on the platform separator elsewhere. For a path ending in
          // db1_orcl the instance name becomes db1_orcl. Without any separator the result is
          // discarded and the host-name fallback below applies.
          instanceHome = output.substring(emHomeIndex+EMHOME.length()+1);
            int x = 0;
            if( getSession().getArgs().isWindows() )
            {
              x = instanceHome.lastIndexOf("/");
            }
            else
            {
              x = instanceHome.lastIndexOf(File.separator);
            }
      
            if( x >= 0 )
            {
              instanceHome = instanceHome.substring(x+1);
              if( getSession().getArgs().isWindows() )
              {
                instanceHome = instanceHome.replace('/',File.pathSeparatorChar);
              }
              getSession().out("DEPLOY_DVA get EM home instance="+instanceHome);
            }
            else
            {
              instanceHome = null;
            }        
          
        }
      }
      else
      {
        getSession().out("DEPLOY_DVA get EM home="+
          getCommandOutput());
      }
    }
    catch(Exception e)
    {
      // A failing emctl call is only logged; instanceHome stays null and the host-name fallback
      // runs.
      getSession().err("error get EM home",e);    
    }

    String hostName = null; 
    if( instanceHome == null )
    {

      // A name with no dot is looked up through the OS to get a fully qualified form; a null
      // result keeps the plain name.
      if( addr.getHostName().indexOf(".") < 0 )
      {
        // could be dns issue
        String result = getHostByOS(addr.getHostName());
        if( result != null )
        {
          hostName = result;
        }
      } 

      // fall back to the plain host name
      if( hostName == null )
      {
        hostName = addr.getHostName();  
      }
      
      // Example: host db1 resolved to db1.corp with service orcl gives db1.corp_orcl, so
      // m_instanceHome becomes m_oc4jHome + j2ee/OC4J_DBConsole_db1.corp_orcl/.
      hostName += "_"+m_service;
      getSession().out("DEPLOY_DVA get EM home instance null, resolved="+hostName);
    }
    else
    {
      hostName=instanceHome;    
    } 

    String emHome = "OC4J_DBConsole_"+hostName;
    m_instanceHome = m_oc4jHome + "j2ee"+File.separator + emHome;
    m_instanceHome = m_instanceHome+File.separator;
  }

  /**
   * Writes a one-command script under ORACLE_HOME/bin that sends ipconfig /all (Windows) or
   * nslookup hostName output to a .log file, runs it and parses the log. Returns the fully
   * qualified name, or null when the script exits non-zero or the labels are not found.
   */
  protected String getHostByOS(String hostName)
    throws Exception 
  {
    String delCmd = getDeleteCommand();
    String fqhn = null;
    int rc = 0;

    String fileName = getSession().getArgs().getOracleHome()+File.separator+
      "bin"+File.separator+"dvca_getipc"+getDVScriptExtension();

    String cmdWrite = null;
    if( getSession().getArgs().isWindows() )
    {
      cmdWrite = System.getProperty("windir")+
        "\\system32\\ipconfig.exe /all"+" > "+fileName+".log";
    }
    else
    { 
     String nslookupLocation = null;
     // Solaris keeps nslookup under /usr/sbin; other Unix systems use /usr/bin.
     if( System.getProperty("os.name").indexOf("SunOS") >= 0 )
     {
       nslookupLocation = "/usr/sbin/nslookup ";
     }
     else
     {
      nslookupLocation = "/usr/bin/nslookup ";    
     }
     
      // nslookup hostName

      cmdWrite = nslookupLocation+hostName +" > "+fileName+".log"; 
    }

    PrintWriter pw = new PrintWriter(new FileWriter(fileName));
  
    addScriptEnvironment(pw);
    pw.println(cmdWrite);
    pw.println("");
    pw.println("exit");
    pw.close();

    rc = 0;
    if( getSession().getArgs().isWindows() )
    {
      rc= runCommand(fileName);
    }
    else
    {
      // The script must be made executable before it can be run directly.
      runCommand("chmod 750 " + fileName);
      rc= runCommand(fileName,getDefaultEnvironment());
    }

    if( rc == 0 ) 
    {
      String contents = StringUtil.getInstance().getFileAsString(fileName+".log",false);

      int x =-1;
      if( getSession().getArgs().isWindows() )
      {
        if( (x =contents.indexOf(DOMAINWIN)) >= 0 )
        {
          contents = contents.substring(x+DOMAINWIN.length()+1);
          x = contents.indexOf(":");
          if( x >= 0 )
          {
            contents = contents.substring(x+1);
            x = contents.indexOf(DOMAINWIN2);
            // x > 0 requires some text before Node Type; otherwise fqhn stays null. Example: host
            // db1 with suffix corp gives db1.corp.
            if( x > 0 )
            {
              String domain = contents.substring(0,x).trim();
              fqhn = hostName + "." + domain;
              System.out.println("FQHN:"+fqhn);
            }
          }
        } 
      }
      else
      {
        if( (x =contents.indexOf(DOMAINNS)) >= 0 )
        {
          // Skips the label and one character; the name is whatever stands before the next
          // Address: label, trimmed.
          contents = contents.substring(x+DOMAINNS.length()+1);
          x = contents.indexOf(DOMAINNS2);
          if( x > 0 )
          {
            fqhn = contents.substring(0,x).trim();
            System.out.println("FQHN:"+fqhn);
          }
        }
      }
    }

    // Both the script and its log are deleted whatever the exit code was.
    runCommand(delCmd+fileName);
    runCommand(delCmd+fileName+".log");     
    return fqhn;
  }

  protected void executeTask()
   throws Exception
  {

    try
    {
      getSession().out("DEPLOY_DVA,validate");
      
      // A null Oracle home fails before any field is set.
      if( getSession().getArgs().getOracleHome() == null )
      {
        throw new Exception(StringUtil.getLabel("ERROR_DVA_ORACLE_HOME"));
      }

      // validate service and oc4jhome

      // if we dont have the service, then we 
      // have to use the jdbc url
      m_service = getSession().getArgs().getResolvedService();

      m_oc4jHome = getSession().getArgs().getOracleHome()+File.separator+
        "oc4j"+File.separator;
      File fDir = new File(m_oc4jHome);
      if( !fDir.exists() || !fDir.isDirectory() )
      {
        throw new Exception(StringUtil.getLabel("ERROR_DVA_OC4J_HOME"));
      }

      // determine the instance home by calling emctl getemhome
      setInstanceHome();

      // The configuration files are edited only after iSQL*Plus and OC4J have been stopped.
      stopISQLPlus("DEPLOY_DVA");

      stopOC4J("DEPLOY_DVA");

      updateServerXML();
      updateHttpWebSiteXML();

      // remove obsolete scripts
      try
      {
        // Deleting the old scripts is best effort; any failure here is swallowed and does not fail
        // the deploy.
        String cmdRoot = getSession().getArgs().getOracleHome()+File.separator+
          "dv"+File.separator+"bin"+File.separator;
        File file = new File( cmdRoot +"db_harden_root.sh");
        if( file.exists() )
        {
          file.delete();  
        }
        file = new File(cmdRoot+"db_harden_oracle.sh");
        if( file.exists() )
        {
          file.delete();  
        } 
        file = new File(cmdRoot+"db_harden_files.sh");
        if( file.exists() )
        {
          file.delete();  
        }
      } 
      catch(Exception e)
      {
           // ignored
      }

    }
    catch(Exception e)
    {
      // Errors are both logged and recorded in the arguments' error list before being rethrown to
      // the caller.
      getSession().err("DVCA_ERROR",e);
      getSession().getArgs().addError("DVCA_ERROR",e);
      throw e;
    }
  }

  public static void main( String args[] )
    throws Exception
  {
    CommandArguments cmdArgs = new CommandArguments();
    DvcaSession session = new DvcaSession();
    session.setArgs(cmdArgs);
    cmdArgs.processArguments(args);

    DeployDVATask task = new DeployDVATask(session);
    int control = 0;

    // Every argument is scanned, so when both startoc4j and stopoc4j appear the later one decides;
    // with neither, the full deploy runs.
    for(int i=0; i < args.length;i++)
    {
        if( args[i].equals("startoc4j") )
        {
          control = 1; 
        }
        else if( args[i].equals("stopoc4j") )
        {
          control = -1;
        }
    }

    if( control == 0 )
    {
      task.execute("dva deploy",true);
    }
    else if( control == -1 )
    {
      task.stopOC4J("manual");
    }
    else if( control == 1 )
    {
      task.startOC4J("manual");  
    }
  }
}
