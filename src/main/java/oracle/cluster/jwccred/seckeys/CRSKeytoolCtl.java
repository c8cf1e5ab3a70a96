/*
 * Implements the CRS key management command line tool. main builds an instance and calls execute.
 * execute runs validateCommandArgs first, which sets the chosen CommandOption and the root domain,
 * guid, node, root certificate location and keep flag; performCommand then sends that option to
 * one handler. Each handler gets a lazily created CRSKeytoolUtil built from those parsed fields
 * and records the exit code and output message through setCommandResult. main then prints the
 * output and exits with that code. Logging goes to a file in the util's security directory once
 * the util exists, and to SRVM Trace otherwise.
 */
package oracle.cluster.jwccred.seckeys;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.cluster.jwccred.common.ClientException;
import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.jwccred.resources.MessageBundle;
import oracle.cluster.jwccred.seckeys.impl.CRSKeytoolUtil;
import oracle.cluster.logger.SRVLevel;
import oracle.ops.mgmt.trace.Trace;

/**
 * <p>
 * CRSKeytoolCtl is the command line tool for CRS key management:
 * root key generation, rekey, node key generation, export of trusted
 * certificates, printing of the root certificate and copying of the
 * JRE cacerts.
 * </p>
 */
public class CRSKeytoolCtl {

  private static final String NEW_LINE_SEP = System.getProperty("line.separator");
  private static final String TRACE_FILE = "crskeytoolctl.log";
  /**
   * main passes one of these to System.exit: 0 when the last setCommandResult succeeded, 1 for
   * every other outcome.
   */
  public static final int EXIT_CODE_OK = 0;
  public static final int EXIT_CODE_ERROR = 1;
  /**
   * Names of JVM system properties, read once in the constructor. The first turns on SRVM debug
   * tracing and the second gives an optional trace file path.
   */
  private static final String SRVM_TRACE_ENABLED = "CRSKEYTOOL_TRACE_ENABLED";
  private static final String SRVM_TRACE_FILE = "CRSKEYTOOL_TRACE_FILE";

  /**
   * Each constant's string is matched exactly against the first command line token in
   * validateCommandArgs.
   */
  enum CommandOption {
    GENROOTKEY("-genrootkey"),
    REKEY("-rekey"),
    EXPORT_TRUSTED_CERTS("-exporttrustcerts"),
    GENNODEKEY("-gennodekey"), 
    COPYCACERTS("-copycacerts"), 
    PRINT_ROOT_CERT("-printrootcert"),
    HELP("-help"), 
    H("-h"),
    /**
     * Marks a failed or missing option; performCommand's default branch then prints usage with
     * exit code 1.
     */
    INVALID("");

    private final String m_option;
  
    CommandOption(String option) {
      m_option = option;
    }
    
    public String getOption() {
      return m_option;
    }
  }
  
  /**
   * Each constant holds its token, a flag (false means a value token must follow), the one option
   * it is allowed with (null allows any), and tokens that must not appear anywhere else on the
   * same command line.
   */
  enum CommandArgument {
    ROOT_DOMAIN("-rootdomain", false, null, "-wallet"),
    WALLET("-wallet", true, CommandOption.GENROOTKEY, "-local", "-keep"),
    /**
     * WALLET is declared earlier, so it is already constructed and its token can be read here.
     */
    LOCAL("-local", true, CommandOption.GENROOTKEY, CommandArgument.WALLET.getArgument()),
    /**
     * A lone null passed as the varargs array leaves m_exclusiveArgs null, so no exclusivity check
     * applies to GUID or NODE.
     */
    GUID("-guid", false, CommandOption.GENROOTKEY, null),
    NODE("-node",  false, CommandOption.GENROOTKEY, null),
    KEEP("-keep", true, CommandOption.GENROOTKEY, CommandArgument.WALLET.getArgument());
    
    private final String m_argument;
    private final boolean m_isSingleValue;
    private final CommandOption m_validOption;
    private final String[] m_exclusiveArgs;
    /**
     * The static block runs after all constants exist and fills this map from token to constant.
     * It is then made read-only.
     */
    private static Map<String, CommandArgument> lookupMap = new HashMap<>();
    
    static {
      for (final CommandArgument argument : values()) {
        lookupMap.put(argument.getArgument(), argument);
      }
      lookupMap = Collections.unmodifiableMap(lookupMap);
    }
    
    CommandArgument(String argument, boolean isSingleValue, CommandOption validOption, String... exclusiveArgs) {
      m_argument = argument;
      m_isSingleValue = isSingleValue;
      m_exclusiveArgs = exclusiveArgs;
      m_validOption = validOption;
    }
    
