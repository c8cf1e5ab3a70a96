/*
 * Stand-in for the cluster software's Version (not the real one): a plain value, which the
 * stand-in's ClusterwareInfo does not read.
 */
package oracle.ops.mgmt.cluster;

public class Version {

  public static String getCurrentVersion() {
    return "1.0";
  }
}
