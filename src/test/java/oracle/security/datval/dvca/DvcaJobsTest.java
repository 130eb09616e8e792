/*
 * Runs whole dvca jobs through Dvca.run against a fresh copy of stubs/oracle_home made for each
 * test. The programs in that home append their command lines to standin.log there, and the JDBC
 * steps record their SQL in the same file. The tests check the exit status, the text captured from
 * standard output and standard error, and the order of lines in that log. Because assertInOrder
 * searches onward from each match, a step that appears twice, such as startup, has to be logged
 * twice.
 */
package oracle.security.datval.dvca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The jobs of dvca through Dvca.run on a copy of the stand-in home stubs/oracle_home.
 */
public class DvcaJobsTest {

  /**
   * Base64 forms of the three passwords, which dvca decodes by default. The expected log lines
   * contain the decoded passwords.
   */
  static final String SYS = "U3lzUGFzczE=";
  static final String OWNER = "T3duZXJQYXNzMQ==";
  static final String ACCTMGR = "QWNjdFBhc3Mx";

  @TempDir
  Path dir;

  Path home;
  /**
   * One buffer collects both standard output and standard error of a run. The tests use it as
   * their failure message and search it for error texts.
   */
  final ByteArrayOutputStream output = new ByteArrayOutputStream();

  /**
   * Copies the stand-in home, keeping its links and run bits, and names it as ORACLE_HOME.
   */
  public static Path copyHome(Path dir) throws Exception {
    Path from = Paths.get("stubs", "oracle_home");
    Path home = dir.resolve("oracle_home");
    // Files.walk lists each directory before its contents, so each directory is copied before the
    // files inside it.
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        // NOFOLLOW_LINKS copies links as links, and COPY_ATTRIBUTES keeps the run bits of the
        // scripts.
        Files.copy(file, home.resolve(from.relativize(file).toString()),
                   LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    // tearDown clears this property again after each test.
    System.setProperty("ORACLE_HOME", home.toString());
    return home;
  }

  public static String standinLog(Path home) throws Exception {
    Path log = home.resolve("standin.log");
    // An empty string means that no program in the home ran, which the wrong SYS password test
    // relies on.
    return Files.exists(log) ? Files.readString(log) : "";
  }

  /**
   * Asserts that the parts stand in the text in this order.
   */
  public static void assertInOrder(String text, String... parts) {
    int at = 0;
    for (String part : parts) {
      // Each search starts at the end of the previous match. For example, in "a b a" the parts
      // "a","a" are found at 0 and then at 4, while "a","a","a" fails.
      int found = text.indexOf(part, at);
      assertTrue(found >= 0, "missing after " + at + ": " + part + "\n" + text);
      at = found + part.length();
    }
  }

  @BeforeEach
  void setUp() throws Exception {
    // Each test gets its own copy, so logs and rewritten files from one test never reach another.
    home = copyHome(dir);
  }

  @AfterEach
  void tearDown() {
    System.clearProperty("ORACLE_HOME");
  }

  private int run(String... args) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    try {
      // Both streams write into output with autoflush on, so everything a run prints is there when
      // run returns.
      System.setOut(new PrintStream(output, true));
      System.setErr(new PrintStream(output, true));
      // The log file is put under the copied home and appended after the caller's arguments.
      String[] all = Stream.concat(Stream.of(args),
                                   Stream.of("-logfile", home.resolve("dvca.log").toString()))
                       .toArray(String[]::new);
      // Dvca.run is called instead of main, because main ends the JVM through System.exit.
      return Dvca.run(all);
    }
    finally {
      // The real streams are restored even when the run throws.
      System.setOut(out);
      System.setErr(err);
    }
  }

  private int option(String acctMgrPassword, String... more) {
    // Every password is given on the command line, so nothing is prompted for. Only the account
    // manager password varies between tests.
    String[] args = {"-action", "option", "-oh", home.toString(), "-jdbc_str",
                     "jdbc:oracle:oci:@orcl", "-sys_passwd", SYS, "-owner_account", "dvowner",
                     "-owner_passwd", OWNER, "-acctmgr_account", "dvacctmgr",
                     "-acctmgr_passwd", acctMgrPassword};
    return run(Stream.concat(Stream.of(args), Stream.of(more)).toArray(String[]::new));
  }

