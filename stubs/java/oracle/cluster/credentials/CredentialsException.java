/*
 * Stand-in for the cluster software's CredentialsException (not the real one): a failure of the credential store.
 */
package oracle.cluster.credentials;

public class CredentialsException extends Exception {
  private static final long serialVersionUID = 1L;

  public CredentialsException(String message, Throwable cause) {
    super(message, cause);
  }
}
