package oracle.cluster.jwccred.seckeys.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import oracle.cluster.jwccred.common.ClientException;
import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.jwccred.seckeys.CRSKeytool;

/**
 * CRSKeytool utility methods
 */
public class CRSKeytoolUtil {
	/**
	 * Every operation delegates to this keytool. Each constructor sets it once and nothing
	 * replaces it.
	 */
	private CRSKeytool m_crskeytool; // CRSKeytool object
	
	/**
	 * Create CRSKeytoolUtil with the default CRSKeytool settings
	 * @throws StoreException
	 */
	public CRSKeytoolUtil() throws StoreException {
		// A StoreException from building the keytool propagates, so no instance exists without
		// one.
		this.m_crskeytool = new CRSKeytool();
	}
	/**
	 * Create CRSKeytoolUtil with specified root domain
	 * @param domain The root domain of the credentials store
	 * @throws StoreException
	 */
	public CRSKeytoolUtil(String domain) throws StoreException {
		this.m_crskeytool = new CRSKeytool(domain);
	}
	/**
	 * Create CRSKeytoolUtil with specified root domain, cluster GUID, node, root certificate location and keep flag
	 * @param domain The root domain of the credentials store
	 * @param clusterGuid The cluster GUID
	 * @param nodeName The node whose security directory is used
	 * @param rootcertLoc Location of root certificate to use
	 * @param keepExisting Keep the root wallet already on disk
	 * @throws StoreException
	 */
	public CRSKeytoolUtil(String domain, String clusterGuid, String nodeName, CRSKeytool.RootCertLocation rootcertLoc, boolean keepExisting) throws StoreException {
		this.m_crskeytool = new CRSKeytool(domain, clusterGuid, nodeName, rootcertLoc, keepExisting);
	}
	
	/**
	 * Generate the CRS root key
	 * @throws ClientException
	 * @throws StoreException
	 */
	public void generateRootKey() throws ClientException, StoreException {
		this.m_crskeytool.generateRootKey();
	}
	/**
	 * Rekey - export the root key pair, generate node key
	 * and update all trusted entries
	 * @throws ClientException
	 * @throws StoreException
	 */
	public void rekey() throws ClientException, StoreException {
		// The first two steps match generateNodeKey, and the trusted certificate export follows
		// them. A failure in any step throws and skips the steps after it.
		this.m_crskeytool.exportRootKeypair();
		this.m_crskeytool.generateNodeKey();
		this.m_crskeytool.exportTrustedCertificates();
	}
	/**
	 * Generate default node key
	 * @throws ClientException
	 * @throws StoreException
	 */
	public void generateNodeKey() throws ClientException, StoreException {
		// The root key pair is exported before the node key is generated, as in rekey. Unlike
		// rekey, trusted entries are not updated here.
		this.m_crskeytool.exportRootKeypair();
		this.m_crskeytool.generateNodeKey();
	}
	/**
	 * Update all trusted entries.
	 * @throws ClientException
	 * @throws StoreException
	 */
	public void exportTrustedEntries() throws ClientException, StoreException {
		this.m_crskeytool.exportTrustedCertificates();
	}
	/**
	 * Print the root public certificate
	 * @throws ClientException
	 * @throws StoreException
	 */
	public void printRootPublicCert() throws ClientException, StoreException {
		this.m_crskeytool.printRootPublicCert();
	}
	
	/**
	 * Get cluster root certificate
	 * @throws ClientException
	 * @throws StoreException
	 */
	public String getClusterRootCert() throws ClientException, StoreException {
		return this.m_crskeytool.getClusterRootCert();
	}
	
	/**
	 * Add a trusted certificate as a new trust entry in the truststore.
	 * @param alias Alias of the trust entry
	 * @param certificate_file File that contains the certificate
	 * @throws StoreException
	 */
	public void addTrustEntry(String alias, String certificate_file) throws StoreException {
		// The file holds the certificate as PEM or DER; CRSKeytool takes its DER in Base64, then the alias.
		try (InputStream in = new FileInputStream(certificate_file)) {
			final Certificate cert = CertificateFactory.getInstance(CRSKeytool.X509).generateCertificate(in);
			this.m_crskeytool.addTrustEntry(Base64.getEncoder().encodeToString(cert.getEncoded()), alias);
		} catch (IOException | CertificateException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
	/**
	 * Copy the JRE cacerts file.
	 * @param old_ts_password Password to open the default truststore
	 * @throws ClientException
	 * @throws StoreException
	 */
	public void copyJRECacerts(char[] old_ts_password) throws ClientException, StoreException {
		// The password array is passed on as is. This class neither copies nor clears it.
		this.m_crskeytool.copyJRECacerts(old_ts_password);
	}
	
	/**
	 * Get the file path of the security store directory.
	 * @return The security store directory
	 */
	public String getSecurityDirectory() {
		// The path getters declare no checked exceptions, unlike the store operations above.
		return this.m_crskeytool.getSecurityDirectory();
	}
	/**
	 * Get the file path of the node keystore.
	 * @return The file path of the node keystore
	 */
	public String getKeystoreFile() {
		return this.m_crskeytool.getKeystoreFile();
	}
	/**
	 * Get the file path of the cluster truststore.
	 * @return The file path of the cluster truststore
	 */
	public String getTruststoreFile() {
		return this.m_crskeytool.getTruststoreFile();
	}
	/**
	 * Get the file path of the cacerts file.
	 * @return The file path of the cacerts file
	 */
	public String getCacertsFile() {
		return this.m_crskeytool.getCacertsFile();
	}
	/**
	 * Get the file path of the root wallet.
	 * @return The file path of the root wallet
	 */
	public String getRootWalletFile() {
		return this.m_crskeytool.getRootWalletFile();
	}
	/**
	 * Get the file path of the PEM file.
	 * @return The file path of the PEM file
	 */
	public String getPEMFile() {
		return this.m_crskeytool.getPEMFile();
	}
}