  @Test
  void optionConfiguresTheDatabase() throws Exception {
    // The languages value has two words for LoadNLSTask's \w+ pattern, so dvmsg_en.sql and then
    // dvmsg_de.sql are loaded.
    assertEquals(0, option(ACCTMGR, "-lockout", "-languages", "{[\"en\"],[\"de\"]}"), output.toString());
    // -lockout makes the job begin with nosysdba=n, lifting the SYSDBA lockout, and end with
    // nosysdba=y. Between them come the script runs, the JDBC statements under their logins, and a
    // final restart of console, listener and instance.
    assertInOrder(standinLog(home),
        "orapwd file=" + home + "/dbs/orapworcl password=SysPass1 force=y nosysdba=n",
        "dvca_stop_rdbms.sql", "shutdown immediate", "dvca_start_rdbms.sql", "startup",
        "catolsdv.sql", "dbmsrlsa.sql", "prvtrlsa.plb", "catols.sql", "startup",
        "catmac.sql SYSTEM TEMP SysPass1",
        "sqlplus -L DVSYS/DVSYS @" + home + "/dv/admin/dvmsg_en.sql", "dvmsg_de.sql",
        "jdbc SYS: CREATE USER dvowner IDENTIFIED BY \"OwnerPass1\"",
        "jdbc SYS: CREATE USER dvacctmgr IDENTIFIED BY \"AcctPass1\"",
        "jdbc SYS: ALTER USER DVF IDENTIFIED BY \"OwnerPass1\"",
        "jdbc DVSYS: { call DVSYS.DBMS_MACADM.SYNC_RULES }",
        "jdbc DVSYS: GRANT DV_ACCTMGR TO dvacctmgr WITH ADMIN OPTION",
        "jdbc DVSYS: update dvsys.command_rule$",
        "jdbc DVSYS: ALTER TRIGGER DVSYS.DV_AFTER_DDL_TRG ENABLE",
        "jdbc dvacctmgr: REVOKE CONNECT FROM DVSYS",
        "jdbc dvacctmgr: ALTER USER DVF ACCOUNT LOCK",
        "jdbc dvowner: ALTER TRIGGER LBACSYS.lbac$before_alter ENABLE",
        "emctl stop dbconsole", "utlrp.sql",
        "jdbc SYS: ALTER SYSTEM SET AUDIT_SYS_OPERATIONS=TRUE SCOPE=SPFILE",
        "jdbc SYS: ALTER SYSTEM SET RECYCLEBIN=OFF SCOPE=SPFILE",
        "emctl stop dbconsole", "lsnrctl stop", "shutdown immediate", "startup",
        "lsnrctl start", "emctl start dbconsole", "nosysdba=y");
    // The option job also edits the console's server.xml in the copied home, adding an entry named
    // dva.
    assertTrue(Files.readString(home.resolve("oc4j/j2ee/OC4J_DBConsole_localhost_orcl/config/server.xml"))
                 .contains("name=\"dva\""));
  }

  @Test
  void optionWithWrongAccountManagerPasswordLeavesRevokeAndLockUndone() throws Exception {
    // A wrong account manager password fails the run with status 1.
    assertEquals(1, option("d3Jvbmc=", "-lockout"));
    assertTrue(output.toString().contains("Cannot connect as the DV account manager"), output.toString());
    // The trigger steps, which do not need the account manager, ran before the failure.
    assertTrue(standinLog(home).contains("DVSYS.DV_AFTER_DDL_TRG ENABLE"));
    // The REVOKE and the account lock, which use the account manager's login, are missing from the
    // log.
    assertFalse(standinLog(home).contains("REVOKE"));
    assertFalse(standinLog(home).contains("ACCOUNT LOCK"));
    // the SYSDBA lockout lifted at the start is applied again
    assertTrue(standinLog(home).endsWith("force=y nosysdba=y\n"), standinLog(home));
  }

  @Test
  void optionRacRestartsThroughSrvctl() throws Exception {
    // optionrac takes the instance orcl1 from the URL, and the node is cut to node1.
    assertEquals(0, run("-action", "optionrac", "-oh", home.toString(), "-jdbc_str",
                        "jdbc:oracle:oci:@orcl1", "-sys_passwd", SYS, "-owner_passwd", OWNER,
                        "-racnode", "node1.example"), output.toString());
    String log = standinLog(home);
    // Instances and listener are controlled through srvctl with the database orcl and the instance
    // orcl1.
    assertInOrder(log, "srvctl stop instance -d orcl -i orcl1 -c SYS/SysPass1 AS SYSDBA",
                  "srvctl start instance -d orcl -i orcl1",
                  "jdbc SYS: ALTER SYSTEM SET AUDIT_SYS_OPERATIONS=TRUE SCOPE=SPFILE",
                  "jdbc SYS: ALTER SYSTEM SET RECYCLEBIN=OFF SCOPE=SPFILE",
                  "srvctl stop listener -n node1", "srvctl stop instance",
                  "srvctl start instance", "srvctl start listener -n node1");
    // catmac.sql is not run on a RAC node.
    assertFalse(log.contains("catmac"));
  }

