/*
 * Stand-in for the cluster software's ClusterwareInfo (not the real one): the Oracle base, the
 * oracle_base of cluster.properties in the CRS home, a relative one taken from the home.
 */
package oracle.cluster.deployment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.cluster.install.InstallException;

public class ClusterwareInfo {

  /**
   * The version is not read: the stand-in has one Oracle base.
   */
  public String getOracleBaseLoc(String crsHome, String version) throws InstallException {
    final Properties properties = new Properties();
    try (InputStream in = new FileInputStream(Paths.get(crsHome, "cluster.properties").toFile())) {
      properties.load(in);
    } catch (IOException e) {
      throw new InstallException(e.getMessage(), e);
    }
    final String base = properties.getProperty("oracle_base");
    if (base == null) {
      throw new InstallException("cluster.properties names no oracle_base");
    }
    return Paths.get(crsHome).resolve(base).toString();
  }
}
