/*
 * Stand-in for the cluster software's Trace (not the real one): writes only after
 * traceEnabled(true), to the file given to enableLogging, else to standard error.
 */
package oracle.ops.mgmt.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class Trace {

  private static boolean s_enabled;

  private static PrintStream s_out = System.err;

  public static void traceEnabled(boolean enabled) {
    s_enabled = enabled;
  }

  /**
   * Every trace line is written alike, so the level changes nothing here.
   */
  public static void setTraceLevel(int level) {
  }

  public static void enableLogging(String file, boolean append) {
    try {
      s_out = new PrintStream(new FileOutputStream(file, append), true);
    } catch (IOException e) {
      System.err.println("Trace file " + file + ": " + e.getMessage());
    }
  }

  public static synchronized void out(String message) {
    if (s_enabled) {
      s_out.println(message);
    }
  }

  public static synchronized void out(String message, Throwable throwable) {
    if (s_enabled) {
      s_out.println(message);
      throwable.printStackTrace(s_out);
    }
  }
}
