/*
 * Supplies BaseX509TrustManager with a JKS trust store read from a file, through the same loader
 * as JKSStoreFileKeyManager. The default constructor takes the truststore path and store password
 * from TLSConfiguration at construction time.
 */
package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A trust manager over the certificates of a trust store file.
 */
public class JKSStoreFileTrustManager extends BaseX509TrustManager {
	private final String m_path;
	private final char[] m_password;

	/**
	 * The truststore that {@link TLSConfiguration} names, under the store password.
	 */
	public JKSStoreFileTrustManager() {
		this( TLSConfiguration.getInstance().getTrustStorePath(), TLSConfiguration.getInstance().getStorePassword() );
	}

	public JKSStoreFileTrustManager( String path, char[] password ) {
		m_path = path;
		m_password = password;
	}

	@Override
	protected KeyStore getTrustStore() throws GeneralSecurityException, IOException {
		// Reads the file anew on each call.
		return JKSStoreFileKeyManager.load( m_path, m_password );
	}
}
