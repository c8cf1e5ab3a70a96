/*
 * Checked ClientException for an argument the store cannot use; it carries only a message and no
 * cause.
 */
package oracle.cluster.jwccred.common;

/**
 * An argument that names nothing the store holds, or that the store cannot keep.
 */
public class InvalidArgumentException extends ClientException {
  private static final long serialVersionUID = 1L;

  public InvalidArgumentException(String message) {
    super(message);
  }
}
