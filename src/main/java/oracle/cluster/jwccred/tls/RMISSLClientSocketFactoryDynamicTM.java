package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

/**
 * Serializable RMI client socket factory that lazily creates an SSL client socket factory.
 * It always delegates the socket creation to an SSL socket factory that uses
 * the OCR trust manager.
 */
public class RMISSLClientSocketFactoryDynamicTM implements RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization and is rebuilt on the next createSocket call.
	 */
	private transient RMIClientSocketFactory m_sslFactory = null;

	public RMISSLClientSocketFactoryDynamicTM() {
	}

	/**
	 * Create a client socket, creating on first use the delegate factory with the
	 * configured cipher suites and protocols.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if ( m_sslFactory == null ) {
			TLSConfiguration cfg = TLSConfiguration.getInstance();
			// The comma separated settings are split into arrays, e.g. "TLSv1.2,TLSv1.1" becomes
			// {"TLSv1.2", "TLSv1.1"}.
			m_sslFactory = new TLSRMIClientSocketFactory( OCRTrustManager.class,
							cfg.getSslEnabledCipherSuites().split( "," ),
							cfg.getSslEnabledProtocols().split( "," ) );
		}

		return m_sslFactory.createSocket( host, port );
	}
}
