/*
 * Creates the cluster root key pair and the per-node key material by running external command-line
 * tools and a credential store. Commands are built from enum templates whose tool paths come from
 * the CRS home the constructor sets, and executeCommand and executeKeytoolCommand run them,
 * turning a non-zero exit into a StoreException. generateRootKey writes a self-signed root into a
 * wallet and, depending on RootCertLocation, into the local or cluster credential store; the OCR
 * path also creates the password account and the trust domain. Later calls read the root back
 * through a wallet-to-JKS conversion, write the keystore, truststore, cacerts and PEM files, and
 * sign a node key with the root through keytool. The store password is read from the account once
 * and then cached for every file written.
 */
package oracle.cluster.jwccred.seckeys;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.PasswordAuthentication;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;

import oracle.cluster.credentials.CredDomain;
import oracle.cluster.credentials.CredentialsACLPerm;
import oracle.cluster.credentials.CredentialsException;
import oracle.cluster.credentials.CredentialsFactory;
import oracle.cluster.credentials.CredentialsSet;
import oracle.cluster.credentials.CredentialsType;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.jwccred.common.CRSCredManagerHelper;
import oracle.cluster.jwccred.common.ClientException;
import oracle.cluster.jwccred.common.InvalidArgumentException;
import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.jwccred.helpers.CommandHelper;
import oracle.cluster.jwccred.helpers.CommandHelper.CommandResult;
import oracle.cluster.jwccred.helpers.PasswordGeneratorHelper;
import oracle.cluster.jwccred.helpers.StreamDaemonHelper;
import oracle.cluster.jwccred.users.CRSCredManager;
import oracle.cluster.jwccred.users.CredentialsControl;
import oracle.cluster.jwccred.users.CredentialsCtlImpl;
import oracle.cluster.jwccred.users.UserAlreadyExistsException;
import oracle.cluster.jwccred.users.UserNotFoundException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.has.UtilException;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;

/**
 * Each instance fixes all of its file paths in the constructor. m_pwd is the only field that
 * changes afterwards.
 */
public final class CRSKeytool
{

  public static final String                        RSA_KEY_TYPE        = "RSA";

  public static final String                        SHA_RSA_SIGNATURE_ALG = "SHA512withRSA";

  public static final String                        SHA512_SIGNATURE_ALG= "SHA512";

  /**
   * Spliced into both the keytool and the ORAPKI templates, so keys from either tool are 2048-bit
   * RSA.
   */
  public static final String                        KEYSIZE             = "2048";

  public static final String                        X509                = "X.509";

  /**
   * A number of days. It is passed to keytool as -validity, and generatRootKeyToWallet parses it
   * to compute the wallet certificate's end date.
   */
  public static final String                        VALIDITY            = "9999";

  public static final String                        LOCALHOST           = "localhost";

  /**
   * Joins m_domain and TRUSTSTORE_DOMAIN into a credential-store path; with the default domain
   * this gives "rootcert/trustcertificates".
   */
  public static final String                        DOMAIN_SEP          = "/";

  public static final String                        CLUSTER_ROOT_DOMAIN = "rootcert";

  public static final String                        KEYSTORE_DOMAIN     = "";

  public static final String                        TRUSTSTORE_DOMAIN   = "trustcertificates";

  /**
   * Put into the %s slot of the credmaint templates when the OLR location is chosen, and replaced
   * by nothing otherwise.
   */
  public static final String                        LOCAL_OPTION        = "-local";

  public static final String                        ROOT_WALLET_DIR     = "rootwallet";

  public static final String                        ROOT_WALLET_FILE    = "cwallet.sso";

  /**
   * The alias that getRootKeyPair reads the private key and chain under, after the wallet has been
   * converted to JKS.
   */
  public static final String                        ORAKEY              = "orakey";

  /**
   * deleteKeypairCredential looks for this code in a failed command's output and treats it as a
   * missing entry instead of an error.
   */
  public static final String                        CLSCRED1079_ERROR   = "CLSCRED1079";

  public static final String                        ROOT_KEYSTORE_FILE  = "rootKeystore";

  public static final String                        KEYSTORE_FILE       = "keystore";

  public static final String                        TRUSTSTORE_FILE     = "truststore";

  public static final String                        CACERTS_FILE        = "cacerts";

  /**
   * Owner read and write only. setFilePermissions applies it to every store file this class
   * writes.
   */
  public static final PosixFilePermission[]         STORE_FILE_PERMS    = new PosixFilePermission[] { PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE };

  /**
   * Name of the credential account whose password protects every JKS file produced here.
   */
  public static final String                        ROOTCERT_ACCOUNT    = "rootcertadmin";

  private static final String                       BEGIN_CERTIFICATE   = "-----BEGIN CERTIFICATE-----";

  private static final String                       END_CERTIFICATE     = "-----END CERTIFICATE-----";

  /**
   * Takes two values, a name and an epoch second, so a cluster GUID "g" and second N give
   * "CN=g_N,O=Oracle_Clusterware". It contains no spaces, so it stays one argument after the
   * command string is split.
   */
  private static final String                       DN                  = "CN=%s_%s,O=Oracle_Clusterware";

  private static final String                       BASE64_PEM_EXT      = ".pem";

  private static final String                       CERT_SIGNED_REQ_EXT = ".csr";

  private static final String                       CERTIFICATE_EXT     = ".cer";

  private static final int                          ORAPKI_PWD_LENGTH   = 16;

  /**
   * Both lookaheads must match, so a generated password holds at least one digit and at least one
   * ASCII letter.
   */
  private static final String                       ORAPKI_PWD_REGEX    = "^(?=.*[0-9])(?=.*[a-zA-Z]).*$";

  /**
   * The platform separator. It joins exception messages, ends each line written to a tool's stdin,
   * and separates the PEM lines.
   */
  private final static String                       NEW_LINE_SEP        = System.getProperty("line.separator");

  /**
   * Static and overwritten by every constructor. CommandPath reads it only once, when that enum is
   * first initialized.
   */
  private static String                             s_crsHome;

  /**
   * Chooses the ORAPKI file name and decides whether file owners, groups and permissions are
   * touched at all.
   */
  private static boolean                            s_isUnixSystem;

