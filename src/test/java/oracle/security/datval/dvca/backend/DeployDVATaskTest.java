/*
 * Runs DeployDVATask.main against a fresh copy of a test Oracle home for each test and captures
 * what it prints. Each test then checks the commands that standinLog reads back from the home, and
 * the edits made to server.xml and http-web-site.xml in one OC4J config directory. Between them
 * the tests cover a first deploy and a repeat, a home without EM home or service, a home with no
 * oc4j tree, and the stop and start options. ORACLE_HOME is cleared after each test so nothing
 * carries over to the next copy.
 */
package oracle.security.datval.dvca.backend;

import static oracle.security.datval.dvca.DvcaJobsTest.assertInOrder;
import static oracle.security.datval.dvca.DvcaJobsTest.copyHome;
import static oracle.security.datval.dvca.DvcaJobsTest.standinLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.security.datval.dvca.util.StringUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployDVATaskTest {

  @TempDir
  Path dir;

  /**
   * Set anew by setUp for every test, so edits and logs from one test never reach another.
   */
  Path home;
  Path config;

  @BeforeEach
  void setUp() throws Exception {
    home = copyHome(dir);
    config = home.resolve("oc4j/j2ee/OC4J_DBConsole_localhost_orcl/config");
  }

  @AfterEach
  void tearDown() {
    // StandinDriver prefers the ORACLE_HOME system property over the environment, so a value
    // naming this test's temp home must not reach the next test.
    System.clearProperty("ORACLE_HOME");
  }

  /**
   * The extra arguments are appended after -oh and -logfile for this test's home. Only stdout is
   * captured and returned; stderr still goes to the console.
   */
  private String main(String... more) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(buf, true));
      String[] args = {"-oh", home.toString(), "-logfile", home.resolve("dvca.log").toString()};
      String[] all = new String[args.length + more.length];
      System.arraycopy(args, 0, all, 0, args.length);
      System.arraycopy(more, 0, all, args.length, more.length);
      DeployDVATask.main(all);
    }
    finally {
      // Restored even when main throws, so a failed test does not swallow later output.
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  void deployRegistersTheWebApp() throws Exception {
    // The files are read before the first run so the .dvca backups can be compared with the
    // untouched content.
    String server = Files.readString(config.resolve("server.xml"));
    String webSite = Files.readString(config.resolve("http-web-site.xml"));
    main("-service", "orcl");
    assertInOrder(standinLog(home), "emctl getemhome", "isqlplusctl stop", "emctl stop dbconsole");
    // The dva application must be the last child of application-server, with its ear under the
    // copied home's dv/jlib.
    assertInOrder(Files.readString(config.resolve("server.xml")), "<application-server>",
                  "<application auto-start=\"true\" name=\"dva\" path=\"" + home
                    + "/dv/jlib/dva_webapp.ear\"/></application-server>");
    assertInOrder(Files.readString(config.resolve("http-web-site.xml")), "<web-site>",
                  "<web-app application=\"dva\" load-on-startup=\"true\" name=\"dva_webapp\""
                    + " root=\"/dva\"/></web-site>");
    // Each .dvca file holds the file exactly as it was before the run.
    assertEquals(server, Files.readString(config.resolve("server.xml.dvca")));
    assertEquals(webSite, Files.readString(config.resolve("http-web-site.xml.dvca")));

    // a second run keeps the first backups and registers nothing twice
    String deployedServer = Files.readString(config.resolve("server.xml"));
    String deployedWebSite = Files.readString(config.resolve("http-web-site.xml"));
    main("-service", "orcl");
    // After the second run the backups must still hold the pre-deploy content, not the already
    // edited files.
    assertEquals(server, Files.readString(config.resolve("server.xml.dvca")));
    assertEquals(webSite, Files.readString(config.resolve("http-web-site.xml.dvca")));
    assertEquals(deployedServer, Files.readString(config.resolve("server.xml")));
    assertEquals(deployedWebSite, Files.readString(config.resolve("http-web-site.xml")));
  }

  @Test
  void withoutEmHomeTheInstanceComesFromTheHostNameAndTheSid() throws Exception {
    // this emctl writes more to stdout and stderr than a pipe holds, and no EMHOME
    Path emctl = home.resolve("bin/emctl");
    Files.delete(emctl);
    Files.writeString(emctl, "#!/bin/sh\ni=0\nwhile [ $i -lt 10000 ]; do\n"
                               + "  echo \"line $i\"; echo \"line $i\" >&2; i=$((i+1))\ndone\n");
    // Without the executable bit, running the new script would fail with the "Permission denied"
    // text that the last assertion rules out.
    emctl.toFile().setExecutable(true);
    // The script writes 10000 lines to each stream. If the task does not drain both pipes it
    // hangs, and the preemptive timeout turns that hang into a failure after 30 seconds.
    String out = assertTimeoutPreemptively(Duration.ofSeconds(30),
        () -> main("-jdbc_str", "jdbc:oracle:thin:@localhost:1521:orcl"));
    // With no EM home printed, the instance is built from the host name and the SID from the JDBC
    // string. For example, a host named myhost gives resolved=myhost_orcl; the pattern allows no
    // colon or whitespace before _orcl.
    assertTrue(Pattern.compile("DEPLOY_DVA get EM home instance null, resolved=[^:\\s]+_orcl\\R")
                 .matcher(out).find(), out);
    assertFalse(out.contains("Permission denied"), out);
  }

  @Test
  void homeWithoutOc4jFails() throws Exception {
    try (Stream<Path> files = Files.walk(home.resolve("oc4j"))) {
      // Reverse order puts oc4j/j2ee/x before oc4j/j2ee and both before oc4j, so each directory is
      // empty by the time it is deleted.
      for (Path file : files.sorted((a, b) -> b.compareTo(a)).toArray(Path[]::new)) {
        Files.delete(file);
      }
    }
    String out = main("-service", "orcl");
    assertTrue(out.contains("DVCA_ERROR:java.lang.Exception: " + StringUtil.getLabel("ERROR_DVA_OC4J_HOME")), out);
    // The failure must come before any command is run.
    assertEquals("", standinLog(home));
  }

  @Test
  void stopAndStartOc4jRunOnlyEmctl() throws Exception {
    main("-service", "orcl", "stopoc4j");
    // The log grows across runs within a test, so the second check includes the line from the
    // first run.
    assertEquals("emctl stop dbconsole\n", standinLog(home));
    main("-service", "orcl", "startoc4j");
    assertEquals("emctl stop dbconsole\nemctl start dbconsole\n", standinLog(home));
  }
}
