/*
 * Checks that the dvca command line fails with exit status 1 and prints its usage text. The help
 * and unknown-option cases run in a child JVM so the real exit status can be read. The
 * missing-argument cases call Dvca.run in this JVM with stdout and stderr captured.
 */
package oracle.security.datval.dvca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DvcaTest {

  @TempDir
  Path dir;

  @Test
  void helpAndUnknownOptionPrintTheUsage() throws Exception {
    for (String option : new String[] {"-help", "-bogus"}) {
      // Starts the JVM the test runs on with target/classes as a relative class path, so the tests
      // must run from the directory that holds target.
      Process proc = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                                          + File.separator + "java",
                                        "-cp", "target/classes", Dvca.class.getName(), option)
                       .redirectErrorStream(true).start();
      // Output is read to the end before waitFor, so the child cannot block on a full pipe.
      // Because stderr is merged in, the usage text is found on whichever stream it was printed
      // to.
      String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(1, proc.waitFor());
      assertTrue(out.startsWith("Usage:\n1. dvca -action option"), out);
    }
  }

  @Test
  void missingArgumentsPrintTheErrorsAndTheUsage() throws Exception {
    // The original streams are saved so the finally block can restore them; otherwise later tests
    // would print into buf.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(buf, true));
      // Both streams go to one buffer, so the checks hold whichever stream run writes to.
      System.setErr(new PrintStream(buf, true));
      // Every option is given, but -oh names a path never created under the temp dir, so the home
      // check must fail.
      assertEquals(1, Dvca.run(new String[] {
        "-action", "option", "-oh", dir.resolve("nonexistent").toString(),
        "-owner_account", "a", "-owner_passwd", "YQ==", "-jdbc_str", "jdbc:oracle:oci:@orcl",
        "-sys_passwd", "YQ==", "-logfile", dir.resolve("dvca.log").toString()}));
      assertTrue(buf.toString().contains("The Oracle home is not a directory"), buf.toString());
      assertTrue(buf.toString().contains("6. dvca -help"), buf.toString());

      // no action at all
      buf.reset();
      // An empty argument list must also give status 1 and nothing before the usage text.
      assertEquals(1, Dvca.run(new String[0]));
      assertTrue(buf.toString().startsWith("Usage:"), buf.toString());
    }
    finally {
      System.setOut(out);
      System.setErr(err);
    }
  }
}
