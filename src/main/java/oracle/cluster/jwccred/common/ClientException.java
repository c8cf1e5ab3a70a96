/*
 * Checked exception for a request the caller got wrong, as opposed to a store failure; it carries
 * only a message.
 */
package oracle.cluster.jwccred.common;

/**
 * A request that cannot be served as it was made, such as an unknown alias or user.
 */
public class ClientException extends Exception {
  private static final long serialVersionUID = 1L;

  public ClientException(String message) {
    super(message);
  }
}
