package oracle.security.datval.dvca.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * String helpers: message labels, password decoding, time stamps and file contents.
 */
public class StringUtil {

  /**
   * The one shared instance
   */
  private static final StringUtil INSTANCE = new StringUtil();

  public static StringUtil getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the text of a message key from the DvcaMsg bundle of the default locale, or the key
   * itself when the bundle has no such key.
   */
  public static String getLabel(String key) {
    try {
      return ResourceBundle.getBundle(DvcaMsg.class.getName()).getString(key);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }

  /**
   * Decodes a password that was given Base64-encoded (UTF-8) on the command line.
   */
  public static String decode(String encoded) {
    return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
  }

  /**
   * The current date and time as "yyyy-MM-dd HH:mm:ss".
   */
  public String fromCurrentDateTimeSeconds() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /**
   * Reads a whole file. A read error gives null when quiet, else it is thrown.
   */
  public String getFileAsString(String file, boolean quiet) throws IOException {
    try {
      return new String(Files.readAllBytes(Paths.get(file)));
    }
    catch (IOException e) {
      if (quiet) {
        return null;
      }
      throw e;
    }
  }
}
