/*
 * Stand-in for the cluster software's UtilException (not the real one): a failure to find the CRS home, its owner or a group.
 */
package oracle.ops.mgmt.has;

public class UtilException extends Exception {
  private static final long serialVersionUID = 1L;

  public UtilException(String message) {
    super(message);
  }

  public UtilException(String message, Throwable cause) {
    super(message, cause);
  }
}
