/*
 * Checked exception for failures of the store or its tools. The two-argument form keeps the
 * underlying exception as its cause, which is how credential and certificate errors are wrapped.
 */
package oracle.cluster.jwccred.common;

/**
 * A failure of the credential store, of a key store file or of a tool that works on them.
 */
public class StoreException extends Exception {
  private static final long serialVersionUID = 1L;

  public StoreException() {
  }

  public StoreException(String message) {
    super(message);
  }

  public StoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
