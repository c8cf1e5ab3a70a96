/*
 * Part of the stand-in for the cluster software's credential store (not the real one): the owner,
 * group and group permissions of a domain or credentials set are its folder's own POSIX owner,
 * group and group permission bits.
 */
package oracle.cluster.credentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.Set;

abstract class StoreFolder {

  final Path m_folder;

  StoreFolder(Path folder) {
    m_folder = folder;
  }

  private PosixFileAttributeView view() {
    return Files.getFileAttributeView(m_folder, PosixFileAttributeView.class);
  }

  private UserPrincipalLookupService lookup() {
    return m_folder.getFileSystem().getUserPrincipalLookupService();
  }

  private PosixFileAttributes attributes() throws CredentialsException {
    try {
      return view().readAttributes();
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public void setOwner(String owner) throws CredentialsException {
    try {
      view().setOwner(lookup().lookupPrincipalByName(owner));
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public void setPGroup(String group) throws CredentialsException {
    try {
      view().setGroup(lookup().lookupPrincipalByGroupName(group));
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  /**
   * The group gets exactly the given permissions.
   */
  public void setPGroupPerms(CredentialsACLPerm... perms) throws CredentialsException {
    final Set<PosixFilePermission> bits = attributes().permissions();
    bits.removeAll(EnumSet.of(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE,
        PosixFilePermission.GROUP_EXECUTE));
    for (CredentialsACLPerm perm : perms) {
      bits.add(perm.m_bit);
    }
    try {
      view().setPermissions(bits);
    } catch (IOException e) {
      throw new CredentialsException(e.getMessage(), e);
    }
  }

  public String getOwner() throws CredentialsException {
    return attributes().owner().getName();
  }

  public String getPGroup() throws CredentialsException {
    return attributes().group().getName();
  }

  public Set<CredentialsACLPerm> getPGroupPerms() throws CredentialsException {
    final Set<PosixFilePermission> bits = attributes().permissions();
    final Set<CredentialsACLPerm> perms = EnumSet.noneOf(CredentialsACLPerm.class);
    for (CredentialsACLPerm perm : CredentialsACLPerm.values()) {
      if (bits.contains(perm.m_bit)) {
        perms.add(perm);
      }
    }
    return perms;
  }
}
