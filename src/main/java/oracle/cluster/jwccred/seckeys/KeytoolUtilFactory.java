package oracle.cluster.jwccred.seckeys;

import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.jwccred.seckeys.impl.CRSKeytoolUtil;

/**
 * <p>
 * Factory for creating KeyToolUtil instances.
 * </p>
 */
public class KeytoolUtilFactory {

  /**
   * @return CRSKeytoolUtil
   * @throws StoreException
   */
  public static CRSKeytoolUtil getCRSKeytoolUtilInstance() throws StoreException {
    return new CRSKeytoolUtil();
  }
  
  /**
   * @param rootDomain
   * @return CRSKeytoolUtil
   * @throws StoreException
   */
  public static CRSKeytoolUtil getCRSKeytoolUtilInstance(String rootDomain) throws StoreException {
    return new CRSKeytoolUtil(rootDomain);
  }
  
  /**
   * @param rootDomain
   * @param guid
   * @param node
   * @param rootcertLoc location of the root certificate
   * @param keepCert
   * @return CRSKeytoolUtil
   * @throws StoreException
   */
  public static CRSKeytoolUtil getCRSKeytoolUtilInstance(String rootDomain, String guid, String node, CRSKeytool.RootCertLocation rootcertLoc, boolean keepCert) throws StoreException {
    // Values pass through unchanged. CRSKeytoolCtl passes null for the domain, guid and node when
    // those arguments were not given.
    return new CRSKeytoolUtil(rootDomain, guid, node, rootcertLoc, keepCert);
  }
}
