/*
 * Stand-in for the cluster software's ClusterUtilException (not the real one): a failure to read the cluster's GUID or node name.
 */
package oracle.ops.mgmt.has;

public class ClusterUtilException extends Exception {
  private static final long serialVersionUID = 1L;

  public ClusterUtilException(String message) {
    super(message);
  }

  public ClusterUtilException(String message, Throwable cause) {
    super(message, cause);
  }
}