  /**
   * Bound to m_domain. Used to read and write trusted-certificate entries in the TRUSTSTORE_DOMAIN
   * subdomain.
   */
  private final CRSSecurityKeyManager               m_crsKeyMgr;

  private final String                              m_domain;

  private final String                              m_clusterGuid;

  /**
   * Used as the node's keytool alias, as the base name of its .csr and .cer files, and in the SAN
   * extension.
   */
  private final String                              m_hostName;

  private final RootCertLocation                    m_rootcertLoc;

  /**
   * When true, the OLR and OCR paths skip creating a new wallet and load the wallet file that is
   * already on disk into the credential store.
   */
  private final boolean                             m_keepExisting;

  private final String                              m_securityDirectory;

  private final String                              m_rootWalletDir;

  private final String                              m_rootWalletFile;

  private final String                              m_rootKeystoreFile;

  private final String                              m_keystoreFile;

  private final String                              m_truststoreFile;

  private final String                              m_cacerts;

  /**
   * A bare file name, "<guid>.pem", so printRootPublicCert writes it into the process's working
   * directory, not the security directory.
   */
  private final String                              m_pemFile;

  /**
   * Lazily filled cache of the store password. Once set, it is never refreshed for this instance.
   */
  private char[]                                    m_pwd;

  /**
   * Absolute tool paths resolved under s_crsHome. Because enum constants are built once per class
   * load, the first CRS home seen at that moment is kept for the life of the JVM.
   */
  private enum CommandPath {
    KEYTOOL("jdk", "bin", "keytool"),
    ORAPKI("bin", (s_isUnixSystem ? "orapki" : "orapki.bat")),
    CRSCTL("bin", "crsctl");

    private final String m_path;

    /**
     * Paths.get(first, last) joins the segments, so KEYTOOL resolves to
     * "<crsHome>/jdk/bin/keytool" on Unix.
     */
    CommandPath(final String first, final String... last) {
      m_path = Paths.get(s_crsHome).resolve(Paths.get(first, last)).toString();
    }

    public String getPath()
    {
      return m_path;
    }
  }

  /**
   * Keytool argument templates, each prefixed with the keytool path. executeKeytoolCommand splits
   * them on single spaces, so every substituted value must be free of spaces.
   */
  private enum KeytoolCommand
  {
    /**
     * Placeholders in order: GENKEYPAIR takes keystore, alias, dname; CERTREQ takes keystore,
     * alias, csr file; GENCERT takes keystore, signer alias, csr in, cer out, SAN; IMPORTCERT
     * takes keystore, alias, file; DELETE takes keystore, alias.
     */
    GENKEYPAIR(
               "-keystore %s -genkeypair -alias %s -dname %s -keyalg " + RSA_KEY_TYPE + " -keysize " + KEYSIZE + " -sigalg " + SHA_RSA_SIGNATURE_ALG + " -validity " + VALIDITY), CERTREQ(
                                                                                                                                                                                        "-keystore %s -certreq -alias %s -file %s -sigalg " + SHA_RSA_SIGNATURE_ALG), GENCERT(
                                                                                                                                                                                                                                                                                  "-keystore %s -gencert -alias %s -infile %s -outfile %s -ext san=%s -sigalg "
                                                                                                                                                                                                                                                                                                      + SHA_RSA_SIGNATURE_ALG
                                                                                                                                                                                                                                                                                                      + " -validity "
                                                                                                                                                                                                                                                                                                      + VALIDITY), IMPORTCERT(
                                                                                                                                                                                                                                                                                                                              "-keystore %s -importcert -alias %s -file %s -noprompt"), DELETE(
                                                                                                                                                                                                                                                                                                                                                                               "-keystore %s -delete -alias %s");

    private final String m_command;

    KeytoolCommand(final String command) {
      m_command = new StringJoiner(" ").add(CommandPath.KEYTOOL.getPath())
                                       .add(command)
                                       .toString();
    }

    public String getCommand()
    {
      return m_command;
    }

  }

  /**
   * ORAPKI templates. CREATE_WALLET takes the wallet directory; ADD_CERT_WALLET takes the
   * directory, DN, start date and end date; PKCSTOJKS takes the wallet directory and the JKS
   * target file.
   */
  private enum OrapkiCommand
  {
    CREATE_WALLET("wallet create -wallet %s -auto_login_only -nologo"), ADD_CERT_WALLET(
                                                                                        "wallet add -wallet %s -dn %s -self_signed -asym_alg "
                                                                                            + RSA_KEY_TYPE
                                                                                            + " -keysize "
                                                                                            + KEYSIZE
                                                                                            + " -sign_alg "
                                                                                            + SHA512_SIGNATURE_ALG
                                                                                            + " -auto_login_only -valid_from %s -valid_until %s -addext_basic_cons CA -nologo"), PKCSTOJKS(
                                                                                                                                                                                           "wallet pkcs12_to_jks -wallet %s -jksKeyStoreLoc %s -nologo");

    private final String m_command;

    OrapkiCommand(final String command) {
      m_command = new StringJoiner(" ").add(CommandPath.ORAPKI.getPath())
                                       .add(command)
                                       .toString();
    }

    public String getCommand()
    {
      return m_command;
    }
  }

  /**
   * CRSCTL templates. ADD_KEYPAIR takes the local option, domain and wallet file; DELETE_KEYPAIR
   * takes the local option and domain; GET_KEYPAIR takes the domain and wallet file. An empty
   * local option leaves a double space, which executeCommand's split absorbs.
   */
  private enum CredMaintCommand
  {
    ADD_KEYPAIR("add credmaint %s -path %s -credtype keypair -walletfile %s"), DELETE_KEYPAIR(
                                                                                               "delete credmaint %s -path %s -credtype keypair"), GET_KEYPAIR(
                                                                                                                                                              "get credmaint -path %s -credtype keypair -id 0 -walletfile %s");

    private final String m_command;

    CredMaintCommand(final String command) {
      m_command = new StringJoiner(" ").add(CommandPath.CRSCTL.getPath())
                                       .add(command)
                                       .toString();
    }