    public String getArgument() {
      return m_argument;
    }
    
    public boolean isSingleValue() {
      return m_isSingleValue;
    }

    /**
     * Returns null, not an empty list, when no exclusive tokens were given, so callers must
     * null-check.
     */
    public List<String> getExclusiveArguments() {
      if (m_exclusiveArgs != null) {
        return Arrays.asList(m_exclusiveArgs);
      }
      return null;
    }
    
    public CommandOption getValidOption() {
      return m_validOption;
    }
    
    /**
     * Returns null for any token that is not a known argument, including values such as a domain
     * name.
     */
    public static CommandArgument retrieveByArg(final String arg) {
      return lookupMap.get(arg);
    }
  }

  private Logger m_logger;
  private final boolean m_srvmTraceEnabled;
  private final String m_srvmTraceFile;
  private String m_domainArg;
  private String m_guid;
  private String m_node;
  /**
   * -wallet changes this to WALLET and -local changes it to OLR; when both are given, exclusivity
   * makes validation fail.
   */
  private CRSKeytool.RootCertLocation m_rootcertLoc = CRSKeytool.RootCertLocation.OCR; // OCR by default
  private boolean m_keepRootCert;
  /**
   * Filled from the console prompt in copyJRECacerts and passed to the util.
   */
  private char[] m_storePass;
  
  private MessageBundle m_messageBundle;
  private String m_commandOutput;
  private CommandOption m_commandOption;
  private int m_exitCode;
  
  /**
   * Package-private and created lazily by getKeytoolUtil. While it is null, getLogger cannot build
   * its file handler.
   */
  CRSKeytoolUtil m_crskeytoolUtil;
  
  /**
   * m_exitCode starts as an error so that any path which never reaches setCommandResult still
   * exits with 1. Tracing is enabled last because it reads the two trace fields set above.
   */
  CRSKeytoolCtl() {
    m_srvmTraceEnabled = Boolean.parseBoolean(System.getProperty(SRVM_TRACE_ENABLED));
    m_srvmTraceFile = System.getProperty(SRVM_TRACE_FILE, "");
    m_messageBundle = MessageBundle.getMessageBundle(MessageBundle.Facility.Cskm);
    m_commandOption = CommandOption.INVALID;
    m_commandOutput = "";
    m_exitCode = EXIT_CODE_ERROR;
    enableSRVMTrace();
  }
  
  /**
   * A trace file is opened only when one is named; otherwise log echoes messages to standard
   * output.
   */
  private  void enableSRVMTrace() {
    if(m_srvmTraceEnabled) {
      Trace.traceEnabled(true);
      Trace.setTraceLevel(SRVLevel.DEBUG_LEVEL.intValue());
      if (!m_srvmTraceFile.isEmpty()) {
        Trace.enableLogging(m_srvmTraceFile, true);
      }
    }
  }
  /**
   * Logs the given message with Level.INFO into srvm and CRSKeytoolUtil security directory
   */
  private void logInfo(String message) {
    log(message, Level.INFO);
  }
  
  /**
   * Logs the given message and exception with Level.SEVERE into srvm and CRSKeytoolUtil security directory
   */
  private void logError(String message, Throwable exception) {
    // Appends the full stack trace after a line separator so the log holds both the user-facing
    // message and its cause.
    StringBuilder builder = new StringBuilder(message);
    if (exception != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      exception.printStackTrace(pw);
      builder.append(NEW_LINE_SEP);
      builder.append(sw);
    }
    log(builder.toString(), Level.SEVERE);
  }

  /**
   * Logs the given message with the given Level into srvm and CRSKeytoolUtil security directory
   */
  private void log(String message, Level level) {
    // When the file logger cannot be created, for example before the util exists, the message goes
    // to Trace.out instead.
    try {
      if (level.equals(Level.SEVERE)) {
        getLogger().severe(message);
      } else {
        getLogger().info(message);
      }
    } catch (StoreException se) {
      Trace.out(message);
    }
    // Echoes to stdout only when tracing is on but no trace file was given, so the message is not
    // lost.
    if (m_srvmTraceEnabled && m_srvmTraceFile.isEmpty()) {
      System.out.println(message);
    }
  }

