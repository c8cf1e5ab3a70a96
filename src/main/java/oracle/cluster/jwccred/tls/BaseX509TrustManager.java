/*
 * Adapts a trust store supplied by a subclass into the JDK's X.509 trust manager. init builds a
 * TrustManagerFactory of the default algorithm from getTrustStore and keeps its first manager, to
 * which the three interface methods delegate. Calls made before init throw NullPointerException.
 * The trusted set is fixed at what the store held when init ran.
 */
package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An X509TrustManager that trusts the certificates of the trust store that the subclass gives.
 * init must run before the trust manager is used; every X509TrustManager call goes to the JDK's
 * trust manager.
 */
public abstract class BaseX509TrustManager implements X509TrustManager {
	private X509TrustManager m_trustMgr;

	protected abstract KeyStore getTrustStore() throws GeneralSecurityException, IOException;

	public void init() throws NoSuchAlgorithmException, KeyManagementException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		try {
			factory.init( getTrustStore() );
		} catch ( GeneralSecurityException | IOException e ) {
			// Load failures, including a KeyStoreException from a subclass, become
			// KeyManagementException with the cause kept, and m_trustMgr stays as it was.
			throw new KeyManagementException( e.getMessage(), e );
		}
		m_trustMgr = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
		m_trustMgr.checkClientTrusted( chain, authType );
	}

	@Override
	public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
		// Throws CertificateException when the chain does not lead to a certificate in the trust
		// store.
		m_trustMgr.checkServerTrusted( chain, authType );
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return m_trustMgr.getAcceptedIssuers();
	}
}
