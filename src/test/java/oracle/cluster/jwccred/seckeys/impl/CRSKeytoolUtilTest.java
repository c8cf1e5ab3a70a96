/*
 * Calls the key tool's library methods, taken from KeytoolUtilFactory, against the cluster that
 * StandInCluster.shared returns. The results are checked through the same files and commands the
 * command-line tool uses. One test copies the JRE's CA certificates, one reads the root
 * certificate as Base64, and one adds another domain's root as a trust entry and exports it.
 */
package oracle.cluster.jwccred.seckeys.impl;

import static oracle.cluster.jwccred.StandInCluster.GUID;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.cluster.jwccred.StandInCluster;
import oracle.cluster.jwccred.seckeys.KeytoolUtilFactory;

class CRSKeytoolUtilTest {

  @Test
  void copyJRECacertsCopiesEveryCertificateUnderTheStorePassword() throws Exception {
    final StandInCluster cluster = StandInCluster.shared();
    // The running JDK's own cacerts is placed under the cluster home at jdk/jre/lib/security,
    // where copyJRECacerts is expected to read it. Files.copy throws FileAlreadyExistsException if
    // that file is already there.
    final Path jreCacerts = cluster.home.resolve("jdk/jre/lib/security/cacerts");
    Files.createDirectories(jreCacerts.getParent());
    Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), jreCacerts);

    // changeit is the JDK's default cacerts password, used here as the password of the source
    // store.
    KeytoolUtilFactory.getCRSKeytoolUtilInstance().copyJRECacerts("changeit".toCharArray());

    final KeyStore source = KeyStore.getInstance("JKS");
    try (InputStream in = Files.newInputStream(jreCacerts)) {
      source.load(in, "changeit".toCharArray());
    }
    final KeyStore copy = cluster.load("cacerts");
    // The copy must have the same number of entries, and every alias must map to an equal
    // certificate.
    assertEquals(source.size(), copy.size());
    for (String alias : Collections.list(source.aliases())) {
      assertEquals(source.getCertificate(alias), copy.getCertificate(alias));
    }
  }

  @Test
  void getClusterRootCertIsTheBase64OfTheRootCertificate() throws Exception {
    final StandInCluster cluster = StandInCluster.shared();
    final String encoded = KeytoolUtilFactory.getCRSKeytoolUtilInstance().getClusterRootCert();
    // The basic Base64 decoder throws on line breaks, so the returned string must be unwrapped
    // Base64 of the DER certificate equal to the rootcert trust entry.
    assertEquals(cluster.trustEntry("rootcert", GUID), StandInCluster.certificate(Base64.getDecoder().decode(encoded)));
  }

  @Test
  void addTrustEntryOfAnotherDomainsPemReachesTheTruststore(@TempDir Path tmp) throws Exception {
    final StandInCluster cluster = StandInCluster.shared();
    assertEquals(0, cluster.run("-genrootkey", "-rootdomain", "other").exitCode);
    // With no -guid the PEM is named after the cluster GUID, which is the path handed to
    // addTrustEntry below.
    assertEquals(0, cluster.run(tmp.toFile(), Collections.<String>emptyList(), "-printrootcert", "-rootdomain", "other").exitCode);

    KeytoolUtilFactory.getCRSKeytoolUtilInstance().addTrustEntry("other", tmp.resolve(GUID + ".pem").toString());

    assertEquals(0, cluster.run("-exporttrustcerts").exitCode);
    // After export, the truststore must hold the other domain's root under the alias given to
    // addTrustEntry.
    assertEquals(cluster.trustEntry("other", GUID), cluster.load("truststore").getCertificate("other"));
  }
}
