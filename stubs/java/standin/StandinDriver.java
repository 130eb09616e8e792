/*
 * Stand-in for the database's JDBC driver, for every jdbc:oracle: URL. A login succeeds only when
 * dbs/standin-accounts.properties under the Oracle home (the system property ORACLE_HOME, else the
 * environment variable) has that user, the case aside, with that password. Each executed
 * statement is appended, with the login's user, to standin.log in the same home; execute() gives
 * false and executeUpdate() 0.
 */
package standin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class StandinDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new StandinDriver());
    }
    catch(SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  /**
   * Here a login is checked against a properties file under the Oracle home, with the user name
   * compared case-insensitively. A real driver authenticates against the database server.
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if(!acceptsURL(url))
      return null;

    String home = System.getProperty("ORACLE_HOME", System.getenv("ORACLE_HOME"));
    Properties accounts = new Properties();
    try(Reader in = Files.newBufferedReader(Paths.get(home, "dbs", "standin-accounts.properties")))
    {
      accounts.load(in);
    }
    catch(IOException | RuntimeException e)
    {
      throw new SQLException("ORA-12541: TNS:no listener", e);
    }

    String user = info.getProperty("user");
    for(String name : accounts.stringPropertyNames())
    {
      if(name.equalsIgnoreCase(user) && accounts.getProperty(name).equals(info.getProperty("password")))
        return connection(home, user);
    }
    throw new SQLException("ORA-01017: invalid username/password; logon denied");
  }

  /**
   * A connection whose statements log their SQL; commit, rollback and close do nothing.
   */
  private static Connection connection(String home, String user)
  {
    return (Connection)Proxy.newProxyInstance(StandinDriver.class.getClassLoader(),
      new Class<?>[] {Connection.class}, (conn, method, args) ->
      {
        switch(method.getName())
        {
          case "prepareStatement":
          case "prepareCall":
            return statement(home, user, (String)args[0]);
          case "setAutoCommit":
          // Here commit and rollback do nothing, while a real connection ends the transaction.
          case "commit":
          case "rollback":
          case "close":
            return null;
          default:
            throw new SQLFeatureNotSupportedException(method.getName());
        }
      });
  }

  private static PreparedStatement statement(String home, String user, String sql)
  {
    return (PreparedStatement)Proxy.newProxyInstance(StandinDriver.class.getClassLoader(),
      new Class<?>[] {CallableStatement.class}, (stmt, method, args) ->
      {
        switch(method.getName())
        {
          case "execute":
          case "executeUpdate":
            try(PrintWriter log = new PrintWriter(new FileWriter(home + "/standin.log", true)))
            {
              log.println("jdbc " + user + ": " + sql);
            }
            // Here execute always gives false and executeUpdate always 0. Under JDBC, execute
            // gives true when the result is a result set, and executeUpdate gives the affected row
            // count.
            return method.getName().equals("execute") ? false : 0;
          case "close":
            return null;
          default:
            throw new SQLFeatureNotSupportedException(method.getName());
        }
      });
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
