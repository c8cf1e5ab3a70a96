/*
 * Stand-in for the cluster software's SystemFactory (not the real one): whether this platform is
 * a Unix one.
 */
package oracle.ops.mgmt.nativesystem;

public class SystemFactory {

  public NativeSystem CreateSystem() {
    return new NativeSystem();
  }

  public static class NativeSystem {

    public boolean isUnixSystem() {
      return !System.getProperty("os.name").startsWith("Windows");
    }
  }
}
