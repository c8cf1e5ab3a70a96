package oracle.cluster.jwccred.users;

import java.net.PasswordAuthentication;

import oracle.cluster.jwccred.common.StoreException;

/**
 * The user accounts of a credentials domain.
 */
public interface CredentialsControl {

  /**
   * @return the user's name and password
   * @throws UserNotFoundException when the domain has no such user
   */
  PasswordAuthentication getAuthentication(String user) throws UserNotFoundException, StoreException;

  /**
   * @throws UserAlreadyExistsException when the domain has that user already
   */
  void addCredential(PasswordAuthentication authentication) throws UserAlreadyExistsException, StoreException;

  /**
   * @throws UserNotFoundException when the domain has no such user
   */
  void updateCredential(PasswordAuthentication authentication) throws UserNotFoundException, StoreException;
}
