/*
 * Tests command line parsing and validation in CommandArguments without a full run. Most cases go
 * through validated, which parses, points the log into a temporary directory and validates.
 * Prompted passwords are fed through a swapped System.in, with a time limit so that a prompt
 * waiting for input fails the test instead of hanging it. The remaining cases call the parsing
 * methods or getResolvedService directly.
 */
package oracle.security.datval.dvca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import oracle.security.datval.dvca.util.StringUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandArgumentsTest {

  /**
   * JUnit creates a new empty directory for each test. It serves as the home and holds the log.
   */
  @TempDir
  Path dir;

  private CommandArguments validated(String... args) throws Exception {
    CommandArguments cmdArgs = new CommandArguments();
    cmdArgs.processArguments(args);
    // The log file is set after parsing and before validation, so validation has a writable log
    // under the temporary directory.
    cmdArgs.setLogfile(dir.resolve("dvca.log").toString());
    cmdArgs.validateArguments();
    return cmdArgs;
  }

  @Test
  void optionWithoutOwnerIsRefused() throws Exception {
    // The option action is given a home, a password, a URL and the SYS password, but no
    // -owner_account, so validation must refuse it.
    assertFalse(validated("-action", "option", "-oh", dir.toString(), "-owner_passwd", "YQ==",
                          "-jdbc_str", "jdbc:oracle:oci:@orcl", "-sys_passwd", "YQ==").isValArg());
  }

  @Test
  void enableWithoutDatabaseIsRefusedWithSysConnectionError() throws Exception {
    CommandArguments cmdArgs = validated("-action", "enable", "-service", "orcl",
                                         "-owner_account", "owner", "-owner_passwd", "YQ==",
                                         "-sys_passwd", "YQ==");
    // No database answers for orcl, so the SYS login fails during validation.
    assertFalse(cmdArgs.isValArg());
    // the owner login is not tried after the SYS login failed
    assertEquals(2, cmdArgs.getErrors().size());
    // The first recorded error is the ERROR_SYS_CONN text, compared through getLabel so that the
    // test follows the message table.
    assertEquals(StringUtil.getLabel("ERROR_SYS_CONN"), cmdArgs.getErrors().get(0));
  }

  @Test
  void deinstallWithPasswordHomeAndServiceIsAccepted() throws Exception {
    // Deinstall is accepted here with only the SYS password, a home and a service.
    assertTrue(validated("-action", "deinstall", "-sys_passwd", "YQ==", "-oh", dir.toString(),
                         "-service", "orcl").isValArg());
  }

  /**
   * Validates an option command line whose passwords are asked for, with the input piped in.
   */
  private CommandArguments promptedOption(String input, String... more) {
    // The fixed option arguments leave out all passwords so that validation prompts for them, and
    // more adds extra arguments at the end.
    String[] args = Stream.concat(Stream.of("-action", "option", "-oh", dir.toString(), "-jdbc_str",
                                            "jdbc:oracle:oci:@orcl", "-owner_account", "dvowner"),
                                  Stream.of(more)).toArray(String[]::new);
    InputStream in = System.in;
    try {
      // Each line of input answers one prompt in turn.
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      // The preemptive timeout runs validation in another thread and fails after ten seconds if a
      // prompt is still waiting.
      return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> validated(args));
    }
    finally {
      // The real standard input is restored even when validation throws or times out.
      System.setIn(in);
    }
  }

  @Test
  void optionPromptsReadThePipedPasswordsInTurn() throws Exception {
    // The three lines go to SYS, the owner and the account manager, in that order.
    CommandArguments cmdArgs = promptedOption("sys\nowner\nmanager\n",
                                              "-acctmgr_account", "dvacctmgr");
    assertTrue(cmdArgs.isValArg());
    assertEquals("sys", cmdArgs.getSysPass());
    assertEquals("owner", cmdArgs.getOwnerPass());
    assertEquals("manager", cmdArgs.getAcctMgrPass());

    // without an account manager, the owner's prompted password serves it too
    cmdArgs = promptedOption("sys\nowner\n");
    assertTrue(cmdArgs.isValArg());
    assertEquals("owner", cmdArgs.getAcctMgrPass());

    // the input ends before the owner password
    cmdArgs = promptedOption("sys\n");
    assertFalse(cmdArgs.isValArg());
    assertNull(cmdArgs.getOwnerPass());
  }

  @Test
  void racnodeKeepsThePartBeforeTheFirstDot() throws Exception {
    CommandArguments cmdArgs = new CommandArguments();
    // node1.example.com is cut at its first dot to give node1, and setting a node is enough to
    // make the run a RAC run.
    cmdArgs.processArguments(new String[] {"-racnode", "node1.example.com"});
    assertEquals("node1", cmdArgs.getRacNode());
    assertTrue(cmdArgs.isRacEnvironment());
  }

  @Test
  void passwordsAreDecodedUnlessNodecrypt() throws Exception {
    CommandArguments cmdArgs = new CommandArguments();
    // Passwords given on the command line are Base64-decoded while they are parsed, and the
    // assertions expect the decoded text.
    cmdArgs.processArguments(new String[] {"-sys_passwd", "c2VjcmV0", "-owner_passwd", "b3du"});
    assertEquals("secret", cmdArgs.getSysPass());
    assertEquals("own", cmdArgs.getOwnerPass());

    cmdArgs = new CommandArguments();
    // -nodecrypt keeps the password exactly as typed.
    cmdArgs.processArguments(new String[] {"-sys_passwd", "c2VjcmV0", "-nodecrypt"});
    assertEquals("c2VjcmV0", cmdArgs.getSysPass());
  }

  @Test
  void resolvedServiceComesFromServiceOrJdbcUrl() throws Exception {
    CommandArguments cmdArgs = new CommandArguments();
    // With neither a service nor a URL set, the exception message is the ERROR_DVA_SERVICE text.
    assertEquals(StringUtil.getLabel("ERROR_DVA_SERVICE"),
                 assertThrows(Exception.class, cmdArgs::getResolvedService).getMessage());

    // This URL has no @, so there is no service name to take, and the message is the
    // ERROR_DVA_JDBC text.
    cmdArgs.setJdbcUrl("jdbc:oracle:oci:orcl");
    assertEquals(StringUtil.getLabel("ERROR_DVA_JDBC"),
                 assertThrows(Exception.class, cmdArgs::getResolvedService).getMessage());

    // With a thin URL, the host and port in front of the service are dropped, leaving orcl.
    cmdArgs.setJdbcUrl("jdbc:oracle:thin:@dbhost:1521:orcl");
    assertEquals("orcl", cmdArgs.getResolvedService());
  }
}
