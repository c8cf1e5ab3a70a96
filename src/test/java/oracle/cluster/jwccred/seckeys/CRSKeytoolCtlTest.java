/*
 * Runs the key tool's command line through StandInCluster.run and checks what each command leaves
 * behind. Each test gets a fresh cluster home inside a JUnit temporary folder. The checks cover
 * exit codes, printed messages, the root wallet, the store copies of the key, trust entries, node
 * keystore, truststore, PEM file, trace and log. Almost every test runs -genrootkey first, because
 * the other commands fail with their own CSKM codes until a root key exists. The ok helper folds
 * the exit-code check into each call, so a failing command shows its output as the assertion
 * message.
 */
package oracle.cluster.jwccred.seckeys;

import static oracle.cluster.jwccred.StandInCluster.GUID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.cluster.jwccred.StandInCluster;
import oracle.cluster.jwccred.StandInCluster.Result;
import oracle.ops.mgmt.cluster.Cluster;

class CRSKeytoolCtlTest {

  /**
   * JUnit gives each test method its own empty directory here and removes it afterwards, so
   * cluster homes, PEM files and trace files never leak between tests.
   */
  @TempDir
  Path tmp;

  private StandInCluster cluster;

  private Path wallet;

  /**
   * Runs before every test, so each test starts with no root key; the wallet path is only where
   * -genrootkey is expected to write, and the file does not exist yet.
   */
  @BeforeEach
  void newCluster() throws Exception {
    cluster = new StandInCluster(tmp.resolve("crshome"));
    wallet = cluster.securityDir.resolve("rootwallet/cwallet.sso");
  }

  /**
   * Fails the test with the tool's own output as the message unless the exit code is 0; the result
   * is returned so callers can also compare the printed text.
   */
  private Result ok(String... args) throws Exception {
    final Result result = cluster.run(args);
    assertEquals(0, result.exitCode, result.output);
    return result;
  }

  @Test
  void genrootkeyStoresTheRootKeyMakesTheAccountAndPublishesTheCertificate() throws Exception {
    assertEquals("The cluster root key pair was generated.", ok("-genrootkey").output);
    // The wallet under the security directory and credential 0 of the KEYPAIR set in the ocr
    // store's rootcert domain must be byte-for-byte equal, so both hold the same root key.
    assertArrayEquals(Files.readAllBytes(wallet), Files.readAllBytes(cluster.store("ocr", "rootcert", "KEYPAIR", "0")));
    assertEquals(16, cluster.storePassword().length);
    final X509Certificate root = cluster.trustEntry("rootcert", GUID);
    // verify throws unless the certificate's own public key checks its signature, so the root must
    // be self-signed; getBasicConstraints gives -1 for a non-CA certificate, so 0 or more means it
    // is a CA.
    root.verify(root.getPublicKey());
    assertTrue(root.getBasicConstraints() >= 0);
    // Files.getPosixFilePermissions throws UnsupportedOperationException on a file system without
    // POSIX attributes, so this test needs one.
    final Set<PosixFilePermission> groupPerms = Files.getPosixFilePermissions(cluster.home.resolve("cdata/ocr/rootcert/trustcertificates"));
    // retainAll drops the owner and other bits, so only the group's bits are compared: the folder
    // must grant its group read and nothing more, whatever the owner may do.
    groupPerms.retainAll(EnumSet.of(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE));
    assertEquals(EnumSet.of(PosixFilePermission.GROUP_READ), groupPerms);
  }

