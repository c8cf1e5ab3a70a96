/*
 * Adapts a key store supplied by a subclass into the JDK's X.509 key manager. init builds a
 * KeyManagerFactory of the default algorithm from getKeyStore and getPassword and keeps its first
 * manager; every interface method then delegates to it. Before init, those methods throw
 * NullPointerException. The store is read only when init runs, so later changes to its source take
 * effect only after init runs again.
 */
package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * An X509KeyManager over the key store and password that the subclass gives. init must run
 * before the key manager is used; every X509KeyManager call goes to the JDK's key manager.
 */
public abstract class BaseX509KeyManager implements X509KeyManager {
	private X509KeyManager m_keyMgr;

	protected abstract KeyStore getKeyStore() throws GeneralSecurityException, IOException;

	/**
	 * @return the password of the key store and of its keys
	 */
	protected abstract char[] getPassword();

	public void init() throws NoSuchAlgorithmException, KeyManagementException {
		KeyManagerFactory factory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		try {
			// Here the password unlocks the keys; subclasses also use it to load the store. A
			// missing store file or a wrong password arrives as an exception from getKeyStore or
			// from this init.
			factory.init( getKeyStore(), getPassword() );
		} catch ( GeneralSecurityException | IOException e ) {
			// Load and key failures are rethrown as KeyManagementException with the original as
			// cause, leaving m_keyMgr as it was.
			throw new KeyManagementException( e.getMessage(), e );
		}
		// The cast requires the first manager to be an X509KeyManager; otherwise it throws
		// ClassCastException.
		m_keyMgr = (X509KeyManager) factory.getKeyManagers()[0];
	}

	@Override
	public String[] getClientAliases( String keyType, Principal[] issuers ) {
		return m_keyMgr.getClientAliases( keyType, issuers );
	}

	@Override
	public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket ) {
		return m_keyMgr.chooseClientAlias( keyType, issuers, socket );
	}

	@Override
	public String[] getServerAliases( String keyType, Principal[] issuers ) {
		return m_keyMgr.getServerAliases( keyType, issuers );
	}

	@Override
	public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket ) {
		return m_keyMgr.chooseServerAlias( keyType, issuers, socket );
	}

	@Override
	public X509Certificate[] getCertificateChain( String alias ) {
		return m_keyMgr.getCertificateChain( alias );
	}

	@Override
	public PrivateKey getPrivateKey( String alias ) {
		return m_keyMgr.getPrivateKey( alias );
	}
}
