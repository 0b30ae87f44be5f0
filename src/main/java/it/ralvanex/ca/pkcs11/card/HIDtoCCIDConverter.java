package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;

/**
 * Class for start and stop the HID to CCID converter process
 */
public class HIDtoCCIDConverter {

  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * If unset or empty, or if the file is missing, the converter is silently skipped.
   */
  public static final String SYS_CONVERTER_PATH = "hidtoccid.converter.path";

  /**
   * Guards converterProcess and shutdownHook. The shutdown hook takes it as well.
   */
  private static final Object lock = new Object();
  private static Thread shutdownHook;
  private static Process converterProcess;

  /**
   * Start the converter and wait for end.
   * To use the option -f (observe new reader in infinite loop) the startBackgroundTask method must be used.
   */
  public static void startAndWait() {
    synchronized (lock) {
      // Only the background process is tracked, so this check is true only while the background
      // task is alive.
      if (isRunning()) {
        logger.debug("HID to CCID converter already started. Return");
        return;
      }
      String conv = getConverterPath();
      if (conv == null) {
        return;
      }
      try {
        // The lock stays held while output is read, so other start calls block until this process
        // ends.
        Process process = startProcess(conv);
        logOutput(process);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Start the converter in background for observe new readers in infinite loop
   */
  public static void startBackgroundTask() {
    synchronized (lock) {
      if (isRunning()) {
        logger.debug("HID to CCID converter already started. Return");
        return;
      }
      String conv = getConverterPath();
      if (conv == null) {
        return;
      }
      try {
        // "-f" keeps the converter running to watch for new readers.
        converterProcess = startProcess(conv, "-f");
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        return;
      }
      Process process = converterProcess;
      // Output is read on a daemon thread so the caller does not block while holding the lock.
      Thread logThread = new Thread(() -> logOutput(process));
      logThread.setDaemon(true);
      logThread.start();

      // Destroys the process at JVM exit if stopBackgroundTask was never called. The hook of a
      // converter that ended on its own is replaced.
      if (shutdownHook != null) {
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      }
      shutdownHook = new Thread(() -> {
        synchronized (lock) {
          if (converterProcess != null) {
            converterProcess.destroy();
            converterProcess = null;
          }
        }
      });
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
  }

  /**
   * Check if the converter is currently running
   * @return true if the converter is running ones
   */
  private static boolean isRunning() {
    // A process that has exited counts as not running, so a new one may be started.
    if (converterProcess != null && converterProcess.isAlive()) {
      return true;
    }
    return false;
  }

  /**
   * Retrieve the path of the HID to CCID converter defined in system property
   * hidtoccid.converter.path
   * @return the path of the converter executable or null if not set
   */
  private static String getConverterPath() {
    String conv = System.getProperty(SYS_CONVERTER_PATH);
    if (conv == null || conv.isEmpty()) {
      logger.debug("HID to CCID converter path not set");
      return null;
    }
    File file = new File(conv);
    if (!file.exists()) {
      logger.debug("HID to CCID converter not exists");
      return null;
    }
    return conv;
  }

  /**
   * Start process and redirect the error stream
   * @param args arguments to pass to the executable
   * @return the started process
   * @throws IOException
   */
  private static Process startProcess(String... args) throws IOException {
    logger.debug("Start HID to CCID converter process");
    ProcessBuilder builder = new ProcessBuilder(args);
    // Merged so that one reader drains both output streams.
    builder.redirectErrorStream(true);
    return builder.start();
  }

  /**
   * Log the converter stream to the log
   * @param process started converter
   */
  private static void logOutput(Process process) {
    try (BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()))){
      String line;
      // Stops when the process ends or its output closes. Lines still buffered after exit are not
      // read.
      while (process.isAlive() && (line = buffer.readLine()) != null) {
        logger.info("[AKConverter] " + line);
      }
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Stop the converter
   * @return the exit value of the stopped process
   */
  public static int stopBackgroundTask() {
    synchronized (lock) {
      if (converterProcess == null) {
        // Also returns 0 when no background converter was started.
        return 0;
      }
      logger.debug("Stop HID to CCID converter process");
      converterProcess.destroy();
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
      // exitValue is only known once the destroyed process has ended, so wait for it.
      int exitCode = converterProcess.onExit().join().exitValue();
      converterProcess = null;
      return exitCode;
    }
  }
}
