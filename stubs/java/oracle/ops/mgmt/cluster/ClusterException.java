/*
 * Stand-in for the cluster software's ClusterException (not the real one): a failure to find this host's name.
 */
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception {
  private static final long serialVersionUID = 1L;

  public ClusterException(String message, Throwable cause) {
    super(message, cause);
  }
}
