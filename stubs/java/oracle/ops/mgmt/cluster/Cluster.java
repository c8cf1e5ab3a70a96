/*
 * Stand-in for the cluster software's Cluster (not the real one): this machine's host name, up to
 * its first dot.
 */
package oracle.ops.mgmt.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Cluster {

  public static String getHostName() throws ClusterException {
    try {
      final String name = InetAddress.getLocalHost().getHostName();
      final int dot = name.indexOf('.');
      return (dot < 0) ? name : name.substring(0, dot);
    } catch (UnknownHostException e) {
      throw new ClusterException(e.getMessage(), e);
    }
  }
}
