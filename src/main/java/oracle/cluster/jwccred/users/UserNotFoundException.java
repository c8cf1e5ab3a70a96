/*
 * ClientException for naming a user the domain does not hold; it carries only a message.
 */
package oracle.cluster.jwccred.users;

import oracle.cluster.jwccred.common.ClientException;

public class UserNotFoundException extends ClientException {
  private static final long serialVersionUID = 1L;

  public UserNotFoundException(String message) {
    super(message);
  }
}
