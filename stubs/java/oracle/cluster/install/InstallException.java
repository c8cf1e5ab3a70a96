/*
 * Stand-in for the cluster software's InstallException (not the real one): a failure to find the Oracle base.
 */
package oracle.cluster.install;

public class InstallException extends Exception {
  private static final long serialVersionUID = 1L;

  public InstallException(String message) {
    super(message);
  }

  public InstallException(String message, Throwable cause) {
    super(message, cause);
  }
}
