package oracle.cluster.jwccred.tls;

import java.io.File;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Properties;
import java.util.function.Supplier;

import javax.rmi.ssl.SslRMIClientSocketFactory;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.jwccred.users.CRSCredManager;
import oracle.cluster.jwccred.users.CredentialsControl;
import oracle.cluster.jwccred.users.CredentialsCtlImpl;
import oracle.cluster.jwccred.users.UserNotFoundException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.has.UtilException;
import oracle.ops.mgmt.trace.Trace;

/**
 * Holds the configuration about TLS server/client desired properties.
 */
public class TLSConfiguration {
	/*
	 * Available System Properties:
	 * - oracle.tls.enabled: defines if TLS is enabled in the RMI communication between JWC clients and server
	 * - oracle.jwc.tls.http.enabled: defines if TLS is enabled in the http channel
	 * Properties read by init():
	 * - oracle.jwc.tls.clientauth: defines if client authentication should be used with TLS in the RMI communication between JWC clients and server
	 * - oracle.jwc.tls.rmi.clientfactory: the RMI client socket factory type to use
	 */

	private static final String ROOTCERT_DOMAIN = "rootcert";
	/**
	 * Domain and account that readStorePassword uses to look up the store password.
	 */
	private static final String ROOTCERT_ACCOUNT = "rootcertadmin";

	/**
	 * The constant name must match the oracle.jwc.tls.rmi.clientfactory value exactly, case
	 * included, or init fails.
	 */
	static public enum JWCSocketFactoryType {
		STANDARD( SslRMIClientSocketFactory::new ),
		RELOADABLE( RMISSLClientSocketFactoryDynamicTM::new ),
		QOS( WLMRMISSLClientSocketFactory::new );

		private final Supplier<? extends RMIClientSocketFactory> m_clientSocketFactorySupplier;

		JWCSocketFactoryType( Supplier<? extends RMIClientSocketFactory> factorySupplier ) {
			// Thrown from an enum constructor, this would make loading the enum itself fail.
			if ( factorySupplier == null ) {
				String error = "RMIClientSocketFactory supplier configured is null";
				Trace.out( error );
				throw new IllegalStateException( error );
			}
			m_clientSocketFactorySupplier = factorySupplier;
		}

		public RMIClientSocketFactory getClientSocketFactory() {
			// Each call returns a new factory, because every supplier is a constructor reference.
			return m_clientSocketFactorySupplier.get();
		}
	}

	/**
	 * Created once in the synchronized getInstance and then shared.
	 */
	private static TLSConfiguration s_instance;

	/**
	 * Read once when the instance is created, so later system property changes are not seen.
	 * Boolean.getBoolean is true only for "true", in any case.
	 */
	private final boolean m_tlsEnabled = Boolean.getBoolean( "oracle.tls.enabled" );
	private final boolean m_httpTLSEnabled = Boolean.getBoolean( "oracle.jwc.tls.http.enabled" );

	// protocols and cipher suites
	private final String m_sslEnabledProtocols = "TLSv1.2,TLSv1.1";
	private final String m_sslEnabledCipherSuites = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
												+ "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,"
												+ "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,"
												+ "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256,"
												+ "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,"
												+ "TLS_RSA_WITH_AES_128_GCM_SHA256,"
												+ "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,"
												+ "TLS_RSA_WITH_AES_128_CBC_SHA256";

	// Client factory to use for TLS
	private JWCSocketFactoryType m_rmiSocketFactoryType = JWCSocketFactoryType.STANDARD;

	/**
	 * Stays false until init runs.
	 */
	private boolean m_clientAuth;

	// store properties
	private String m_securityDir;
	// full path to keystore file
	private String m_keyStorePath;
	// full path to truststore file
	private String m_trustStorePath;
	// full path to cacerts file
	private String m_cacertsPath;
	/**
	 * Cached after the first read. getStorePassword returns this same array, so changes a caller
	 * makes to it change the cache.
	 */
	private char[] m_storePwd;

	private TLSConfiguration() {
	}