  /**
   * Returns a Logger object which can be used for logging to a file
   * @return Logger
   * @throws StoreException
   */
  private Logger getLogger() throws StoreException {

    // m_logger is assigned before the handler is built. If building the handler throws, later
    // calls return this same logger without retrying.
    if (m_logger == null) {
      m_logger = Logger.getLogger(CRSKeytoolCtl.class.getName());
      try {
        if (m_crskeytoolUtil == null) {
          throw new StoreException();
        }
        // logging to a file in same security directory
        FileHandler fileHandler = new FileHandler(
            m_crskeytoolUtil.getSecurityDirectory() + File.separator + TRACE_FILE, true);
        fileHandler.setFormatter(new SimpleFormatter());
        m_logger.addHandler(fileHandler);
        // Stops records from also reaching the parent console handlers.
        m_logger.setUseParentHandlers(false);
      } catch (SecurityException | IOException e) {
        throw new StoreException(e.getLocalizedMessage());
      }

    }

    return m_logger;

  }

  /**
   * Created once from the fields parsed in validateCommandArgs, so it must only be called after
   * validation. Later changes to those fields have no effect.
   */
  private CRSKeytoolUtil getKeytoolUtil() {
    try {
      if (m_crskeytoolUtil == null) {
        m_crskeytoolUtil = KeytoolUtilFactory.getCRSKeytoolUtilInstance(m_domainArg, m_guid, m_node, m_rootcertLoc, m_keepRootCert);
      }
    } catch (StoreException stx) {
      Trace.out(stx.getMessage());
      // Rethrown unchecked so that it bypasses the handlers' ClientException/StoreException catch
      // and reaches execute's catch-all, leaving the exit code at 1.
      throw new IllegalStateException(stx.getMessage(), stx);
    }
    return m_crskeytoolUtil;
  }

  /**
   * All handlers follow the same pattern: on success they store a bundle message with exit code 0;
   * on a checked failure they store the error message, a line separator and the exception text,
   * with exit code 1.
   */
  private void generateRootKey() {
    try {
    getKeytoolUtil().generateRootKey();
    setCommandResult(EXIT_CODE_OK, m_messageBundle.getMessage("1109"));
      logInfo(m_commandOutput);
    } catch (ClientException | StoreException ex){
      setCommandResult(EXIT_CODE_ERROR, 
        m_messageBundle.getErrorMessage("1110") + NEW_LINE_SEP +
        Optional.ofNullable(ex.getMessage()).orElse(""));
      logError(m_commandOutput, ex);
    }
  }  
  
  private void rekey() {
    try {
    getKeytoolUtil().rekey();
    setCommandResult(EXIT_CODE_OK, m_messageBundle.getMessage("1101"));
      logInfo(m_commandOutput);
    } catch (ClientException | StoreException ex) {
      setCommandResult(EXIT_CODE_ERROR, 
        m_messageBundle.getErrorMessage("1102") + NEW_LINE_SEP +
        Optional.ofNullable(ex.getMessage()).orElse(""));
      logError(m_commandOutput, ex);
    }
  }

  private void exportTrustedCertificates() {
    CRSKeytoolUtil util = null;
    try {
      util = getKeytoolUtil();
    util.exportTrustedEntries();
    setCommandResult(EXIT_CODE_OK, 
      m_messageBundle.getMessage("1103", Arrays.asList(util.getTruststoreFile())));
      logInfo(m_commandOutput);
    } catch (ClientException | StoreException ex) {
      setCommandResult(EXIT_CODE_ERROR, 
        m_messageBundle.getErrorMessage("1104", Arrays.asList(util.getTruststoreFile())) + NEW_LINE_SEP +
        Optional.ofNullable(ex.getMessage()).orElse(""));
      logError(m_commandOutput, ex);
    }
  }

  private void generateNodeKey() {
    CRSKeytoolUtil util = null;
    try {
    util = getKeytoolUtil();
      util.generateNodeKey();
    setCommandResult(EXIT_CODE_OK, 
      m_messageBundle.getMessage("1105", Arrays.asList(util.getKeystoreFile())));
      logInfo(m_commandOutput);
    } catch (ClientException | StoreException ex) {
      setCommandResult(EXIT_CODE_ERROR, 
          m_messageBundle.getErrorMessage("1106", Arrays.asList(util.getKeystoreFile())) + NEW_LINE_SEP +
          Optional.ofNullable(ex.getMessage()).orElse(""));
      logError(m_commandOutput, ex);
    }
    
  }

  private void printRootPublicCert() {
    File file = null;
    try {
    CRSKeytoolUtil keytoolUtil = getKeytoolUtil();
     // The path is resolved before printing so that the failure message can name the same file.
     file = new File(keytoolUtil.getPEMFile());
      keytoolUtil.printRootPublicCert();
    setCommandResult(EXIT_CODE_OK, 
      m_messageBundle.getMessage("1107", Arrays.asList(file.getAbsolutePath())));
      logInfo(m_commandOutput);
    } catch (ClientException | StoreException ex) {
      setCommandResult(EXIT_CODE_ERROR, 
          m_messageBundle.getErrorMessage("1108", Arrays.asList(file.getAbsolutePath())) + NEW_LINE_SEP +
          Optional.ofNullable(ex.getMessage()).orElse(""));
      logError(m_commandOutput, ex);
    }
  }

