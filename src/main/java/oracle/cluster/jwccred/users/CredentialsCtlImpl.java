/*
 * Applies the account rules on top of CRSCredManager, where a null password means there is no such
 * user. Getting a user fails when the user is missing, adding fails when the user is present, and
 * updating fails when the user is missing. Add and update then both write through setPassword.
 */
package oracle.cluster.jwccred.users;

import java.net.PasswordAuthentication;

import oracle.cluster.jwccred.common.StoreException;

/**
 * The user accounts that a CRSCredManager keeps.
 */
public class CredentialsCtlImpl implements CredentialsControl {

  private final CRSCredManager m_credManager;

  public CredentialsCtlImpl(CRSCredManager credManager) {
    m_credManager = credManager;
  }

  @Override
  public PasswordAuthentication getAuthentication(String user) throws UserNotFoundException, StoreException {
    final char[] password = m_credManager.getPassword(user);
    if (password == null) {
      throw new UserNotFoundException("User " + user + " does not exist.");
    }
    return new PasswordAuthentication(user, password);
  }

  @Override
  public void addCredential(PasswordAuthentication authentication) throws UserAlreadyExistsException, StoreException {
    // A null password marks the user name as free; a non-null one blocks the add.
    if (m_credManager.getPassword(authentication.getUserName()) != null) {
      throw new UserAlreadyExistsException("User " + authentication.getUserName() + " already exists.");
    }
    m_credManager.setPassword(authentication.getUserName(), authentication.getPassword());
  }

  @Override
  public void updateCredential(PasswordAuthentication authentication) throws UserNotFoundException, StoreException {
    // Called only for the UserNotFoundException it may throw; the returned value is discarded.
    getAuthentication(authentication.getUserName());
    m_credManager.setPassword(authentication.getUserName(), authentication.getPassword());
  }
}
