/*
 * Stores and reads X.509 certificates as credentials in the cluster credential store, under the
 * domain given at construction plus a subdomain. Every public method opens a context with
 * CRSCredManagerHelper and closes it in finally, so a call made while another context is open
 * shares that session. getSharedKeySet finds the SHAREDKEY set, and toEntry turns the stored bytes
 * back into a TrustedCertificateEntry. None of the methods creates a missing domain or set.
 */
package oracle.cluster.jwccred.seckeys;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import oracle.cluster.credentials.CredentialsException;
import oracle.cluster.credentials.CredentialsFactory;
import oracle.cluster.credentials.CredentialsSet;
import oracle.cluster.credentials.CredentialsType;
import oracle.cluster.jwccred.common.CRSCredManagerHelper;
import oracle.cluster.jwccred.common.ClientException;
import oracle.cluster.jwccred.common.InvalidArgumentException;
import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.util.NotExistsException;

/**
 * The certificates that a credentials domain keeps: each is the DER encoding of the certificate,
 * kept as the credential of its alias in the SHAREDKEY set of domain/subDomain.
 */
public class CRSSecurityKeyManager {

  private final String m_domain;

  public CRSSecurityKeyManager(String domain) {
    m_domain = domain;
  }

  /**
   * A missing domain and a missing set both show as NotExistsException, which each caller maps to
   * its own exception.
   */
  private CredentialsSet getSharedKeySet(String subDomain) throws NotExistsException, CredentialsException {
    return CredentialsFactory.getInstance().getDomainByPath(m_domain + CRSKeytool.DOMAIN_SEP + subDomain)
        .getCredentialsSet(CredentialsType.SHAREDKEY);
  }

  private static TrustedCertificateEntry toEntry(byte[] encoded) throws CertificateException {
    // Parses the bytes with a CertificateFactory of type CRSKeytool.X509; bytes that are not a
    // certificate throw CertificateException.
    return new TrustedCertificateEntry(CertificateFactory.getInstance(CRSKeytool.X509)
        .generateCertificate(new ByteArrayInputStream(encoded)));
  }

  /**
   * @throws InvalidArgumentException when the domain holds no certificate under that alias
   */
  public TrustedCertificateEntry importTrustedCertificateEntry(String subDomain, String alias)
      throws InvalidArgumentException, StoreException {
    CRSCredManagerHelper.initContext();
    try {
      // A missing domain, set or alias all end in the InvalidArgumentException below, with the
      // store's message appended.
      return toEntry(getSharedKeySet(subDomain).getCredential(alias));
    } catch (NotExistsException e) {
      throw new InvalidArgumentException("No trusted certificate entry " + alias + " in " + m_domain
          + CRSKeytool.DOMAIN_SEP + subDomain + ": " + e.getMessage());
    } catch (CredentialsException | CertificateException e) {
      throw new StoreException(e.getMessage(), e);
    } finally {
      CRSCredManagerHelper.finalizeContext();
    }
  }

  /**
   * Keeps the certificate under the alias, replacing one that is there. The credentials set must
   * exist.
   *
   * @throws InvalidArgumentException when the certificate cannot be encoded
   */
  public void exportTrustedCertificateEntry(String subDomain, String alias, Certificate certificate)
      throws ClientException, StoreException {
    CRSCredManagerHelper.initContext();
    try {
      // setCredential takes the certificate's encoded form, which for an X.509 certificate is its
      // DER bytes.
      getSharedKeySet(subDomain).setCredential(alias, certificate.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new InvalidArgumentException(e.getMessage());
    } catch (NotExistsException | CredentialsException e) {
      throw new StoreException(e.getMessage(), e);
    } finally {
      CRSCredManagerHelper.finalizeContext();
    }
  }

  /**
   * @return every certificate of domain/subDomain, by alias, as an entry of the given type; entries
   *         of other types are left out
   */
  public <T extends KeyStore.Entry> Map<String, T> getKeyEntriesFromCredStore(String subDomain, Class<T> type)
      throws StoreException {
    CRSCredManagerHelper.initContext();
    try {
      final CredentialsSet set = getSharedKeySet(subDomain);
      final Map<String, T> entries = new HashMap<>();
      for (String alias : set.getCredentialIds()) {
        // A single credential that does not parse fails the whole call with StoreException.
        final KeyStore.Entry entry = toEntry(set.getCredential(alias));
        // toEntry always yields a TrustedCertificateEntry. Asking for TrustedCertificateEntry or
        // KeyStore.Entry therefore returns every alias, while asking for PrivateKeyEntry returns
        // an empty map.
        if (type.isInstance(entry)) {
          entries.put(alias, type.cast(entry));
        }
      }
      // An empty set gives an empty map.
      return entries;
    } catch (NotExistsException | CredentialsException | CertificateException e) {
      throw new StoreException(e.getMessage(), e);
    } finally {
      CRSCredManagerHelper.finalizeContext();
    }
  }
}
