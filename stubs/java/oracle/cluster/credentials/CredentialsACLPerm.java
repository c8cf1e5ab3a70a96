/*
 * Stand-in for the cluster software's CredentialsACLPerm (not the real one): a group permission
 * on a domain or credentials set, kept as a POSIX group permission bit of its folder.
 */
package oracle.cluster.credentials;

import java.nio.file.attribute.PosixFilePermission;

public enum CredentialsACLPerm {
  READ(PosixFilePermission.GROUP_READ);

  final PosixFilePermission m_bit;

  CredentialsACLPerm(PosixFilePermission bit) {
    m_bit = bit;
  }
}