  @Test
  void genrootkeyWalletLocalAndKeep() throws Exception {
    ok("-genrootkey", "-wallet");
    assertTrue(Files.exists(wallet));
    // -wallet writes the wallet only and does not touch the credential store at all.
    assertFalse(Files.exists(cluster.home.resolve("cdata")));

    ok("-genrootkey", "-local");
    // -local puts the key in the olr store instead, and the ocr rootcert domain must still not
    // exist.
    assertArrayEquals(Files.readAllBytes(wallet), Files.readAllBytes(cluster.store("olr", "rootcert", "KEYPAIR", "0")));
    assertFalse(Files.exists(cluster.home.resolve("cdata/ocr/rootcert")));

    ok("-genrootkey");
    final byte[] kept = Files.readAllBytes(wallet);
    final X509Certificate root = cluster.trustEntry("rootcert", GUID);
    // With -keep, the key already in the wallet is stored again instead of being replaced. So the
    // store copy equals the bytes read before, and the published certificate is unchanged.
    ok("-genrootkey", "-keep");
    assertArrayEquals(kept, Files.readAllBytes(cluster.store("ocr", "rootcert", "KEYPAIR", "0")));
    assertEquals(root, cluster.trustEntry("rootcert", GUID));
    ok("-genrootkey");
    // A plain run after that must publish a different certificate, which shows a new pair is made
    // whenever -keep is absent.
    assertNotEquals(root, cluster.trustEntry("rootcert", GUID));
  }

  @Test
  void gennodekeySignsThisHostsKeyWithTheRootKey() throws Exception {
    ok("-genrootkey");
    assertEquals("The node key pair was generated in " + cluster.securityDir.resolve("keystore") + ".",
        ok("-gennodekey").output);
    // Cluster.getHostName cuts the name at its first dot, so a machine named n1.lan gives n1; that
    // short name is the keystore alias.
    final String host = Cluster.getHostName();
    final KeyStore keystore = cluster.load("keystore");
    assertEquals(Collections.singletonList(host), Collections.list(keystore.aliases()));
    final Certificate[] chain = keystore.getCertificateChain(host);
    final X509Certificate root = cluster.trustEntry("rootcert", GUID);
    // The chain must end at the published root certificate and its first entry must be signed by
    // the root's key.
    assertEquals(root, chain[chain.length - 1]);
    chain[0].verify(root.getPublicKey());
    final List<Object> names = new ArrayList<>();
    // Each entry is a two-element list of the name type and its value, so index 1 is the name.
    // getSubjectAlternativeNames returns null when the extension is absent, which would fail here
    // with a NullPointerException.
    for (List<?> name : ((X509Certificate) chain[0]).getSubjectAlternativeNames()) {
      names.add(name.get(1));
    }
    // Both names are required, in this order: localhost first, then the host.
    assertEquals(Arrays.asList("localhost", host), names);
  }

  @Test
  void exporttrustcertsWritesTheTrustEntriesToTheTruststore() throws Exception {
    ok("-genrootkey");
    assertEquals("The trusted certificates were exported to " + cluster.securityDir.resolve("truststore") + ".",
        ok("-exporttrustcerts").output);
    final KeyStore truststore = cluster.load("truststore");
    // The truststore must hold exactly one entry, aliased by the cluster GUID, equal to the
    // published root certificate.
    assertEquals(Collections.singletonList(GUID), Collections.list(truststore.aliases()));
    assertEquals(cluster.trustEntry("rootcert", GUID), truststore.getCertificate(GUID));
  }

  @Test
  void rekeyMakesTheNodeKeyAndTheTruststore() throws Exception {
    ok("-genrootkey");
    // One -rekey run must produce both the node key under the host name and the truststore entry
    // under the GUID.
    assertEquals("The node key pair and the trust entries were renewed.", ok("-rekey").output);
    assertTrue(cluster.load("keystore").isKeyEntry(Cluster.getHostName()));
    assertTrue(cluster.load("truststore").isCertificateEntry(GUID));
  }

  @Test
  void printrootcertWritesThePemToTheWorkingDirectory() throws Exception {
    ok("-genrootkey");
    // With no -guid given, the PEM file is named after the cluster GUID and lands in the working
    // directory passed to run.
    final Path pem = tmp.resolve(GUID + ".pem");
    // Here tmp is the working directory, and the list that carries -D settings in the trace test
    // is left empty.
    final Result result = cluster.run(tmp.toFile(), Collections.<String>emptyList(), "-printrootcert");
    assertEquals("The root certificate was written to " + pem + ".", result.output);
    assertTrue(new String(Files.readAllBytes(pem)).startsWith("-----BEGIN CERTIFICATE-----"));
    assertEquals(cluster.trustEntry("rootcert", GUID), StandInCluster.certificate(Files.readAllBytes(pem)));
  }

