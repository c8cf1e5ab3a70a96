/*
 * Stand-in for the cluster software's CredentialsFactory (not the real one): the cluster store is
 * the folder cdata/ocr of the CRS home, and a session holds an exclusive lock on its file .lock.
 */
package oracle.cluster.credentials;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.has.UtilException;

public class CredentialsFactory {

  private static CredentialsFactory s_instance;

  private final Path m_store;

  private FileLock m_lock;

  private CredentialsFactory(Path store) {
    m_store = store;
  }

  public static synchronized CredentialsFactory getInstance() throws CredentialsException {
    if (s_instance == null) {
      try {
        s_instance = new CredentialsFactory(Paths.get(new Util().getCRSHome(), "cdata", "ocr"));
      } catch (UtilException e) {
        throw new CredentialsException(e.getMessage(), e);
      }
    }
    return s_instance;
  }

  public synchronized void initSession() throws CredentialsException {
    try {
      Files.createDirectories(m_store);
      m_lock = FileChannel.open(m_store.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public synchronized void terminateSession() throws CredentialsException {
    try {
      m_lock.release();
      m_lock.channel().close();
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public CredDomain getDomainByPath(String path) throws NotExistsException {
    final Path domain = m_store.resolve(path);
    if (!Files.isDirectory(domain)) {
      throw new NotExistsException("Credentials domain " + path + " does not exist");
    }
    return new CredDomain(domain);
  }

  /**
   * Makes the last level of the path, whose parent must exist.
   */
  public CredDomain createDomain(String path) throws CredentialsException {
    try {
      return new CredDomain(Files.createDirectory(m_store.resolve(path)));
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }
}
