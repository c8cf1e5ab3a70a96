/*
 * Stand-in for the cluster software's ClusterUtil (not the real one): the cluster's GUID, the
 * cluster_guid of cluster.properties in the CRS home, and this node's name, the host name.
 */
package oracle.ops.mgmt.has;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterException;

public class ClusterUtil {

  public String getClusterGUID() throws ClusterUtilException {
    final Properties properties = new Properties();
    try (InputStream in = new FileInputStream(Paths.get(new Util().getCRSHome(), "cluster.properties").toFile())) {
      properties.load(in);
    } catch (UtilException | IOException e) {
      throw new ClusterUtilException(e.getMessage(), e);
    }
    final String guid = properties.getProperty("cluster_guid");
    if (guid == null) {
      throw new ClusterUtilException("cluster.properties names no cluster_guid");
    }
    return guid;
  }

  public String getLocalNodeName() throws ClusterUtilException {
    try {
      return Cluster.getHostName();
    } catch (ClusterException e) {
      throw new ClusterUtilException(e.getMessage(), e);
    }
  }
}
