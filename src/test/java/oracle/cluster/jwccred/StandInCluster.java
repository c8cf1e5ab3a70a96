/*
 * Sets up a throwaway CRS home for tests, runs CRSKeytoolCtl against it in a separate java
 * process, and gives helpers to read the results. The constructor copies fixed files from
 * stubs/crshome into a new directory. shared builds one such home per JVM, generates the root key,
 * node key and trust export in it, and points the CRS_HOME property at it. store maps a credential
 * to its file in the home, and storePassword, load and trustEntry read keys and certificates from
 * there.
 */
package oracle.cluster.jwccred;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.ops.mgmt.cluster.Cluster;

/**
 * A fresh copy of the stand-in CRS home (stubs/crshome), and CRSKeytoolCtl run on it in a child
 * java process as a user runs it.
 */
public final class StandInCluster {

  public static final String GUID = "4f1c2a9b7d3e48a6b05c9e2f1a7d3c68";

  public final Path home;

  public final Path securityDir;

  private static StandInCluster s_shared;

  public static final class Result {
    public final int exitCode;
    public final String output;

    Result(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }
  }

  public StandInCluster(Path home) throws Exception {
    this.home = home;
    // Only these four files are copied, and stubs/crshome is resolved against the working
    // directory.
    for (String file : new String[] { "cluster.properties", "bin/crsctl", "bin/orapki", "jdk/bin/keytool" }) {
      Files.createDirectories(home.resolve(file).getParent());
      // Without REPLACE_EXISTING the copy fails if a file is already there, so home must be new.
      // COPY_ATTRIBUTES keeps file attributes such as the scripts' permissions.
      Files.copy(Paths.get("stubs/crshome", file), home.resolve(file), StandardCopyOption.COPY_ATTRIBUTES);
    }
    // The security directory path includes this host's name as Cluster reports it.
    securityDir = home.resolve(Paths.get("oraclebase", "crsdata", Cluster.getHostName(), "security"));
  }

  /**
   * One home for the tests that run in this JVM, named by the system property CRS_HOME, where
   * -genrootkey, -gennodekey and -exporttrustcerts have run.
   */
  public static synchronized StandInCluster shared() throws Exception {
    if (s_shared == null) {
      // Each JVM gets a new temporary directory, so separate runs do not share state.
      s_shared = new StandInCluster(Files.createTempDirectory("crshome"));
      for (String option : new String[] { "-genrootkey", "-gennodekey", "-exporttrustcerts" }) {
        // A step that does not exit with 0 stops the setup with an assertion error.
        assertEquals(0, s_shared.run(option).exitCode);
      }
      // The property is set last, so it is set only once all three setup steps have exited with 0.
      System.setProperty("CRS_HOME", s_shared.home.toString());
    }
    return s_shared;
  }

  public Result run(String... args) throws Exception {
    return run(home.toFile(), new ArrayList<String>(), args);
  }

  /**
   * The child runs this JVM's java binary with target/classes as classpath, jvmOptions before the
   * main class and args after it. It starts in workDir, with CRS_HOME pointing at this home.
   */
  public Result run(File workDir, List<String> jvmOptions, String... args) throws Exception {
    final List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        new File("target/classes").getAbsolutePath()));
    command.addAll(jvmOptions);
    command.add("oracle.cluster.jwccred.seckeys.CRSKeytoolCtl");
    command.addAll(Arrays.asList(args));
    final ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
    builder.environment().put("CRS_HOME", home.toString());
    final Process process = builder.start();
    final String output;
    // All output is read before waitFor, so the child never blocks on a full pipe. Lines are
    // joined with "\n", which drops the final newline.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      output = reader.lines().collect(Collectors.joining("\n"));
    }
    return new Result(process.waitFor(), output);
  }

  public Path store(String store, String domain, String set, String id) {
    // Each credential is a file; for example, store("ocr", "rootcert", "USERPASS",
    // "rootcertadmin") is home/cdata/ocr/rootcert/USERPASS/rootcertadmin.
    return home.resolve(Paths.get("cdata", store, domain, set, id));
  }

  public char[] storePassword() throws IOException {
    // The store password is the whole content of that credential file, decoded as UTF-8.
    return new String(Files.readAllBytes(store("ocr", "rootcert", "USERPASS", "rootcertadmin")),
        StandardCharsets.UTF_8).toCharArray();
  }

  /** A store file of the security directory, under the store password. */
  public KeyStore load(String file) throws Exception {
    final KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(securityDir.resolve(file).toFile())) {
      // A wrong password or a file not in JKS format makes load throw.
      keyStore.load(in, storePassword());
    }
    return keyStore;
  }

  public static X509Certificate certificate(byte[] encoded) throws GeneralSecurityException {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
  }

  /** The certificate of a trust entry of the cluster store. */
  public X509Certificate trustEntry(String domain, String alias) throws Exception {
    // For domain "x" this reads home/cdata/ocr/x/trustcertificates/SHAREDKEY/alias and parses it
    // as an X.509 certificate.
    return certificate(Files.readAllBytes(store("ocr", domain + "/trustcertificates", "SHAREDKEY", alias)));
  }
}
