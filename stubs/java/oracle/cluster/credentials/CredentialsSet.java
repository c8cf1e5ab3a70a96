/*
 * Stand-in for the cluster software's CredentialsSet (not the real one): the credential with id X
 * is the file X in the set's folder, holding its bytes.
 */
package oracle.cluster.credentials;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.cluster.util.NotExistsException;

public class CredentialsSet extends StoreFolder {

  CredentialsSet(Path folder) {
    super(folder);
  }

  public byte[] getCredential(String id) throws NotExistsException, CredentialsException {
    final Path credential = m_folder.resolve(id);
    if (!Files.isRegularFile(credential)) {
      throw new NotExistsException("Credential " + id + " does not exist");
    }
    try {
      return Files.readAllBytes(credential);
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public void setCredential(String id, byte[] value) throws CredentialsException {
    try {
      Files.write(m_folder.resolve(id), value);
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public List<String> getCredentialIds() throws CredentialsException {
    final List<String> ids = new ArrayList<>();
    try (DirectoryStream<Path> credentials = Files.newDirectoryStream(m_folder)) {
      for (Path credential : credentials) {
        ids.add(credential.getFileName().toString());
      }
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
    return ids;
  }
}
