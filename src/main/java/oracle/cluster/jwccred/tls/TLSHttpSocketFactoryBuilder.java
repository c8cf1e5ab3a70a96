/*
 * Builds one TLS SSLContext from an optional key manager, trust manager and random source, then
 * returns its client or server socket factory. Key manager slot (keystore or keyManager) and trust
 * manager slot (truststore or trustManager) each accept one setter call; a second call on a filled
 * slot throws IllegalStateException. The context is created on the first build or buildServer, so
 * setters called after that do not change it.
 */
package oracle.cluster.jwccred.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TLSHttpSocketFactoryBuilder {
	private SSLContext m_sslCtx;
	private BaseX509KeyManager m_keyMgr;
	private BaseX509TrustManager m_trustMgr;
	private SecureRandom m_secRandom;

	private TLSHttpSocketFactoryBuilder() {
	}

	public static TLSHttpSocketFactoryBuilder builder() {
		return new TLSHttpSocketFactoryBuilder();
	}

	public TLSHttpSocketFactoryBuilder keystore() {
		if ( m_keyMgr != null ) {
			throw new IllegalStateException();
		}
		m_keyMgr = new JKSStoreFileKeyManager();
		return this;
	}

	public TLSHttpSocketFactoryBuilder keystore( String path, char[] password ) {
		if ( m_keyMgr != null ) {
			throw new IllegalStateException();
		}
		m_keyMgr = new JKSStoreFileKeyManager( path, password );
		return this;
	}

	public TLSHttpSocketFactoryBuilder truststore() {
		if ( m_trustMgr != null ) {
			throw new IllegalStateException();
		}
		m_trustMgr = new JKSStoreFileTrustManager();
		return this;
	}

	public TLSHttpSocketFactoryBuilder truststore( String path, char[] password ) {
		if ( m_trustMgr != null ) {
			throw new IllegalStateException();
		}
		m_trustMgr = new JKSStoreFileTrustManager( path, password );
		return this;
	}

	/**
	 * Passing null leaves the slot empty, so a later keystore or keyManager call is still
	 * accepted.
	 */
	public TLSHttpSocketFactoryBuilder keyManager( BaseX509KeyManager mgr ) {
		if ( m_keyMgr != null ) {
			throw new IllegalStateException();
		}
		m_keyMgr = mgr;
		return this;
	}

	public TLSHttpSocketFactoryBuilder trustManager( BaseX509TrustManager mgr ) {
		if ( m_trustMgr != null ) {
			throw new IllegalStateException();
		}
		m_trustMgr = mgr;
		return this;
	}

	/**
	 * Same one-call rule as the manager setters; null keeps SSLContext's default randomness.
	 */
	public TLSHttpSocketFactoryBuilder secureRandom( SecureRandom random ) {
		if ( m_secRandom != null ) {
			throw new IllegalStateException();
		}
		m_secRandom = random;
		return this;
	}

	/**
	 * build and buildServer share the one context, so calling both gives a client and a server
	 * factory backed by the same managers.
	 */
	public SSLSocketFactory build() throws NoSuchAlgorithmException, KeyManagementException {
		init();
		return m_sslCtx.getSocketFactory();
	}

	public SSLServerSocketFactory buildServer() throws NoSuchAlgorithmException, KeyManagementException {
		init();
		return m_sslCtx.getServerSocketFactory();
	}

	/**
	 * Each manager's init() runs before SSLContext.init receives it, and the null check on
	 * m_sslCtx makes this happen only once per builder.
	 */
	private void init() throws NoSuchAlgorithmException, KeyManagementException {
		if ( m_sslCtx == null ) {
			m_sslCtx = SSLContext.getInstance( "TLS" );
			if (m_keyMgr != null) {
				m_keyMgr.init();
			}
			if (m_trustMgr != null) {
				m_trustMgr.init();
			}
			// A null m_secRandom lets SSLContext pick its default source of randomness, and a null
			// trust manager array its default trust managers.
			m_sslCtx.init( new KeyManager[] { m_keyMgr }, m_trustMgr == null ? null : new TrustManager[] { m_trustMgr }, m_secRandom );
		}
	}
}
