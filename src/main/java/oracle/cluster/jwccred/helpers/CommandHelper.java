/*
 * Runs an external command to completion and returns its exit code with its combined output. exec
 * hands the command to StreamDaemonHelper, which starts it and gathers output on a daemon thread.
 * waitFor closes the command's input, so a command that reads stdin sees end of input at once, and
 * then waits for it to exit.
 */
package oracle.cluster.jwccred.helpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import oracle.cluster.jwccred.common.StoreException;

/**
 * Runs a command to its end, with its standard error merged into its output.
 */
public final class CommandHelper {

  public static class CommandResult {

    private final int m_exitCode;

    private final String m_output;

    public CommandResult(int exitCode, String output) {
      m_exitCode = exitCode;
      m_output = output;
    }

    public int getExitCode() {
      return m_exitCode;
    }

    public String getOutput() {
      return m_output;
    }
  }

  private CommandHelper() {
  }

  /**
   * Every launch, wait or read failure becomes a StoreException. The finally destroys the process,
   * which also stops one left running when the wait was interrupted.
   */
  public static CommandResult exec(String... command) throws StoreException {
    final StreamDaemonHelper process = new StreamDaemonHelper();
    try {
      process.exec(Arrays.asList(command));
      process.waitFor();
      return new CommandResult(process.exitValue(), process.getOutput());
    } catch (IOException | ExecutionException e) {
      throw new StoreException(e.getMessage(), e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that throwing InterruptedException cleared, so the caller's
      // thread still reads as interrupted.
      Thread.currentThread().interrupt();
      throw new StoreException(e.getMessage(), e);
    } finally {
      process.destroy();
    }
  }
}