	/**
	 * Return the instance of {@link TLSConfiguration}.
	 * There is a single instance of the TLS configuration for the whole JVM.
	 * @return the singleton instance
	 */
	synchronized static public TLSConfiguration getInstance() {
		if ( s_instance == null ) {
			s_instance = new TLSConfiguration();
		}

		return s_instance;
	}

	/**
	 * Initialize the configuration according to the parameters in the properties received.
	 * @param props
	 */
	public void init( Properties props ) {
		// get properties values
		m_clientAuth = Boolean.parseBoolean( props.getProperty( "oracle.jwc.tls.clientauth", "false" ) );
		// m_clientAuth is already assigned above, so it keeps its new value even if the factory
		// type is rejected below.
		JWCSocketFactoryType socketFactoryType = null;
		try {
			// A missing property gives the STANDARD default. An unknown name, such as lowercase
			// "standard", throws IllegalArgumentException.
			socketFactoryType = JWCSocketFactoryType.valueOf( props.getProperty( "oracle.jwc.tls.rmi.clientfactory", JWCSocketFactoryType.STANDARD.name() ) );
		} catch ( IllegalArgumentException|NullPointerException e ) {
			Trace.out( "Invalid oracle.jwc.tls.rmi.clientfactory value.", e );
			throw new IllegalStateException( e );
		}

		// Assigned only after a successful parse, so a failed init keeps the previous type.
		m_rmiSocketFactoryType = socketFactoryType;
		Trace.out( "TLSConfiguration initialized with: " + props );
	}

	/**
	 * @return true if TLS is enabled in rmi channel. False otherwise
	 */
	public boolean isTlsEnabled() {
		return m_tlsEnabled;
	}

	/**
	 * @return true if TLS is enabled in http channel. False otherwise
	 */
	public boolean isHTTPTLSEnabled() {
		return m_httpTLSEnabled;
	}

	/**
	 * @return true if client authentication is enabled in rmi channel. False otherwise
	 */
	public boolean isClientAuth() {
		return m_clientAuth;
	}

	/**
	 * Return the type of rmi client socket factory configured
	 * @return the configured {@link JWCSocketFactoryType}; {@link JWCSocketFactoryType#STANDARD} until initialized
	 */
	public JWCSocketFactoryType getRMIClientSocketFactoryType() {
		return m_rmiSocketFactoryType;
	}

	/**
	 * @return the enabled SSL protocols in the rmi channel
	 */
	public String getSslEnabledProtocols() {
		return m_sslEnabledProtocols;
	}

	/**
	 * @return the enabled SSL cipher suites in the rmi channel
	 */
	public String getSslEnabledCipherSuites() {
		return m_sslEnabledCipherSuites;
	}

	/**
	 * Return the full path to keystore file.
	 * @return the full path to keystore file
	 */
	public String getKeyStorePath() {
		// The first call computes the security directory and may throw IllegalStateException.
		// Example: <base>/crsdata/<node>/security/keystore.
		if( m_keyStorePath == null ) {
			m_keyStorePath = calculateSecurityDirectory() + File.separator + "keystore";
		}
		return m_keyStorePath;
	}

	/**
	 * Return the full path to truststore file.
	 * @return the full path to truststore file
	 */
	public String getTrustStorePath() {
		if( m_trustStorePath == null ) {
			m_trustStorePath = calculateSecurityDirectory() + File.separator + "truststore";
		}
		return m_trustStorePath;
	}

	/**
	 * Return the full path to cacerts file.
	 * @return the full path to cacerts file
	 */
	public String getCACertsPath() {
		if( m_cacertsPath == null ) {
			m_cacertsPath = calculateSecurityDirectory() + File.separator + "cacerts";
		}
		return m_cacertsPath;
	}

	/**
	 * Return the password used by the store files.
	 * @return the password used by the store files
	 */
	public char[] getStorePassword() {
		if( m_storePwd == null ) {
			// On failure nothing is cached, so the next call reads the store again.
			m_storePwd = readStorePassword();
		}
		return m_storePwd;
	}

