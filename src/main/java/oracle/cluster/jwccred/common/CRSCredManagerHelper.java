/*
 * Keeps one cluster credential session open across nested calls, and creates domains and
 * credential sets on demand. initContext and finalizeContext share the s_depth counter. The first
 * init opens the session and each later init only counts. The finalize that brings the count back
 * to zero closes it. So every init that returns must be paired with one finalize, usually in a
 * finally block. initCredentialsSet opens its own context, so inside another context it joins the
 * session already open.
 */
package oracle.cluster.jwccred.common;

import oracle.cluster.credentials.CredDomain;
import oracle.cluster.credentials.CredentialsException;
import oracle.cluster.credentials.CredentialsFactory;
import oracle.cluster.credentials.CredentialsSet;
import oracle.cluster.credentials.CredentialsType;
import oracle.cluster.util.NotExistsException;

/**
 * Sessions on the cluster credential store, and the making of domains and credentials sets.
 */
public final class CRSCredManagerHelper {

  /**
   * Contexts nest: only the outermost initContext opens a session, and only the matching
   * finalizeContext closes it.
   */
  private static int s_depth;

  private CRSCredManagerHelper() {
  }

  /**
   * If initSession throws, s_depth stays unchanged, so a caller whose initContext failed must not
   * call finalizeContext.
   */
  public static synchronized void initContext() throws StoreException {
    if (s_depth == 0) {
      try {
        CredentialsFactory.getInstance().initSession();
      } catch (CredentialsException e) {
        throw new StoreException(e.getMessage(), e);
      }
    }
    s_depth++;
  }

  public static synchronized void finalizeContext() throws StoreException {
    // The count drops before terminateSession runs. Even when closing fails, the count is back at
    // zero and the next initContext opens a fresh session.
    if (--s_depth == 0) {
      try {
        CredentialsFactory.getInstance().terminateSession();
      } catch (CredentialsException e) {
        throw new StoreException(e.getMessage(), e);
      }
    }
  }

  /**
   * Makes each missing level of the domain path ("a/b" is domain b in domain a), and the
   * credentials set of the given type in the last one.
   */
  public static CredentialsSet initCredentialsSet(CredentialsType type, String domainPath) throws StoreException {
    initContext();
    try {
      final CredentialsFactory factory = CredentialsFactory.getInstance();
      CredDomain domain = null;
      String path = "";
      // For "a/b/c" the loop looks up, or creates, "a", then "a/b", then "a/b/c". Parents
      // therefore exist before their children, and domain ends as the deepest level.
      for (String level : domainPath.split("/")) {
        path = path.isEmpty() ? level : path + "/" + level;
        try {
          domain = factory.getDomainByPath(path);
        } catch (NotExistsException e) {
          domain = factory.createDomain(path);
        }
      }
      // The set of the given type is fetched from the deepest domain or, when absent, created
      // there.
      try {
        return domain.getCredentialsSet(type);
      } catch (NotExistsException e) {
        return domain.createCredentialsSet(type);
      }
    } catch (CredentialsException e) {
      throw new StoreException(e.getMessage(), e);
    } finally {
      finalizeContext();
    }
  }
}
