/*
 * Stand-in for the cluster software's SRVLevel (not the real one): its debug logging level.
 */
package oracle.cluster.logger;

import java.util.logging.Level;

public final class SRVLevel {

  public static final Level DEBUG_LEVEL = Level.FINE;
}
