/*
 * Runs an external process while a daemon thread drains its combined output, so the process cannot
 * stall on a full output pipe while the caller feeds it input. Calls go exec, then any sendStdin,
 * then waitFor; after that, getOutput and exitValue report the result. destroy may run at any
 * point. exec must come first, because every other call except destroy uses m_process.
 */
package oracle.cluster.jwccred.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a process with its standard error merged into its output, which a daemon thread collects
 * while the caller writes to its standard input.
 */
public class StreamDaemonHelper {

  private Process m_process;

  private FutureTask<String> m_reader;

  /**
   * Stays "" until waitFor has read the whole output.
   */
  private String m_output = "";

  public void exec(List<String> command) throws IOException {
    m_process = new ProcessBuilder(command).redirectErrorStream(true).start();
    final InputStream in = m_process.getInputStream();
    // The task reads until read returns -1 at end of stream, then decodes the bytes with the
    // platform's default charset.
    m_reader = new FutureTask<>(() -> {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        output.write(buffer, 0, n);
      }
      return output.toString();
    });
    // As a daemon, the reader does not keep the JVM running if the process never closes its
    // output.
    final Thread thread = new Thread(m_reader, "StreamDaemonHelper");
    thread.setDaemon(true);
    thread.start();
  }

  public void sendStdin(String text) throws IOException {
    final OutputStream stdin = m_process.getOutputStream();
    // The text is encoded with the platform's default charset and flushed, so the process sees it
    // at once.
    stdin.write(text.getBytes());
    stdin.flush();
  }

  /**
   * Closes the process's standard input, then waits for the process and for its whole output.
   */
  public void waitFor() throws InterruptedException, ExecutionException {
    try {
      m_process.getOutputStream().close();
    } catch (IOException e) {
      // The process has already ended and stopped reading.
    }
    m_process.waitFor();
    // get waits for the reader to reach end of stream, and rethrows a read failure as
    // ExecutionException.
    m_output = m_reader.get();
  }

  public String getOutput() {
    return m_output;
  }

  public int exitValue() {
    return m_process.exitValue();
  }

  public void destroy() {
    if (m_process != null) {
      m_process.destroy();
    }
  }
}
