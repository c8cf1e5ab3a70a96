/*
 * Stand-in for the cluster software's CredentialsType (not the real one): the type of a
 * credentials set, whose name is the set's folder in its domain.
 */
package oracle.cluster.credentials;

public enum CredentialsType {
  SHAREDKEY, USERPASS
}
