/*
 * Reads and writes user passwords as USERPASS credentials in the cluster credential store, under
 * one domain path fixed at construction. Each method opens a CRSCredManagerHelper context and
 * closes it in finally. Passwords are stored as UTF-8 bytes and read back as char arrays. Reading
 * never creates anything, while writing creates missing domains and the set through
 * initCredentialsSet.
 */
package oracle.cluster.jwccred.users;

import java.nio.charset.StandardCharsets;

import oracle.cluster.credentials.CredentialsException;
import oracle.cluster.credentials.CredentialsFactory;
import oracle.cluster.credentials.CredentialsType;
import oracle.cluster.jwccred.common.CRSCredManagerHelper;
import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.util.NotExistsException;

/**
 * The accounts of a credentials domain: each user's password is the credential of that id in the
 * domain's USERPASS set.
 */
public class CRSCredManager {

  private final String m_domainPath;

  /**
   * @param subDomain the domain inside domain that holds the accounts; "" for domain itself
   */
  public CRSCredManager(String domain, String subDomain) {
    // For "a" and "b" the path is "a/b"; for "a" and "" it is "a".
    m_domainPath = subDomain.isEmpty() ? domain : domain + "/" + subDomain;
  }

  /**
   * @return the user's password, or null when the domain has no such user
   */
  public char[] getPassword(String user) throws StoreException {
    CRSCredManagerHelper.initContext();
    try {
      final byte[] password = CredentialsFactory.getInstance().getDomainByPath(m_domainPath)
          .getCredentialsSet(CredentialsType.USERPASS).getCredential(user);
      // The bytes are decoded as UTF-8, matching the encoding setPassword uses.
      return new String(password, StandardCharsets.UTF_8).toCharArray();
    } catch (NotExistsException e) {
      // A missing domain, set or user all give null, which CredentialsCtlImpl turns into
      // UserNotFoundException.
      return null;
    } catch (CredentialsException e) {
      throw new StoreException(e.getMessage(), e);
    } finally {
      CRSCredManagerHelper.finalizeContext();
    }
  }

  /**
   * Adds the user, or replaces the password of one that exists.
   */
  public void setPassword(String user, char[] password) throws StoreException {
    CRSCredManagerHelper.initContext();
    try {
      // initCredentialsSet opens its own context, which joins the session opened above.
      CRSCredManagerHelper.initCredentialsSet(CredentialsType.USERPASS, m_domainPath)
          .setCredential(user, new String(password).getBytes(StandardCharsets.UTF_8));
    } catch (CredentialsException e) {
      throw new StoreException(e.getMessage(), e);
    } finally {
      CRSCredManagerHelper.finalizeContext();
    }
  }
}
