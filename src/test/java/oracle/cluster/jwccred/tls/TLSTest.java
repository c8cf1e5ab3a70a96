/*
 * Starts one TLS echo server on the loopback address, using the builder's keystore. It then checks
 * that each RMI client socket factory type and the HTTP socket factory builder complete a
 * handshake with it and read back the line they sent. Other tests check the javax.net.ssl system
 * properties that TLSConfiguration sets, the builder's rule of one manager per side, and how init
 * parses the factory type. The last test checks that the reloadable factory accepts a server once
 * a matching trust entry is added after the factory was made.
 */
package oracle.cluster.jwccred.tls;

import static oracle.cluster.jwccred.StandInCluster.GUID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.cluster.jwccred.StandInCluster;
import oracle.cluster.jwccred.seckeys.KeytoolUtilFactory;
import oracle.cluster.jwccred.tls.TLSConfiguration.JWCSocketFactoryType;

class TLSTest {

  private static StandInCluster cluster;

  private static int port;

  /**
   * Runs once before all tests, so every test talks to the same server and port.
   */
  @BeforeAll
  static void serveEchoFromTheNodeKeystore() throws Exception {
    cluster = StandInCluster.shared();
    port = serveEcho(TLSHttpSocketFactoryBuilder.builder().keystore().buildServer());
  }

  private static int serveEcho(SSLServerSocketFactory factory) throws IOException {
    // Port 0 lets the system choose a free port; the backlog is 50 and the socket is bound to
    // loopback only.
    final ServerSocket server = factory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // Serves connections one at a time forever, echoing a single line per connection before
    // closing it.
    final Thread echo = new Thread(() -> {
      while (true) {
        try (Socket socket = server.accept()) {
          new PrintWriter(socket.getOutputStream(), true)
              .println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        } catch (IOException e) {
          // A refused handshake ends that connection only.
        }
      }
    });
    // A daemon thread lets the JVM exit while this one is still blocked in accept.
    echo.setDaemon(true);
    echo.start();
    return server.getLocalPort();
  }

  /**
   * The socket must be an SSLSocket or the cast throws. The explicit handshake makes a refused
   * certificate raise SSLHandshakeException here, before any data is sent.
   */
  private static String echo(Socket socket) throws IOException {
    try (SSLSocket ssl = (SSLSocket) socket) {
      ssl.startHandshake();
      new PrintWriter(ssl.getOutputStream(), true).println("hello");
      return new BufferedReader(new InputStreamReader(ssl.getInputStream())).readLine();
    }
  }

  private static void init(TLSConfiguration cfg, String factoryType) {
    final Properties props = new Properties();
    // A null type leaves the property out entirely, so the test can check the default.
    if (factoryType != null) {
      props.setProperty("oracle.jwc.tls.rmi.clientfactory", factoryType);
    }
    cfg.init(props);
  }

  @Test
  void configurationNamesTheNodeStoresAndTheirPassword() throws Exception {
    final TLSConfiguration cfg = TLSConfiguration.getInstance();
    cfg.setServerTLSProperties();
    // These are JVM-wide system properties, so they stay set for every later test in the same JVM.
    assertEquals(cluster.securityDir.resolve("keystore").toString(), System.getProperty("javax.net.ssl.keyStore"));
    assertEquals(cluster.securityDir.resolve("truststore").toString(), System.getProperty("javax.net.ssl.trustStore"));
    assertEquals(new String(cluster.storePassword()), System.getProperty("javax.net.ssl.keyStorePassword"));
    assertEquals(cluster.securityDir.resolve("cacerts").toString(), cfg.getCACertsPath());
    assertEquals(cfg.getSslEnabledProtocols(), System.getProperty("javax.rmi.ssl.client.enabledProtocols"));
  }

  @Test
  void eachRMIClientSocketFactoryTypeCompletesAHandshake() throws Exception {
    final TLSConfiguration cfg = TLSConfiguration.getInstance();
    cfg.setClientTLSProperties();
    for (JWCSocketFactoryType type : JWCSocketFactoryType.values()) {
      // Each enum constant is chosen by its exact name, and the name is the assertion message so a
      // failure shows which type broke.
      init(cfg, type.name());
      assertEquals("hello", echo(cfg.getRMIClientSocketFactoryType().getClientSocketFactory().createSocket("localhost", port)), type.name());
    }
  }

  @Test
  void httpSocketFactoryBuilderTrustsTheTruststoreOrElseTheDefaultTrustManagers() throws Exception {
    assertEquals("hello", echo(TLSHttpSocketFactoryBuilder.builder().truststore().build().createSocket("localhost", port)));
    // The second socket is built with no trust manager, so it relies on the default trust managers
    // finding the truststore through the client properties set on this line.
    TLSConfiguration.getInstance().setClientTLSProperties();
    assertEquals("hello", echo(TLSHttpSocketFactoryBuilder.builder().build().createSocket("localhost", port)));
  }

  @Test
  void builderSetsEachManagerOnce() {
    // Giving a side's manager twice throws IllegalStateException in either order: keystore then
    // key manager, or trust manager then truststore.
    assertThrows(IllegalStateException.class, () -> TLSHttpSocketFactoryBuilder.builder().keystore().keyManager(new JKSStoreFileKeyManager()));
    assertThrows(IllegalStateException.class, () -> TLSHttpSocketFactoryBuilder.builder().trustManager(new OCRTrustManager()).truststore());
  }

  @Test
  void initRejectsAnUnknownFactoryNameAndKeepsTheTypeButDefaultsAMissingOneToStandard() {
    final TLSConfiguration cfg = TLSConfiguration.getInstance();
    init(cfg, "QOS");
    // Names are matched case-sensitively, and the failed init leaves the earlier QOS choice in
    // place.
    assertThrows(IllegalStateException.class, () -> init(cfg, "qos"));
    assertEquals(JWCSocketFactoryType.QOS, cfg.getRMIClientSocketFactoryType());
    init(cfg, null);
    assertEquals(JWCSocketFactoryType.STANDARD, cfg.getRMIClientSocketFactoryType());
  }

  @Test
  void reloadableFactoryRefusesAServerNoTrustEntryVouchesForUntilOneIsAdded(@TempDir Path tmp) throws Exception {
    // A second cluster with its own root and node key, so nothing in the first cluster's trust
    // entries vouches for its server.
    final StandInCluster other = new StandInCluster(tmp.resolve("crshome"));
    assertEquals(0, other.run("-genrootkey").exitCode);
    assertEquals(0, other.run("-gennodekey").exitCode);
    final int otherPort = serveEcho(TLSHttpSocketFactoryBuilder.builder()
        .keystore(other.securityDir.resolve("keystore").toString(), other.storePassword()).buildServer());
    // The factory is created before the trust entry exists. That the same object later succeeds
    // shows it rereads the trust entries instead of fixing them at creation.
    final RMIClientSocketFactory reloadable = JWCSocketFactoryType.RELOADABLE.getClientSocketFactory();

    assertThrows(SSLHandshakeException.class, () -> echo(reloadable.createSocket("localhost", otherPort)));

    final Path otherRoot = tmp.resolve("other.der");
    // The other root is written as raw DER bytes, not PEM, before being added as a trust entry.
    Files.write(otherRoot, other.trustEntry("rootcert", GUID).getEncoded());
    KeytoolUtilFactory.getCRSKeytoolUtilInstance().addTrustEntry("othercluster", otherRoot.toString());
    assertEquals("hello", echo(reloadable.createSocket("localhost", otherPort)));
  }
}