  @Test
  void traceGoesToTheTraceFileAndTheResultToTheLog() throws Exception {
    final Path trace = tmp.resolve("trace.log");
    // The trace is switched on and pointed at a file only through these system properties. The
    // exit code is checked by hand because ok cannot pass them.
    final Result result = cluster.run(tmp.toFile(),
        Arrays.asList("-DCRSKEYTOOL_TRACE_ENABLED=true", "-DCRSKEYTOOL_TRACE_FILE=" + trace), "-genrootkey");
    assertEquals(0, result.exitCode, result.output);
    assertTrue(new String(Files.readAllBytes(trace)).contains("Generating cluster root keypair in wallet"));
    // The progress line goes to the trace file, while the result message goes to crskeytoolctl.log
    // in the security directory.
    assertTrue(new String(Files.readAllBytes(cluster.securityDir.resolve("crskeytoolctl.log")))
        .contains("The cluster root key pair was generated."));
  }

  @Test
  void helpPrintsTheUsageAndWrongArgumentsTheErrorToo() throws Exception {
    for (String help : new String[] { "-help", "-h" }) {
      assertTrue(ok(help).output.startsWith("Usage: CRSKeytoolCtl"));
    }
    // The cases cover no arguments, an unknown command, an unknown option, -guid without its
    // value, options the tool refuses together, and options a command does not take.
    final String[][] wrong = { {}, { "-bogus" }, { "-genrootkey", "-bogus" }, { "-genrootkey", "-guid" },
        { "-genrootkey", "-rootdomain", "-local" }, { "-genrootkey", "-wallet", "-local" },
        { "-genrootkey", "-keep", "-wallet" }, { "-genrootkey", "-rootdomain", "d", "-wallet" },
        { "-rekey", "-wallet" }, { "-gennodekey", "-node", "n" } };
    for (String[] args : wrong) {
      final Result result = cluster.run(args);
      assertEquals(1, result.exitCode, result.output);
      // An empty list or an unknown first word gives CSKM-1000. A known command with bad options
      // gives CSKM-1002, so {"-genrootkey","-bogus"} expects 1002. Either way the usage text must
      // follow on a new line.
      final String error = (args.length == 0 || args[0].equals("-bogus")) ? "CSKM-1000: " : "CSKM-1002: ";
      assertTrue(result.output.startsWith(error) && result.output.contains("\nUsage: CRSKeytoolCtl"), result.output);
    }
    // None of the rejected runs may have created the oraclebase folder that -node puts its
    // security directory under.
    assertFalse(Files.exists(cluster.home.resolve("oraclebase")));
  }

  @Test
  void everyCommandFailsBeforeARootKeyExists() throws Exception {
    // Each pair is a command and the CSKM code it must fail with while no root key exists; only
    // the command word is passed.
    final String[][] failures = { { "-gennodekey", "1106" }, { "-exporttrustcerts", "1104" },
        { "-printrootcert", "1108" }, { "-rekey", "1102" } };
    for (String[] failure : failures) {
      final Result result = cluster.run(failure[0]);
      assertEquals(1, result.exitCode, result.output);
      assertTrue(result.output.startsWith("CSKM-" + failure[1] + ": "), result.output);
    }
  }

  @Test
  void rootdomainGuidAndNodeChooseTheDomainTheAliasAndTheSecurityDirectory() throws Exception {
    // -rootdomain names the store domain used instead of rootcert, -guid the trust entry alias,
    // and -node moves the security directory under oraclebase/crsdata/<node>/security.
    ok("-genrootkey", "-rootdomain", "dom", "-guid", "g1", "-node", "n1");
    assertTrue(Files.exists(cluster.home.resolve("oraclebase/crsdata/n1/security/rootwallet/cwallet.sso")));
    assertTrue(Files.exists(cluster.store("ocr", "dom", "KEYPAIR", "0")));
    final X509Certificate root = cluster.trustEntry("dom", "g1");
    // The root certificate's subject must start with CN= followed by the given GUID and an
    // underscore.
    assertTrue(root.getSubjectX500Principal().getName().startsWith("CN=g1_"), root.getSubjectX500Principal().getName());
    assertFalse(Files.exists(cluster.home.resolve("cdata/ocr/rootcert")));
  }
}
