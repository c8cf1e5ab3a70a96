/*
 * Stand-in for the cluster software's CredDomain (not the real one): a domain is a folder of the
 * store, and its credentials set of type T is the folder T in it.
 */
package oracle.cluster.credentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.cluster.util.NotExistsException;

public class CredDomain extends StoreFolder {

  CredDomain(Path folder) {
    super(folder);
  }

  public CredentialsSet getCredentialsSet(CredentialsType type) throws NotExistsException {
    final Path set = m_folder.resolve(type.name());
    if (!Files.isDirectory(set)) {
      throw new NotExistsException("Credentials set " + type + " does not exist in " + m_folder.getFileName());
    }
    return new CredentialsSet(set);
  }

  public CredentialsSet createCredentialsSet(CredentialsType type) throws CredentialsException {
    try {
      return new CredentialsSet(Files.createDirectory(m_folder.resolve(type.name())));
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }
}