  @ParameterizedTest
  @CsvSource({"enable,ENABLE", "disable,DISABLE"})
  void enableAndDisableSwitchTheDdlTriggers(String action, String word) throws Exception {
    // Both actions need only a service, the SYS password and the owner's login, with no home
    // given.
    assertEquals(0, run("-action", action, "-service", "orcl", "-sys_passwd", SYS,
                        "-owner_account", "dvowner", "-owner_passwd", OWNER), output.toString());
    // The before trigger is switched, then the after trigger, then the services are stopped from
    // the outside in and started in reverse.
    assertInOrder(standinLog(home), "jdbc dvowner: ALTER TRIGGER DVSYS.DV_BEFORE_DDL_TRG " + word,
                  "jdbc dvowner: ALTER TRIGGER DVSYS.DV_AFTER_DDL_TRG " + word,
                  "emctl stop dbconsole", "lsnrctl stop", "shutdown immediate", "startup",
                  "lsnrctl start", "emctl start dbconsole");
  }

  /**
   * Replaces the home's sqlplus with a script that logs its arguments and, for a SYS AS SYSOPER
   * login, the line it reads from its input.
   */
  @Test
  void instanceRestartPipesTheSysPasswordToSqlplus() throws Exception {
    // this sqlplus logs its arguments and the line it reads for a SYSOPER login without password
    Files.writeString(home.resolve("bin/sqlplus"), "#!/bin/sh\n"
        + "echo \"${0##*/} $*\" >> \"$ORACLE_HOME/standin.log\"\n"
        + "case \"$*\" in *\"SYS AS SYSOPER\"*) read -r pw; echo \"input $pw\" >> \"$ORACLE_HOME/standin.log\";; esac\n");
    // The enable job restarts the instance, which goes through this sqlplus.
    assertEquals(0, run("-action", "enable", "-service", "orcl", "-sys_passwd", SYS,
                        "-owner_account", "dvowner", "-owner_passwd", OWNER), output.toString());
    String log = standinLog(home);
    // Each SYSOPER login is followed by the SYS password arriving on the process input, once for
    // stopping the instance and once for starting it.
    assertInOrder(log, "sqlplus -L SYS AS SYSOPER @" + home + "/bin/dvca_stop_rdbms.sql",
                  "input SysPass1", "sqlplus -L SYS AS SYSOPER @", "input SysPass1");
    // The password never appears as SYS/<password> on a command line.
    assertFalse(log.contains("SYS/SysPass1"), log);
  }

  @Test
  void enableWithWrongSysPasswordIsRefused() throws Exception {
    // The SYS password given here is wrong, so the run must fail.
    assertEquals(1, run("-action", "enable", "-service", "orcl", "-sys_passwd", "d3Jvbmc=",
                        "-owner_account", "dvowner", "-owner_passwd", OWNER));
    assertTrue(output.toString().contains("Cannot connect as SYS"), output.toString());
    // The SYS login fails during validation, so no program in the home runs and the log is never
    // written.
    assertEquals("", standinLog(home));
  }

  @Test
  void deinstallRunsCatnomacWithThePromptedPassword() throws Exception {
    InputStream in = System.in;
    try {
      // No -sys_passwd is given, so the SYS password prompt reads this line.
      System.setIn(new ByteArrayInputStream("SysPass1\n".getBytes()));
      assertEquals(0, run("-action", "deinstall", "-oh", home.toString(), "-service", "orcl"),
                   output.toString());
    }
    finally {
      System.setIn(in);
    }
    // Unlike the restart logins, SQLPlusTask puts the password on the sqlplus command line after
    // SYS/, followed by AS SYSDBA and the script.
    assertInOrder(standinLog(home),
                  "sqlplus -L SYS/SysPass1 AS SYSDBA @" + home + "/rdbms/admin/catnomac.sql",
                  "emctl stop dbconsole", "lsnrctl stop", "shutdown immediate", "startup",
                  "lsnrctl start", "emctl start dbconsole");
  }
}