	/**
	 * Set the following system properties (server-side):
	 * - javax.net.ssl.keyStore: set to {@link #getKeyStorePath()}
	 * - javax.net.ssl.keyStorePassword
	 * - javax.net.ssl.trustStore: set to {@link #getTrustStorePath()}
	 * - javax.net.ssl.trustStorePassword
	 */
	public void setServerTLSProperties() {
		System.setProperty( "javax.net.ssl.keyStore", getKeyStorePath() );
		// The password is copied into a String to become a system property value.
		System.setProperty( "javax.net.ssl.keyStorePassword", new String( getStorePassword() ) );
		System.setProperty( "javax.net.ssl.trustStore", getTrustStorePath() );
		System.setProperty( "javax.net.ssl.trustStorePassword", new String( getStorePassword() ) );
		setProtocolTLSProperties();
	}

	/**
	 * Set the following system properties (client-side):
	 * - javax.net.ssl.trustStore: set to {@link #getTrustStorePath()}
	 * - javax.net.ssl.trustStorePassword
	 */
	public void setClientTLSProperties() {
		System.setProperty( "javax.net.ssl.trustStore", getTrustStorePath() );
		System.setProperty( "javax.net.ssl.trustStorePassword", new String( getStorePassword() ) );
		setProtocolTLSProperties();
	}

	/**
	 * Set the TLS protocol such as enabled protocols and cipher suites; that applies to both client and server side.
	 */
	public void setProtocolTLSProperties() {
		// Only the javax.rmi.ssl.client properties are set. The server and client setters both
		// call this.
		System.setProperty( "javax.rmi.ssl.client.enabledProtocols", getSslEnabledProtocols() );
		System.setProperty( "javax.rmi.ssl.client.enabledCipherSuites", getSslEnabledCipherSuites() );
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "TLSConfiguration:" );
		sb.append( " rmiTLS=" + m_tlsEnabled );
		sb.append( " httpTLS=" + m_httpTLSEnabled );
		sb.append( ", clientAuth=" + m_clientAuth );
		sb.append( ", rmiClientSocketFactoryType=" + m_rmiSocketFactoryType.name() );
		sb.append( ", enabledProtocols=[" + m_sslEnabledProtocols + "]" );
		sb.append( ", enabledCipherSuites=[" + m_sslEnabledCipherSuites + "]" );
		// The path fields print null until their getters have been called.
		sb.append( ", keystore_file=" + m_keyStorePath );
		sb.append( ", truststore_file=" + m_trustStorePath );
		sb.append( ", cacerts_file=" + m_cacertsPath );
		return sb.toString();
	}

	/**
	 * Calculate the security directory according to the current version and the local node name
	 */
	private String calculateSecurityDirectory() {
		// Computed on first use and then reused by all three path getters.
		if( m_securityDir == null ) {
			try {
				StringBuilder sb = new StringBuilder( "" );
				// The Oracle base is resolved from the CRS home and the current version.
				sb.append( new ClusterwareInfo().getOracleBaseLoc( new Util().getCRSHome(), Version.getCurrentVersion() ) );
				sb.append( File.separator );
				sb.append( "crsdata" );
				sb.append( File.separator );
				sb.append( new ClusterUtil().getLocalNodeName() );
				sb.append( File.separator );
				sb.append( "security" );
				m_securityDir = sb.toString();

				Trace.out( "Security directory path: " + m_securityDir );
			} catch ( InstallException | ClusterUtilException | UtilException e ) {
				// shouldn't happen
				Trace.out( "Unexpected error while calculating ORACLE_BASE directory", e );
				// The checked exceptions are wrapped so that callers of the path getters need not
				// declare them.
				throw new IllegalStateException( e );
			}
		}

		return m_securityDir;
	}

	/**
	 * Read the store password from the credentials store.
	 * @return the store password read from the credentials store
	 */
	private char[] readStorePassword() {
		// use domain and account with no password
		CredentialsControl cc = new CredentialsCtlImpl( new CRSCredManager( ROOTCERT_DOMAIN, "" ) );
		char[] storePwd = null;
		try {
			// The password belongs to the rootcertadmin account in the rootcert domain.
			storePwd = cc.getAuthentication( ROOTCERT_ACCOUNT ).getPassword();
		} catch ( UserNotFoundException | StoreException e ) {
			Trace.out( "Unexpected error while retrieving TLS credentials data", e );
			throw new IllegalStateException( e );
		}
		return storePwd;
	}
}
