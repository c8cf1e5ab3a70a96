package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class WLMRMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized and is recreated on first use after deserialization.
	 */
	private transient RMIClientSocketFactory m_sslFactory = null;

	public WLMRMISSLClientSocketFactory() {
	}

	/**
	 * Create a client socket, creating on first use the delegate factory that uses the
	 * OCR trust manager with the configured cipher suites and protocols.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if ( m_sslFactory == null ) {
			TLSConfiguration cfg = TLSConfiguration.getInstance();
			// The protocols and cipher suites come from TLSConfiguration when the first socket is
			// created.
			m_sslFactory = new TLSRMIClientSocketFactory( OCRTrustManager.class,
							cfg.getSslEnabledCipherSuites().split( "," ),
							cfg.getSslEnabledProtocols().split( "," ) );
		}

		return m_sslFactory.createSocket( host, port );
	}
}
