/*
 * Stand-in for the cluster software's NotExistsException (not the real one): a domain, credentials set or credential that the store does not hold.
 */
package oracle.cluster.util;

public class NotExistsException extends Exception {
  private static final long serialVersionUID = 1L;

  public NotExistsException(String message) {
    super(message);
  }
}
