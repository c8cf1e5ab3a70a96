/*
 * ClientException for adding a user name the domain already holds; it carries only a message.
 */
package oracle.cluster.jwccred.users;

import oracle.cluster.jwccred.common.ClientException;

public class UserAlreadyExistsException extends ClientException {
  private static final long serialVersionUID = 1L;

  public UserAlreadyExistsException(String message) {
    super(message);
  }
}
