/*
 * Stand-in for the cluster software's Util (not the real one): the CRS home, named by the system
 * property CRS_HOME or else the environment variable CRS_HOME; the home's owner; a user's primary
 * group.
 */
package oracle.ops.mgmt.has;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Util {

  public String getCRSHome() throws UtilException {
    final String home = System.getProperty("CRS_HOME", System.getenv("CRS_HOME"));
    if (home == null || !new File(home).isDirectory()) {
      throw new UtilException("CRS_HOME does not name a folder: " + home);
    }
    return home;
  }

  /**
   * The owner of the CRS home. The second argument is not read.
   */
  public String getOracleUser(String crsHome, String unused) throws UtilException {
    try {
      return Files.getOwner(Paths.get(crsHome)).getName();
    } catch (IOException e) {
      throw new UtilException(e.getMessage(), e);
    }
  }

  /**
   * The user's primary group, as "id -gn" prints it.
   */
  public String getPrimaryGroup(String user) throws UtilException {
    try {
      final Process process = new ProcessBuilder("id", "-gn", user).redirectErrorStream(true).start();
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final InputStream in = process.getInputStream();
      final byte[] buffer = new byte[256];
      for (int n; (n = in.read(buffer)) > 0;) {
        output.write(buffer, 0, n);
      }
      if (process.waitFor() != 0) {
        throw new UtilException("id -gn " + user + ": " + output.toString().trim());
      }
      return output.toString().trim();
    } catch (IOException | InterruptedException e) {
      throw new UtilException(e.getMessage(), e);
    }
  }
}
