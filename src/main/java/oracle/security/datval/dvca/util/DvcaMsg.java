/*
 * English texts for dvca's message keys. StringUtil.getLabel loads this bundle for the default
 * locale and gives back the key itself when a key is missing here. The actions take their failure
 * keys from this table, for example ERROR_ENABLE_GENERAL for EnableAction and DVCA_ERROR for
 * BaseAction. The tests compare the printed errors with these texts, so changing a text changes
 * what they expect.
 */
package oracle.security.datval.dvca.util;

import java.util.ListResourceBundle;

/**
 * The English messages of dvca.
 */
public class DvcaMsg extends ListResourceBundle {

  /**
   * Each row pairs a key with its text. Renaming a key without changing the code that looks it up
   * makes getLabel return the bare key instead of the text.
   */
  private static final Object[][] CONTENTS = {
    {"CONNECT_SYS_PASSWORD", "Enter SYS password: "},
    {"CONNECT_OWNER_PASSWORD", "Enter DV owner password: "},
    {"CONNECT_ACCTMGR_PASSWORD", "Enter DV account manager password: "},
    {"CONNECT_MISSING_SYS_PASSWORD", "No SYS password was entered"},
    {"CONNECT_MISSING_OWNER_PASSWORD", "No DV owner password was entered"},
    {"CONNECT_MISSING_ACCTMGR_PASSWORD", "No DV account manager password was entered"},
    {"USAGE_INSTRUCTIONS", "Usage:"},
    {"ERROR_PARAMETER", "Unknown parameter"},
    {"ERROR_SYS_CONN", "Cannot connect as SYS"},
    {"ERROR_DVSYS_CONN", "Cannot connect as DVSYS"},
    {"ERROR_OWNER_CONN", "Cannot connect as the DV owner"},
    {"ERROR_ACCTMGR_CONN", "Cannot connect as the DV account manager"},
    {"ERROR_LOG_FILE", "Cannot write the log file"},
    {"ERROR_DIR_ORACLE", "The Oracle home is not a directory"},
    {"ERROR_DIR_DATA", "The data directory is not a directory"},
    {"ERROR_DVA_SERVICE", "Neither a service nor a JDBC connection string was given"},
    {"ERROR_DVA_JDBC", "The JDBC connection string names no service after @"},
    {"ERROR_DVA_ORACLE_HOME", "No Oracle home was given"},
    {"ERROR_DVA_OC4J_HOME", "The OC4J home <oracle_home>/oc4j is not a directory"},
    {"TASK_START", "Task start:"},
    {"ERROR_TASK_GENERAL", "Task failed:"},
    {"DVCA_ERROR", "dvca error"},
    {"ERROR_INSTALL_GENERAL", "The configuration failed"},
    {"ERROR_ENABLE_GENERAL", "Enabling or disabling failed"},
    {"ERROR_DEINSTALL_GENERAL", "The removal failed"},
  };

  /**
   * ListResourceBundle builds its key lookup from these rows.
   */
  protected Object[][] getContents() {
    return CONTENTS;
  }
}
