/*
 * Example of the TLS classes, on a cluster where -genrootkey, -gennodekey and -exporttrustcerts
 * have run. Run as the README says:
 *   CRS_HOME=... java -cp target/classes examples/TlsExample.java [alias certificate-file]
 * With an alias and a certificate file (PEM, as -printrootcert writes it, or DER), it first adds
 * that certificate as a trust entry and exports the trusted entries again. Then it serves an echo
 * on a loopback port with the node keystore, and connects through each RMI client socket factory
 * type and through the HTTP socket factory builder.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import oracle.cluster.jwccred.seckeys.KeytoolUtilFactory;
import oracle.cluster.jwccred.seckeys.impl.CRSKeytoolUtil;
import oracle.cluster.jwccred.tls.TLSConfiguration;
import oracle.cluster.jwccred.tls.TLSConfiguration.JWCSocketFactoryType;
import oracle.cluster.jwccred.tls.TLSHttpSocketFactoryBuilder;

public class TlsExample {
	public static void main( String[] args ) throws Exception {
		// Only exactly two arguments, alias then certificate file, take this step; any other count
		// goes straight to the TLS connections.
		if ( args.length == 2 ) {
			CRSKeytoolUtil util = KeytoolUtilFactory.getCRSKeytoolUtilInstance();
			util.addTrustEntry( args[0], args[1] );
			util.exportTrustedEntries();
		}
		TLSConfiguration cfg = TLSConfiguration.getInstance();
		cfg.setClientTLSProperties();

		// Port 0 lets the system pick a free port, and 50 is the accept backlog. Binding to the
		// loopback address keeps the echo off other hosts. The server presents the node key and
		// checks clients against the truststore.
		ServerSocket server = TLSHttpSocketFactoryBuilder.builder().keystore().truststore().buildServer()
				.createServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
		// Serves one connection at a time: it reads a single line, writes it back, and closes the
		// socket when the try block ends, so each client gets exactly one reply.
		Thread echo = new Thread( () -> {
			while ( true ) {
				try ( Socket s = server.accept() ) {
					new PrintWriter( s.getOutputStream(), true ).println(
							new BufferedReader( new InputStreamReader( s.getInputStream() ) ).readLine() );
				} catch ( IOException e ) {
					// A refused handshake ends that connection only.
				}
			}
		} );
		// The thread never leaves its loop, so it runs as a daemon and does not keep the JVM alive
		// once main returns.
		echo.setDaemon( true );
		echo.start();

		// The real port is read back because 0 was asked for.
		int port = server.getLocalPort();
		// Each pass re-inits the shared configuration with one factory type, then connects with
		// the factory that type gives. The connections run one after another, which matches the
		// echo's one-at-a-time loop.
		for ( JWCSocketFactoryType type : JWCSocketFactoryType.values() ) {
			Properties props = new Properties();
			props.setProperty( "oracle.jwc.tls.rmi.clientfactory", type.name() );
			cfg.init( props );
			talk( type.name(), cfg.getRMIClientSocketFactoryType().getClientSocketFactory().createSocket( "localhost", port ) );
		}
		// This client is built with a truststore only, so it checks the server but offers no key
		// of its own.
		talk( "HTTP builder", TLSHttpSocketFactoryBuilder.builder().truststore().build().createSocket( "localhost", port ) );
	}

	private static void talk( String name, Socket socket ) {
		try ( SSLSocket s = (SSLSocket) socket ) {
			// Starting the handshake here makes a refused handshake fail inside this try, before
			// any data is sent. It also fixes the session whose protocol and cipher suite are
			// reported below.
			s.startHandshake();
			new PrintWriter( s.getOutputStream(), true ).println( "hello from " + name );
			String reply = new BufferedReader( new InputStreamReader( s.getInputStream() ) ).readLine();
			System.out.println( name + ": " + reply + " [" + s.getSession().getProtocol() + ", "
					+ s.getSession().getCipherSuite() + "]" );
		} catch ( IOException e ) {
			// A failure is reported, and main goes on to the next factory.
			System.out.println( name + ": refused: " + e );
		}
	}
}