  private void copyJRECacerts() {
    CRSKeytoolUtil util = null;
    try {
    // The keystore password is read from the console without echo, using bundle message 1113 as
    // the prompt.
    m_storePass = System.console().readPassword("%s", m_messageBundle.getMessage("1113"));
      util = getKeytoolUtil();
      util.copyJRECacerts(m_storePass);
      setCommandResult(EXIT_CODE_OK, 
          m_messageBundle.getMessage("1111", Arrays.asList(util.getCacertsFile())));
      logInfo(m_commandOutput);
    } catch (ClientException | StoreException ex) {
      setCommandResult(EXIT_CODE_ERROR, 
          m_messageBundle.getErrorMessage("1112", Arrays.asList(util.getCacertsFile())) + NEW_LINE_SEP +
          Optional.ofNullable(ex.getMessage()).orElse(""));
      logError(m_commandOutput, ex);
    }
  }

  /**
   * Explicit help replaces the output and succeeds. After a failed validation the option is
   * INVALID, so usage is appended to the error already stored and the exit code stays 1.
   */
  private void printCommandUsage() {
    if (!m_commandOption.equals(CommandOption.INVALID)) {
      m_commandOutput = m_messageBundle.getMessage("1100");
      m_exitCode = EXIT_CODE_OK;
    } else {
      m_commandOutput += NEW_LINE_SEP + m_messageBundle.getMessage("1100");
      m_exitCode = EXIT_CODE_ERROR;
    }
  }

  /**
   * Every handler's outcome passes through here, and main prints the last value stored.
   */
  private void setCommandResult(final int exitCode, final String message) {
    m_exitCode = exitCode;
    m_commandOutput = message;
  }
  
  /**
   * This method is used to evaluate an argument based on 
   * the following rules:
   * <br>1) Multi value argument must have a value, so the item
   * next to the multi value argument must not be another
   * argument.
   * <br>2) The argument must not be combined with any of its
   * mutually exclusive arguments.
   * <br>3) The argument must be valid for the given command option.
   * 
   * @param argument the CommandArgument
   * @param argList the list of commands specified
   * @param argPos the position of the argument in argList
   * @param commandOption the valid option associated with the argument
   * @return true if conditional rules specified above are met, 
   * false otherwise.
   */
  private boolean evaluateArgument(CommandArgument argument, List<String> argList, int argPos, CommandOption commandOption) {
    // Unknown tokens arrive as null from retrieveByArg and are rejected here.
    if (argument == null) {
      return false;
    }

    // For ["-genrootkey", "-guid", "-node"], argPos 1 has a next token, but "-node" is itself an
    // argument, so the value counts as missing.
    if (!argument.isSingleValue()) {
      // The occurrence at argPos is checked. For ["-genrootkey", "-guid"], argPos is 1 and 2 > 1,
      // so the value is missing.
      if (argPos+1 > argList.size() - 1) {
        return false;
      } else if (CommandArgument.retrieveByArg(argList.get(argPos+1)) != null) {
        return false;
      }
    }
        
    // Checks the whole command line, not only nearby tokens. For example, ["-genrootkey",
    // "-wallet", "-keep"] fails at "-wallet" because "-keep" is in its exclusive list.
    if (argument.getExclusiveArguments() != null && !Collections.disjoint(argList, argument.getExclusiveArguments())) {
      return false;
    }
        
    // ["-rekey", "-local"] fails here because LOCAL is allowed only with GENROOTKEY.
    if (argument.getValidOption() != null && !argument.getValidOption().equals(commandOption)) {
      return false;
    }
    
    return true; 
  }
  