    public String getCommand()
    {
      return m_command;
    }
  }

  /**
   * Chooses where generateRootKey puts the root key pair: the wallet file only, the local
   * credential store with -local, or the cluster credential store.
   */
  public enum RootCertLocation
  {
    WALLET, OLR, OCR
  }

  /**
   * Uses the default domain, looks up the cluster GUID and local node, and targets OCR without
   * keeping an existing wallet.
   */
  public CRSKeytool() throws StoreException
  {
    this(null, null, null, RootCertLocation.OCR, false);
  }

  public CRSKeytool(final String domain) throws StoreException
  {
    this(domain, null, null, RootCertLocation.OCR, false);
  }

  /**
   * A null domain becomes CLUSTER_ROOT_DOMAIN, a null GUID is looked up from the cluster, and a
   * null nodeName means the local node is used for the security directory. Every lookup failure is
   * rethrown as a StoreException carrying the messages of the whole cause chain.
   */
  public CRSKeytool(String domain, String clusterGuid, String nodeName, final RootCertLocation rootcertLoc,
      final boolean keepExisting) throws StoreException
  {
    if (domain == null)
    {
      domain = CLUSTER_ROOT_DOMAIN; // Use the default.
    }
    try
    {
      m_domain = domain;
      // Must run before calculateSecDir and before any command enum is touched, because both read
      // s_crsHome.
      s_crsHome = Paths.get(new Util().getCRSHome()).toString();
      s_isUnixSystem = new SystemFactory().CreateSystem().isUnixSystem();
      m_crsKeyMgr = new CRSSecurityKeyManager(m_domain);
      m_clusterGuid = (clusterGuid == null) ? new ClusterUtil().getClusterGUID() : clusterGuid;
      // m_hostName is still null at this point, so the name always comes from
      // Cluster.getHostName().
      m_hostName = getHostName();
      m_securityDirectory = calculateSecDir(nodeName);
      m_rootcertLoc = rootcertLoc;
      m_keepExisting = keepExisting;
      // With a security directory S, this gives S/rootwallet/cwallet.sso, S/rootKeystore,
      // S/keystore, S/truststore and S/cacerts.
      m_rootWalletDir = m_securityDirectory + File.separator + ROOT_WALLET_DIR;
      m_rootWalletFile = m_rootWalletDir + File.separator + ROOT_WALLET_FILE;
      m_rootKeystoreFile = m_securityDirectory + File.separator + ROOT_KEYSTORE_FILE;
      m_keystoreFile = m_securityDirectory + File.separator + KEYSTORE_FILE;
      m_truststoreFile = m_securityDirectory + File.separator + TRUSTSTORE_FILE;
      m_cacerts = m_securityDirectory + File.separator + CACERTS_FILE;
      m_pemFile = m_clusterGuid + BASE64_PEM_EXT;
      Trace.out(this.toString());
    } catch (ClusterUtilException | InstallException | IllegalArgumentException | ClusterException
        | UtilException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    }
  }

  /**
   * Builds "<oracle base>/crsdata/<node>/security"; for base B and node n1 the result is
   * "B/crsdata/n1/security".
   */
  private String calculateSecDir(final String nodeName) throws InstallException, ClusterUtilException
  {
    final StringBuilder secDirBuilder = new StringBuilder("");
    secDirBuilder.append(new ClusterwareInfo().getOracleBaseLoc(s_crsHome, Version.getCurrentVersion()));
    secDirBuilder.append(File.separator);
    secDirBuilder.append("crsdata");
    secDirBuilder.append(File.separator);
    secDirBuilder.append((nodeName == null) ? new ClusterUtil().getLocalNodeName() : nodeName);
    secDirBuilder.append(File.separator);
    secDirBuilder.append("security");
    return secDirBuilder.toString();
  }

  private String getHostName() throws ClusterException
  {
    return (m_hostName == null) ? Cluster.getHostName() : m_hostName;
  }

  /**
   * On first call, reads the ROOTCERT_ACCOUNT password from the KEYSTORE_DOMAIN part of m_domain;
   * later calls return the cached array. Throws UserNotFoundException until createRootcertAccount
   * has run for this domain.
   */
  private char[] getStorePassword() throws UserNotFoundException, StoreException
  {
    if (m_pwd == null)
    {
      final CredentialsControl credMgr = new CredentialsCtlImpl(new CRSCredManager(m_domain, KEYSTORE_DOMAIN));
      final PasswordAuthentication authen = credMgr.getAuthentication(ROOTCERT_ACCOUNT);
      m_pwd = authen.getPassword();
    }
    return (m_pwd);
  }

  /**
   * Walks the cause chain and puts one message per throwable on its own line, preferring the
   * localized text. For example, a wrapper "A" caused by "B" gives "A", a line separator, then
   * "B". A throwable with no message adds the text "null".
   */
  private String getExceptionMessages(Throwable throwable)
  {
    final List<String> result = new ArrayList<String>();
    while (throwable != null)
    {
      result.add(throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.getMessage());
      throwable = throwable.getCause();
    }
    final StringBuilder sb = new StringBuilder();
    // Every message but the last gets a separator, so the result has no trailing newline.
    for (int ii = 0; ii < result.size() - 1; ++ii)
    {
      sb.append(result.get(ii)).append(NEW_LINE_SEP);
    }
    sb.append(result.get(result.size() - 1));
    return (sb.toString());
  }

