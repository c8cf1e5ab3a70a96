/*
 * Supplies BaseX509KeyManager with a JKS key store read from a file path, using one password for
 * the store and its keys. Each getKeyStore call reads the file again, so a fresh init sees the
 * file as it is at that moment.
 */
package oracle.cluster.jwccred.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A key manager over the keys of a key store file.
 */
public class JKSStoreFileKeyManager extends BaseX509KeyManager {
	private final String m_path;
	private final char[] m_password;

	/**
	 * The node keystore that {@link TLSConfiguration} names, under the store password.
	 */
	public JKSStoreFileKeyManager() {
		// The path and password are read from TLSConfiguration when the object is constructed, not
		// when init runs.
		this( TLSConfiguration.getInstance().getKeyStorePath(), TLSConfiguration.getInstance().getStorePassword() );
	}

	public JKSStoreFileKeyManager( String path, char[] password ) {
		m_path = path;
		// The array is kept as given, not copied.
		m_password = password;
	}

	static KeyStore load( String path, char[] password ) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance( "JKS" );
		try ( InputStream in = new FileInputStream( path ) ) {
			// A missing file throws FileNotFoundException and a wrong password throws IOException;
			// try-with-resources closes the stream either way.
			store.load( in, password );
		}
		return store;
	}

	@Override
	protected KeyStore getKeyStore() throws GeneralSecurityException, IOException {
		return load( m_path, m_password );
	}

	@Override
	protected char[] getPassword() {
		return m_password;
	}
}
