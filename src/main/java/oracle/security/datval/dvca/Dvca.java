package oracle.security.datval.dvca;

import oracle.security.datval.dvca.backend.BaseAction;
import oracle.security.datval.dvca.backend.DeinstallAction;
import oracle.security.datval.dvca.backend.EnableAction;
import oracle.security.datval.dvca.backend.PostOptionAction;

/**
 * The start of dvca: reads the command line and runs the action it asks for.
 */
public class Dvca {

  public static void main(String[] args) {
    System.exit(run(args));
  }

  /**
   * Runs one command line.
   * @return the exit status: 0 when the action ran, 1 otherwise
   */
  public static int run(String[] args) {

    CommandArguments cmdArgs = new CommandArguments();

    try {
      cmdArgs.processArguments(args);
    }
    catch (Exception e) {
      System.err.println(e);
      cmdArgs.printUsage();
      return 1;
    }

    cmdArgs.validateArguments();

    if (!cmdArgs.isValArg() || cmdArgs.getAction() == null) {
      cmdArgs.printErrors();
      cmdArgs.printUsage();
      return 1;
    }

    DvcaSession session = new DvcaSession();
    session.setArgs(cmdArgs);

    // validateArguments accepts only the five actions below.
    String action = cmdArgs.getAction();
    BaseAction act;

    if (action.equals(CommandArguments.ACTION_OPTION)
        || action.equals(CommandArguments.ACTION_OPTION_RAC)) {
      act = new PostOptionAction(session);
    }
    else if (action.equals(CommandArguments.ACTION_ENABLE)) {
      act = new EnableAction(session, true);
    }
    else if (action.equals(CommandArguments.ACTION_DISABLE)) {
      act = new EnableAction(session, false);
    }
    else {
      act = new DeinstallAction(session);
    }

    try {
      act.execute();
    }
    catch (Exception e) {
      cmdArgs.printErrors();
      return 1;
    }

    cmdArgs.printErrors();
    return 0;
  }
}