  /**
   * Builds a new store of the JVM default type from the given entries, writes it to filename with
   * the given password, and then applies filePermissions. Private keys are protected with the same
   * password as the store.
   */
  private <T extends KeyStore.Entry> KeyStore generateKeyStore(final String filename, final char[] password,
      final Map<String, T> entries, final PosixFilePermission... filePermissions) throws StoreException
  {
    Trace.out("Generating JKS keystore file [path:" + filename + ", entries:" + entries.keySet() + "]");
    KeyStore result = null;
    PrintStream ps = null;
    try
    {
      result = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading from a null stream initializes an empty store, which setKeyEntry needs before it
      // can be called.
      result.load(null, password);
      for (final Entry<String, T> anEntrieSet : entries.entrySet())
      {
        // Only private-key and trusted-certificate entries are copied. Any other KeyStore.Entry
        // type in the map is silently left out.
        if (anEntrieSet.getValue() instanceof KeyStore.PrivateKeyEntry)
        {
          final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) anEntrieSet.getValue();
          result.setKeyEntry(anEntrieSet.getKey(), privateKeyEntry.getPrivateKey(), password,
              privateKeyEntry.getCertificateChain());
        }
        else if (anEntrieSet.getValue() instanceof KeyStore.TrustedCertificateEntry)
        {
          final KeyStore.TrustedCertificateEntry trustedCertEntry = (KeyStore.TrustedCertificateEntry) anEntrieSet.getValue();
          result.setCertificateEntry(anEntrieSet.getKey(), trustedCertEntry.getTrustedCertificate());
        }
      }

      // Creates the file or truncates an existing one, so any earlier store at this path is
      // replaced.
      ps = new PrintStream(new File(filename));
      result.store(ps, password);
      // Permissions are set after the content is written. Passing no permissions at all gives an
      // empty array, which on Unix clears every permission bit.
      if (filePermissions != null)
      {
        setFilePermissions(filename, filePermissions);
      }
      Trace.out("JKS keystore file generated in [" + filename + "]");
    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UtilException | IOException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    } finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }

    return result;
  }

  /**
   * Runs a command without stdin input. A non-zero exit becomes a StoreException whose message is
   * the command's output; deleteKeypairCredential relies on that to find its error code.
   */
  private CommandResult executeCommand(final String command, final String exceptionMsg) throws StoreException
  {
    // Splitting on runs of spaces after trimming keeps an empty %s, such as a blank local option,
    // from producing an empty argument.
    final CommandResult cmdRet = CommandHelper.exec(command.trim()
                                                           .split(" +"));
    if (cmdRet.getExitCode() != 0)
    {
      Trace.out(exceptionMsg + ": " + cmdRet.getOutput());
      throw new StoreException(cmdRet.getOutput());
    }

    return (cmdRet);
  }

  /**
   * Runs a command that reads the password from stdin. Used for the keytool steps and for the
   * PKCSTOJKS conversion, and returns the exit code with the collected output.
   */
  private CommandResult executeKeytoolCommand(final String command, final String exceptionMsg,
      final String password, final boolean hasPrompt) throws StoreException
  {
    final StreamDaemonHelper streamDaemon = new StreamDaemonHelper();
    // Splits on single spaces, so a doubled space in the command would yield an empty argument;
    // the templates used here never leave one.
    final String[] cmdItems = command.split(" ");
    String output = "";
    Trace.out("Execute command: " + command);
    try
    {
      streamDaemon.exec(Arrays.asList(cmdItems));
      // The password goes through stdin followed by a line separator, so it never appears among
      // the process arguments.
      streamDaemon.sendStdin(password + NEW_LINE_SEP);
      if (hasPrompt)
      { // Per keytool negotation protocol keytool prompt has to be reacknowledged.
        streamDaemon.sendStdin(NEW_LINE_SEP);
      }
      streamDaemon.waitFor();
      output = streamDaemon.getOutput();
      Trace.out("Command execution completed.");
      Trace.out("Exit code: " + streamDaemon.exitValue());
      Trace.out("Output: " + output);

      // A non-zero exit is turned into a StoreException carrying the tool's output.
      if (streamDaemon.exitValue() != 0)
      {
        Trace.out(exceptionMsg + ": " + output);
        throw new StoreException(output);
      }

    } catch (IOException | IllegalThreadStateException
        | ExecutionException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    } catch (final InterruptedException ie)
    {
      // The flag is restored, and the step that never finished fails like any other.
      Trace.out(ie.getMessage());
      Thread.currentThread()
            .interrupt();
      throw new StoreException(getExceptionMessages(ie), ie);
    } finally
    {
      // Always runs, so the child process is destroyed on both success and failure.
      streamDaemon.destroy();
    }
    return (new CommandResult(streamDaemon.exitValue(), output));
  }

  /**
   * Produces a keytool SAN value naming localhost and this host, for example host "node_1" gives
   * "dns:localhost,dns:node-1".
   */
  private String constructSANExtension()
  {
    final StringBuilder result = new StringBuilder();

    // Append local host name.
    result.append("dns:" + LOCALHOST);
    result.append(",");
    result.append("dns:" + m_hostName.replace("_", "-")); // Always use dash as a separator.

    Trace.out("SAN Extension=" + result);
    return (result.toString());
  }

  /**
   * Fetches the root key pair from the credential store into the wallet file, converts that wallet
   * to a temporary JKS file, and reads the key and chain under ORAKEY. It needs the store
   * password, so the rootcert account must already exist.
   */
  protected PrivateKeyEntry getRootKeyPair() throws ClientException, StoreException
  {
    Trace.out("Retrieving root keypair from OCR-CREDSTORE...");
    PrivateKeyEntry result = null;
    try
    {
      final char[] password = getStorePassword();
      // mkdir creates only the last directory level, so the security directory itself must already
      // exist.
      if (!Files.exists(Paths.get(m_rootWalletDir)))
      {
        new File(m_rootWalletDir).mkdir();
      }
      else if (Files.exists(Paths.get(m_rootWalletFile)))
      {
        // Removes a stale wallet so that GET_KEYPAIR writes a fresh file rather than meeting an
        // old one.
        deleteFile(m_rootWalletFile);
      }
      executeCommand(String.format(CredMaintCommand.GET_KEYPAIR.getCommand(), m_domain, m_rootWalletFile),
          "GetRootKeyPair - Error retrieving cluster root certificate from " + m_domain + " to file "
              + m_rootWalletFile);
      Trace.out("Cluster root keypair retrieved to wallet file " + m_rootWalletFile);
      // The store password sent on stdin is the same one used to load the JKS file below.
      executeKeytoolCommand(String.format(OrapkiCommand.PKCSTOJKS.getCommand(), m_rootWalletDir, m_rootKeystoreFile),
          "GetRootKeyPair - Error transforming " + m_rootWalletFile + " wallet file to " + m_rootKeystoreFile
              + " JKS store file.",
          new String(password), false);
      Trace.out("Cluster JKS store file generated in " + m_rootKeystoreFile);
      final KeyStore keystore = KeyStore.getInstance("JKS");
      try (final InputStream fis = new FileInputStream(new File(m_rootKeystoreFile)))
      {
        keystore.load(fis, password);
      }
      result = new KeyStore.PrivateKeyEntry((PrivateKey) keystore.getKey(ORAKEY, password),
          keystore.getCertificateChain(ORAKEY));
    } catch (UserNotFoundException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException
        | CertificateException | IOException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    } finally
    {
      // The converted JKS copy is removed whether or not loading succeeded, while the wallet file
      // is left in place.
      deleteFile(m_rootKeystoreFile);
    }
    Trace.out("Cluster root keypair retrieved");
    return (result);
  }

  /**
   * Reads the certificate stored under the cluster GUID in the trustcertificates subdomain, which
   * createTrustCertDomain writes there.
   */
  protected TrustedCertificateEntry getRootPublicCertificate() throws InvalidArgumentException, StoreException
  {
    return (m_crsKeyMgr.importTrustedCertificateEntry(TRUSTSTORE_DOMAIN, m_clusterGuid));
  }

  /**
   * The owner is derived from the CRS home installation.
   */
  private String getDefaultOwner() throws UtilException
  {
    final Util util = new Util();
    final String owner = util.getOracleUser(s_crsHome, null);
    Trace.out("Using owner '" + owner + "' for owner permissions.");
    return (owner);
  }

  /**
   * Always empty on non-Unix systems. Callers check for the empty string and then skip setting a
   * group.
   */
  private String getDefaultGroup() throws UtilException
  {
    final Util util = new Util();
    final String group = (s_isUnixSystem ? util.getPrimaryGroup(getDefaultOwner()) : "");
    Trace.out("Using group '" + group + "' for group permissions.");
    return (group);
  }

  /**
   * Stores a freshly generated 16-character password under ROOTCERT_ACCOUNT. If the account
   * already exists, its password is replaced instead. In generateRootKey nothing before this step
   * reads the password, so the later getStorePassword call picks up the new value.
   */
  private void createRootcertAccount() throws NoSuchAlgorithmException, StoreException, UserNotFoundException
  {
    Trace.out("Creating cluster root certificate account...");
    CredentialsControl credMgr = null;
    final PasswordAuthentication authen = new PasswordAuthentication(ROOTCERT_ACCOUNT,
        PasswordGeneratorHelper.generateRandomPassword(ORAPKI_PWD_LENGTH, ORAPKI_PWD_REGEX));
    try
    {
      credMgr = new CredentialsCtlImpl(new CRSCredManager(m_domain, KEYSTORE_DOMAIN));
      credMgr.addCredential(authen);
      Trace.out(
          "Cluster root certificate account has been created in CREDSTORE domain " + m_domain);
    } catch (final UserAlreadyExistsException e)
    {
      Trace.out("Cluster root certificate account is already created in CREDSTORE domain " + m_domain
          + "; update with new password.");
      credMgr.updateCredential(authen);
    }
  }

  /**
   * Creates the SHAREDKEY credentials set under "<domain>/trustcertificates", stores the root
   * certificate there under the cluster GUID, and grants the primary group read access. The
   * context is finalized even on failure.
   */
  private void createTrustCertDomain() throws StoreException, ClientException
  {
    // This will create trustcertificates domain.
    final String dom = m_domain + DOMAIN_SEP + TRUSTSTORE_DOMAIN;

    CRSCredManagerHelper.initContext();
    try
    {
      CRSCredManagerHelper.initCredentialsSet(CredentialsType.SHAREDKEY, dom);
      // getRootKeyPair needs the store password, which is why generateRootKey calls
      // createRootcertAccount before this method.
      m_crsKeyMgr.exportTrustedCertificateEntry(TRUSTSTORE_DOMAIN, m_clusterGuid,
          getRootKeyPair().getCertificate());
      setDomainPermissions(dom, CredentialsACLPerm.READ);
    } catch (StoreException | ClientException e)
    {
      Trace.out("Error while creating trustCertificates credentials set in " + dom);
      throw e;
    } finally
    {
      CRSCredManagerHelper.finalizeContext();
    }
  }

  /**
   * Sets the owner of a credential-store domain, and its primary group when one exists on this
   * platform. Group permissions are applied only when perms is not null.
   */
  private void setDomainPermissions(final String domain, final CredentialsACLPerm... perms) throws StoreException
  {
    CRSCredManagerHelper.initContext();
    try
    {
      final CredDomain credDomain = CredentialsFactory.getInstance()
                                                      .getDomainByPath(domain);
      credDomain.setOwner(getDefaultOwner());
      final String group = getDefaultGroup();
      if (!group.isEmpty())
      {
        credDomain.setPGroup(group);
      }
      if (perms != null)
      {
        credDomain.setPGroupPerms(perms);
      }
      Trace.out("Domain " + domain + " owner/group set to " + credDomain.getOwner() + "/" + credDomain.getPGroup()
          + " with group permissions " + credDomain.getPGroupPerms());
    } catch (UtilException | NotExistsException | CredentialsException e)
    {
      Trace.out("Error while changing permissions to domain " + domain);
      throw new StoreException(e.getMessage(), e);
    } finally
    {
      CRSCredManagerHelper.finalizeContext();
    }
  }

  /**
   * The same owner, group and permission update as setDomainPermissions, but applied to one
   * credentials set of the given type inside the domain.
   */
  private void setCredentialsPermissions(final String domain, final CredentialsType type,
      final CredentialsACLPerm... perms) throws StoreException
  {
    CRSCredManagerHelper.initContext();
    try
    {
      final CredDomain credDomain = CredentialsFactory.getInstance()
                                                      .getDomainByPath(domain);
      final CredentialsSet credSet = credDomain.getCredentialsSet(type);
      credSet.setOwner(getDefaultOwner());
      final String group = getDefaultGroup();
      if (!group.isEmpty())
      {
        credSet.setPGroup(group);
      }
      if (perms != null)
      {
        credSet.setPGroupPerms(perms);
      }
      Trace.out("CredentialsSet[" + type.name() + "] in " + domain + " owner/group set to " + credSet.getOwner() + "/"
          + credSet.getPGroup() + " with group permissions " + credSet.getPGroupPerms());
    } catch (UtilException | NotExistsException | CredentialsException e)
    {
      Trace.out("Error while changing permissions to credentials set[" + type.name() + "] in " + domain);
      throw new StoreException(e.getMessage(), e);
    } finally
    {
      CRSCredManagerHelper.finalizeContext();
    }
  }

  /**
   * Does nothing outside Unix. Links are not followed, so the attributes read and changed are
   * those of the path itself.
   */
  private void setFilePermissions(final String filename, final PosixFilePermission... permissions)
      throws UtilException, IOException
  {
    if (s_isUnixSystem)
    {
      final Path path = Paths.get(filename);
      final GroupPrincipal group = Files.readAttributes(path, PosixFileAttributes.class, NOFOLLOW_LINKS)
                                        .group();
      // Only a file whose group is root gets its owner and group changed, to the installation
      // owner and that owner's primary group.
      if (group.toString()
                .equals("root"))
      {
        final String owner = getDefaultOwner();
        final String groups = getDefaultGroup();
        Trace.out("File " + filename + " group is " + group + ". Changing owner and group to " + owner + ":" + groups);
        UserPrincipalLookupService userPrinvipalLS = FileSystems.getDefault()
                                                                .getUserPrincipalLookupService();
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class, NOFOLLOW_LINKS);
        view.setOwner(userPrinvipalLS.lookupPrincipalByName(owner));
        view.setGroup(userPrinvipalLS.lookupPrincipalByGroupName(groups));
      }
      // Replaces the whole permission set, so any permission not listed is removed.
      Files.setPosixFilePermissions(path, new HashSet<PosixFilePermission>(Arrays.asList(permissions)));
      Trace.out(
          "File " + filename + "  permissions has been set to " + Files.getPosixFilePermissions(path));
    }
  }

  /**
   * Loads the wallet file into the credential store as a keypair entry. With isLocal the command
   * carries -local.
   */
  private void addKeypairCredential(final boolean isLocal) throws StoreException
  {
    Trace.out("GenerateRootKey - Adding KEYPAIR entry in CREDSTORE " + m_domain + " domain. [local=" + isLocal + "]");
    final String localOption = (isLocal ? LOCAL_OPTION : "");
    executeCommand(String.format(CredMaintCommand.ADD_KEYPAIR.getCommand(), localOption, m_domain, m_rootWalletFile),
        "GenerateRootKey - Error adding root wallet file as a keypair entry in " + m_domain + " CREDSTORE");
  }

  /**
   * Removes the keypair entry before a new one is added. A failure whose output contains
   * CLSCRED1079 is logged and ignored; any other failure is rethrown.
   */
  private void deleteKeypairCredential(boolean isLocal) throws StoreException
  {
    Trace.out("GenerateRootKey - Deleting KEYPAIR entry in CREDSTORE " + m_domain + " domain. [local=" + isLocal + "]");
    final String localOption = (isLocal ? LOCAL_OPTION : "");
    try
    {
      executeCommand(String.format(CredMaintCommand.DELETE_KEYPAIR.getCommand(), localOption, m_domain),
          "GenerateRootKey - Error cleaning up existing root keypair entry in " + m_domain + " CREDSTORE domain.");
    } catch (StoreException e)
    {
      Trace.out(e.getMessage());
      if (!e.getMessage().contains(CLSCRED1079_ERROR))
      {
        throw e;
      }
      Trace.out("GenerateRootKey - Root keypair entry did not exist. Previous exception was expected.");
    }

  }

  /**
   * A missing path is a no-op. For a directory, only its direct children are deleted, so a
   * subdirectory that still has content stays behind.
   */
  private void deleteFile(String filename)
  {
    Trace.out("Attempting to delete file(s) in " + filename);
    final File toDelete = new File(filename);
    if (toDelete.exists())
    {
      if (toDelete.isDirectory())
      {
        final File[] fa = toDelete.listFiles();
        for (final File f : fa)
        {
          f.delete();
        }
      }
      toDelete.delete();
      Trace.out("Deleted file(s) in " + filename);
    }
  }

  public String getSecurityDirectory()
  {
    return (m_securityDirectory);
  }

  public String getKeystoreFile()
  {
    return (m_keystoreFile);
  }

  public String getTruststoreFile()
  {
    return (m_truststoreFile);
  }

  public String getCacertsFile()
  {
    return (m_cacerts);
  }

  public String getRootWalletFile()
  {
    return (m_rootWalletFile);
  }

  /**
   * A relative file name, resolved against the working directory.
   */
  public String getPEMFile()
  {
    return (m_pemFile);
  }

  /**
   * Makes sure the wallet directory exists with no old wallet file, creates an auto-login wallet,
   * and adds a new self-signed CA certificate of RSA 2048 signed with SHA512.
   */
  private void generatRootKeyToWallet() throws StoreException
  {
    Trace.out("Generating cluster root keypair in wallet");
    if (!Files.exists(Paths.get(m_rootWalletDir)))
    {
      new File(m_rootWalletDir).mkdir();
    }
    else if (Files.exists(Paths.get(m_rootWalletFile)))
    {
      deleteFile(m_rootWalletFile);
    }
    executeCommand(String.format(OrapkiCommand.CREATE_WALLET.getCommand(), m_rootWalletDir),
        "GenerateRootKey - Error while generating root wallet " + m_rootWalletDir);
    // The epoch second makes the DN different on each run even for the same cluster GUID.
    final String dn = String.format(DN, m_clusterGuid, Instant.now().getEpochSecond());
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    LocalDateTime localDate = LocalDateTime.now();
    // Dates use the MM/dd/yyyy format. The window starts one day before today and ends VALIDITY
    // (9999) days after today.
    executeCommand(String.format(OrapkiCommand.ADD_CERT_WALLET.getCommand(), m_rootWalletDir, dn,
        localDate.minusDays(1)
                 .format(formatter),
        localDate.plusDays(Integer.parseInt(VALIDITY))
                 .format(formatter)),
        "GenerateRootKey - Error adding new self-signed certificate to root wallet " + m_rootWalletDir);

    Trace.out("Cluster root keypair generated in wallet " + m_rootWalletDir);
  }

  /**
   * Unless m_keepExisting is set, a new wallet is created first. The local entry is then deleted
   * and added again from the wallet file.
   */
  private void generateRootKeyToLocal() throws StoreException
  {
    Trace.out("Generating cluster root keypair in local CREDSTORE");
    if (!m_keepExisting)
    {
      generatRootKeyToWallet();
    }
    // Deleting first means the add starts from no existing entry; a missing entry is tolerated by
    // deleteKeypairCredential.
    deleteKeypairCredential(true);
    addKeypairCredential(true);
    Trace.out("Cluster root keypair generated in local CREDSTORE");
  }

  /**
   * Same as generateRootKeyToLocal, but against the cluster credential store, without -local.
   */
  private void generateRootKeyToCluster() throws StoreException
  {
    Trace.out("Generating cluster root keypair in cluster CREDSTORE");
    if (!m_keepExisting)
    {
      generatRootKeyToWallet();
    }
    deleteKeypairCredential(false);
    addKeypairCredential(false);
    Trace.out("Cluster root keypair generated in cluster CREDSTORE");
  }

  /**
   * WALLET only writes the wallet; OLR also loads it into the local store; OCR loads it into the
   * cluster store and then creates the password account and the trust domain.
   * NoSuchAlgorithmException and ClientException from those last two steps are wrapped in a
   * StoreException.
   */
  public void generateRootKey() throws StoreException
  {
    Trace.out("Generating cluster root keypair");
    if (m_rootcertLoc.equals(RootCertLocation.WALLET))
    {
      generatRootKeyToWallet();
    }
    else if (m_rootcertLoc.equals(RootCertLocation.OLR))
    {
      generateRootKeyToLocal();
    }
    else if (m_rootcertLoc.equals(RootCertLocation.OCR))
    {
      generateRootKeyToCluster();

      try
      {
        // Order matters here, because createTrustCertDomain reads the root key pair, and that
        // requires the account password this call sets.
        createRootcertAccount();
        createTrustCertDomain();
      } catch (NoSuchAlgorithmException | ClientException e)
      {
        Trace.out(e.getMessage());
        throw new StoreException(getExceptionMessages(e), e);
      }
    }
  }

  /**
   * Writes the keystore file holding only the root private key, under the cluster GUID alias and
   * protected with the store password. generateNodeKey later signs with that alias in the same
   * file, so this export must run first.
   */
  public void exportRootKeypair() throws ClientException, StoreException
  {
    Trace.out("Exporting cluster root keypair");
    final Map<String, KeyStore.PrivateKeyEntry> rootKeyEntry = new HashMap<String, KeyStore.PrivateKeyEntry>();
    rootKeyEntry.put(m_clusterGuid, getRootKeyPair());
    generateKeyStore(m_keystoreFile, getStorePassword(), rootKeyEntry, STORE_FILE_PERMS);
    Trace.out("Cluster root keypair exported to " + m_keystoreFile);
  }

  /**
   * Returns the root certificate's DER bytes in basic Base64, a single line with no breaks, which
   * is the form addTrustEntry accepts.
   */
  public String getClusterRootCert() throws ClientException, StoreException
  {
    Trace.out("Retrieving cluster root public certificate");
    String result = null;
    try
    {
      final TrustedCertificateEntry rootCertEntry = getRootPublicCertificate();
      result = Base64.getEncoder()
                     .encodeToString(rootCertEntry.getTrustedCertificate()
                                                  .getEncoded());
      Trace.out("Cluster root public certificate retrieved [" + result + "]");
    } catch (final CertificateEncodingException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    }
    return (result);
  }

  /**
   * Copies every trusted-certificate entry of the trustcertificates subdomain into the truststore
   * file with owner-only permissions.
   */
  public void exportTrustedCertificates() throws ClientException, StoreException
  {
    Trace.out("Retrieving cluster trusted entries");
    final Map<String, TrustedCertificateEntry> trustEntries = m_crsKeyMgr.getKeyEntriesFromCredStore(TRUSTSTORE_DOMAIN,
        TrustedCertificateEntry.class);
    generateKeyStore(m_truststoreFile, getStorePassword(), trustEntries, STORE_FILE_PERMS);
    Trace.out("Cluster trusted entries retrieved");
  }

  /**
   * Decodes a single-line Base64 X.509 certificate, stores it under alias in the trustcertificates
   * subdomain, and then gives the primary group read access to that SHAREDKEY set.
   */
  public void addTrustEntry(final String encodedKey, final String alias) throws StoreException
  {
    String domain = new StringBuilder().append(m_domain)
                                       .append(DOMAIN_SEP)
                                       .append(TRUSTSTORE_DOMAIN)
                                       .toString();
    Trace.out("Adding trust entry to cluster [alias:" + alias + ", encodedKey:" + encodedKey + "] in domain " + domain);
    TrustedCertificateEntry trustEntry = null;
    try
    {
      // The basic decoder rejects line breaks, so MIME or PEM-wrapped text fails here with an
      // IllegalArgumentException, which is not wrapped.
      final byte[] decodedKey = Base64.getDecoder()
                                      .decode(encodedKey);
      final Certificate cert = CertificateFactory.getInstance(X509)
                                                 .generateCertificate(new ByteArrayInputStream(decodedKey));
      trustEntry = new KeyStore.TrustedCertificateEntry(cert);
      m_crsKeyMgr.exportTrustedCertificateEntry(TRUSTSTORE_DOMAIN, alias, trustEntry.getTrustedCertificate());
      setCredentialsPermissions(domain, CredentialsType.SHAREDKEY, CredentialsACLPerm.READ);
      Trace.out("Trust Entry [" + alias + "] added to cluster CREDSTORE domain " + domain);
    } catch (ClientException | CertificateException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    }
  }

  /**
   * Adds a node key to the keystore file and gets it signed by the root key already stored there
   * under the cluster GUID. The five keytool steps run in order, and the .csr and .cer files are
   * removed even if a step fails.
   */
  public void generateNodeKey() throws StoreException
  {
    Trace.out("Generating node [" + m_hostName + "] key pair");
    String password = "";
    final String csrFile = m_securityDirectory + File.separator + m_hostName + CERT_SIGNED_REQ_EXT;
    final String cerFile = m_securityDirectory + File.separator + m_hostName + CERTIFICATE_EXT;
    try
    {
      try
      {
        password = new String(getStorePassword());
      } catch (final UserNotFoundException e)
      {
        throw new StoreException(getExceptionMessages(e), e);
      }
      final String dn = String.format(DN, m_hostName, Instant.now().getEpochSecond());
      // Only this step passes hasPrompt, so one extra line is sent for keytool's follow-up prompt.
      executeKeytoolCommand(String.format(KeytoolCommand.GENKEYPAIR.getCommand(), m_keystoreFile, m_hostName, dn),
          "GenerateNodeKey(1) Error while generating keypair for node " + m_hostName, password, true);

      executeKeytoolCommand(String.format(KeytoolCommand.CERTREQ.getCommand(), m_keystoreFile, m_hostName, csrFile),
          "GenerateNodeKey(2) Error while generating certificate signed request " + csrFile, password, false);

      // Signs the request with the cluster GUID entry, which exportRootKeypair placed in this
      // keystore.
      executeKeytoolCommand(String.format(KeytoolCommand.GENCERT.getCommand(), m_keystoreFile, m_clusterGuid, csrFile,
          cerFile, constructSANExtension()),
          "GenerateNodeKey(3) Error while generating signed certificate " + cerFile, password, false);

      // Importing the signed reply under the host alias happens while the root entry is still
      // present, so keytool can build the certificate chain from it.
      executeKeytoolCommand(String.format(KeytoolCommand.IMPORTCERT.getCommand(), m_keystoreFile, m_hostName, cerFile),
          "GenerateNodeKey(4) Error while adding signed certificate to node " + m_hostName, password, false);

      // After the import, the root private key is deleted, leaving the node's entry in the
      // keystore.
      executeKeytoolCommand(String.format(KeytoolCommand.DELETE.getCommand(), m_keystoreFile, m_clusterGuid),
          "GenerateNodeKey(5) Error while deleting cluster root kepair from " + m_keystoreFile, password, false);
      Trace.out("Node [" + m_hostName + "] key data generated in " + m_keystoreFile);
    } finally
    {
      deleteFile(csrFile);
      deleteFile(cerFile);
    }
  }

  /**
   * Writes the root certificate as PEM into m_pemFile: the BEGIN line, the Base64 body, and the
   * END line, each followed by the platform separator.
   */
  public void printRootPublicCert() throws ClientException, StoreException
  {
    Trace.out("Printing cluster root public certificate");
    PrintWriter out = null;
    try
    {
      final File file = new File(m_pemFile);
      final StringBuffer certStr = new StringBuffer();
      final TrustedCertificateEntry rootCertEntry = getRootPublicCertificate();
      certStr.append(BEGIN_CERTIFICATE);
      certStr.append(NEW_LINE_SEP);
      // The MIME encoder breaks the body into lines of 76 characters separated by CRLF, as PEM
      // expects.
      final String encodedCert = Base64.getMimeEncoder()
                                       .encodeToString(rootCertEntry.getTrustedCertificate()
                                                                    .getEncoded());
      certStr.append(encodedCert);
      certStr.append(NEW_LINE_SEP);
      certStr.append(END_CERTIFICATE);
      certStr.append(NEW_LINE_SEP);
      out = new PrintWriter(file);
      out.print(certStr.toString());
      Trace.out("Cluster root public certificate printed to " + m_pemFile);
    } catch (CertificateEncodingException | FileNotFoundException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    } finally
    {
      if (out != null)
      {
        out.close();
      }
    }

  }

  /**
   * Rebuilds the JDK's cacerts under the CRS home as the cacerts file in the security directory.
   * Each alias is copied as a trusted certificate and the result is stored with the rootcert store
   * password, not with the password passed in.
   */
  public void copyJRECacerts(final char[] password) throws ClientException, StoreException
  {
    String cacertSrcLocation = Paths.get(s_crsHome, "jdk", "jre", "lib", "security", "cacerts")
                                    .toString();
    Trace.out("Copying " + cacertSrcLocation + " to " + m_cacerts + "...");
    try (InputStream is = new FileInputStream(new File(cacertSrcLocation)))
    {
      final KeyStore jreCacerts = KeyStore.getInstance("JKS");
      // The supplied password is used only to open the source store.
      jreCacerts.load(is, password);
      Trace.out(cacertSrcLocation + " was correctly loaded. Continue creating new cacerts truststore.");
      final Map<String, TrustedCertificateEntry> jreCacertsMap = new HashMap<String, TrustedCertificateEntry>();
      final Enumeration<String> enumeration = jreCacerts.aliases();
      while (enumeration.hasMoreElements())
      {
        String alias = enumeration.nextElement();
        // For an alias that holds a key entry, getCertificate returns the first certificate of its
        // chain, so that certificate is what gets copied.
        jreCacertsMap.put(alias, new TrustedCertificateEntry(jreCacerts.getCertificate(alias)));
      }
      generateKeyStore(m_cacerts, getStorePassword(), jreCacertsMap, STORE_FILE_PERMS);
      Trace.out("Truststore " + m_cacerts + " created.");
    } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e)
    {
      Trace.out(e.getMessage());
      throw new StoreException(getExceptionMessages(e), e);
    }
  }

  /**
   * Logged by the constructor. It leaves out the password and the rootcert location.
   */
  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("CRSKeytool [");
    builder.append("rootDomain=").append(m_domain);
    builder.append(", clusterGUID=").append(m_clusterGuid);
    builder.append(", nodeName=").append(m_hostName);
    builder.append(", securityDirectory=").append(m_securityDirectory);
    builder.append(", rootwalletDirectory=").append(m_rootWalletDir);
    builder.append(", keystore=").append(m_keystoreFile);
    builder.append(", truststore=").append(m_truststoreFile);
    builder.append("]");
    return (builder.toString());
  }

}
