/*
 * Generates random passwords of letters and digits that must satisfy a caller's pattern, by
 * rejection: the whole array is redrawn until the regex matches all of it. The regex must be
 * satisfiable by length such characters, or the loop never ends; for example, a regex that demands
 * a symbol never matches.
 */
package oracle.cluster.jwccred.helpers;

import java.nio.CharBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

public final class PasswordGeneratorHelper {

  private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private PasswordGeneratorHelper() {
  }

  /**
   * @return length random letters and digits, drawn again until they match the regex
   */
  public static char[] generateRandomPassword(int length, String regex) throws NoSuchAlgorithmException {
    final SecureRandom random = SecureRandom.getInstanceStrong();
    final Pattern pattern = Pattern.compile(regex);
    final char[] password = new char[length];
    do {
      for (int i = 0; i < length; i++) {
        // Each character is drawn uniformly from the 62 in CHARACTERS.
        password[i] = CHARACTERS.charAt(random.nextInt(CHARACTERS.length()));
      }
    } while (!pattern.matcher(CharBuffer.wrap(password)).matches());
    return password;
  }
}
