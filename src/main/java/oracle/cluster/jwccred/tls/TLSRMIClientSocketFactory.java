/*
 * Creates client SSL sockets for RMI. It builds a socket factory through
 * TLSHttpSocketFactoryBuilder around a newly made trust manager, then limits each socket to the
 * configured cipher suites and protocols.
 */
package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * RMI client socket factory that opens SSL sockets with the given cipher suites and protocols,
 * trusting what a new trust manager of the given class trusts. A new trust manager for each
 * socket lets a reloading trust manager see the trust entries added since the last socket.
 */
public class TLSRMIClientSocketFactory implements RMIClientSocketFactory {
	private final Class<? extends BaseX509TrustManager> m_trustMgrClass;
	private final String[] m_cipherSuites;
	private final String[] m_protocols;

	public TLSRMIClientSocketFactory( Class<? extends BaseX509TrustManager> trustMgrClass, String[] cipherSuites, String[] protocols ) {
		m_trustMgrClass = trustMgrClass;
		m_cipherSuites = cipherSuites;
		m_protocols = protocols;
	}

	@Override
	public Socket createSocket( String host, int port ) throws IOException {
		SSLSocket socket;
		try {
			// The trust manager class needs an accessible no-argument constructor. Reflection and
			// TLS setup failures come back as IOException, the only checked type createSocket may
			// throw.
			socket = (SSLSocket) TLSHttpSocketFactoryBuilder.builder()
					.trustManager( m_trustMgrClass.getDeclaredConstructor().newInstance() )
					.build().createSocket( host, port );
		} catch ( ReflectiveOperationException | GeneralSecurityException e ) {
			throw new IOException( e.getMessage(), e );
		}
		// The limits are set before any handshake, which starts on first use of the socket. Names
		// the provider does not support throw IllegalArgumentException.
		socket.setEnabledCipherSuites( m_cipherSuites );
		socket.setEnabledProtocols( m_protocols );
		return socket;
	}
}