  /**
   * Sets m_commandOption from the first token. Any further tokens are walked and stored in the
   * fields, and an error result is stored if validation fails.
   */
  private void validateCommandArgs(final String... args) {

    List<String> argList = Arrays.asList(args);
    boolean isValidOptionSpecified = false;
    boolean isArgsValid = false;
    
    final int size = argList.size();

    if (argList.size() >= 1) {
      if (CommandOption.GENROOTKEY.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.GENROOTKEY;
        // Is true only when the option stands alone. With extra tokens, the loop below decides the
        // result.
        isArgsValid = (size == 1);
        
      } else if (CommandOption.REKEY.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.REKEY;
        isArgsValid = (size == 1);
        
      }else if (CommandOption.EXPORT_TRUSTED_CERTS.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.EXPORT_TRUSTED_CERTS;
        isArgsValid = (size == 1);
        
      } else if (CommandOption.GENNODEKEY.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.GENNODEKEY;
        isArgsValid = (size == 1);
        
      } else if (CommandOption.PRINT_ROOT_CERT.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.PRINT_ROOT_CERT;
        isArgsValid = (size == 1);
        
      } else if (CommandOption.COPYCACERTS.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.COPYCACERTS;
        isArgsValid = (size == 1);
        
      } else if (CommandOption.HELP.getOption().equals(argList.get(0)) ||
          CommandOption.H.getOption().equals(argList.get(0))) {
        isValidOptionSpecified = true;
        m_commandOption = CommandOption.HELP;
        isArgsValid = (size == 1);
      }
    }

    // With ten or more tokens the loop is skipped and isArgsValid stays false from the size check,
    // so error 1002 is reported.
    if (isValidOptionSpecified && (size >= 2) && (size <= 9)) {
      for (int i = 1; i < size; i++) {
        CommandArgument argument = CommandArgument.retrieveByArg(argList.get(i));
        isArgsValid = evaluateArgument(argument, argList, i, m_commandOption);
        
        // Breaking here also keeps a null argument out of the switch below.
        if (!isArgsValid)
          break;
        
        switch (argument) {
          case ROOT_DOMAIN:
            // The pre-increment consumes the value token so the loop does not parse it as an
            // argument. For ["-genrootkey", "-rootdomain", "d1", "-local"], i goes from 1 to 2 and
            // the next pass handles "-local" at 3.
            m_domainArg = args[++i];
            break;
          case WALLET:
            m_rootcertLoc = CRSKeytool.RootCertLocation.WALLET;
            break;
          case LOCAL:
            m_rootcertLoc = CRSKeytool.RootCertLocation.OLR;
            break;
          case GUID:
            m_guid = args[++i];
            break;
          case NODE:
            m_node = args[++i];
            break;  
          case KEEP:
            m_keepRootCert = true;
            break;
          default:
            break;
        }
      }
    }
    
    if (!isValidOptionSpecified) {
      // With no arguments, the empty INVALID token fills the message parameter.
      String nextOption = (args.length > 0) ? argList.get(0) : CommandOption.INVALID.getOption();
      setCommandResult(EXIT_CODE_ERROR, m_messageBundle.getErrorMessage("1000",
          Arrays.asList(nextOption)));
      m_commandOption = CommandOption.INVALID;
    } else if (!isArgsValid) {
      setCommandResult(EXIT_CODE_ERROR,
          m_messageBundle.getErrorMessage("1002", Arrays.asList(args)));
      m_commandOption = CommandOption.INVALID;
    }
    
  }

  /**
   * Only the option chosen by validateCommandArgs drives dispatch. HELP is also set for "-h", so
   * the H case is reached only if H is assigned directly.
   */
  private void performCommand(final String... args) throws Throwable {
    switch (m_commandOption) {
      case GENROOTKEY:
        generateRootKey();
        break;
      case REKEY:
        rekey();
        break;
      case EXPORT_TRUSTED_CERTS:
        exportTrustedCertificates();
        break;
      case GENNODEKEY:
        generateNodeKey();
        break;  
      case PRINT_ROOT_CERT:
        printRootPublicCert();
        break;  
      case COPYCACERTS:
        copyJRECacerts();
        break;  
      case HELP:
      case H:
        printCommandUsage();
        break;
      default:
        printCommandUsage();
    }
  }

  /**
   * This is used as a hook for performing necessary operations depending upon the 
   * command option specified.
   * 
   * @param args the command line arguments
   */
  public void execute(final String[] args) {
    // Validation always runs first because the handlers and getKeytoolUtil depend on the fields it
    // sets.
    try {
      validateCommandArgs(args);
      performCommand(args);
    // catch all exceptions, as this is the last effort to log the 
    // error prior to CRSKeytoolCtl exiting.
    } catch (Throwable t) {
      // A message stored earlier is kept; only a silent failure gets the generic message 1003 with
      // the throwable's text.
      if (m_commandOutput.isEmpty()) {
        m_commandOutput = m_messageBundle.getErrorMessage("1003", t.getMessage());
      }
      logError(m_commandOutput, t);
    }
  }
  
  /**
   * Output and exit code are read directly from the instance after execute returns.
   */
  public static void main(final String[] args) {
    CRSKeytoolCtl ctl = new CRSKeytoolCtl();
    ctl.execute(args);
    System.out.println(ctl.m_commandOutput);
    System.exit(ctl.m_exitCode);
  }
  
}
