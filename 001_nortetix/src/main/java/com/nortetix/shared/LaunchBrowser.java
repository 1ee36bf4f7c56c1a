/*
 * Opens URLs, local files and folders with the operating system. For File and URL arguments it
 * first tries java.awt.Desktop, and falls back to spawning an external command when Desktop is
 * unsupported or throws. String URLs go straight to a command: rundll32's URL handler on Windows,
 * /usr/bin/open elsewhere. runCommand starts the process and, unless running in background, waits
 * and turns the exit code into a return value or IEProcessLaunchException.
 */
package com.nortetix.shared;

import com.nortetix.infrastructure.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opening file/html within browser or os.
 *
 */
public class LaunchBrowser  {

  private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());
  /**
   * Only detects whether escaping is needed, so a path with spaces or commas alone is left
   * unchanged.
   */
  private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");
  /**
   * Used for the actual replacement once a trigger character is found; it also includes space and
   * comma, so those get escaped too.
   */
  private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");
  /**
   * When true, runCommand returns 0 right after starting the process, without waiting or checking
   * its exit code.
   */
  private final boolean runInBackground;


  public LaunchBrowser() {
    this(false);
  }

  public LaunchBrowser(final boolean runInBackground) {
    this.runInBackground = runInBackground;
  }

  /**
  * Launches a URL in OS specific browser
  * @throws IEProcessLaunchException if the launch command fails
  */
  public int launch(String urlString)
    throws IEProcessLaunchException {
    log.info("Opening URL: " + urlString);

    String[] cmd;
    if (Platform.isWin()) {
      cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", urlString};
    } else {
      cmd = new String[] {"/usr/bin/open", urlString};
    }
    return runCommand(cmd);
  }

  private int runCommand(String[] cmd)
      throws IEProcessLaunchException {  // summarize exceptions
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      if (runInBackground) {
        return 0;
      }
      process.waitFor();

      int result = process.exitValue();
      if (result != 0) {
        // On Windows, exit codes 1 and -1 are returned to the caller as is; any other non-zero
        // code throws.
        if ((result == 1 || result == -1) && Platform.isWin()) {
          // On Windows, exit codes 1 and -1 are only logged, not treated as failure
          log.log(Level.WARNING, "URL launch failed with error code " + result +
              ", using args " + Arrays.asList(cmd));
        } else {
          throw new IEProcessLaunchException("URL launch failed with error code " + result +
              ", using args: " + Arrays.asList(cmd));
        }
      }
      return result;
    } catch(IEProcessLaunchException launchEx) {
      // Rethrown here so the catch(Exception) below does not wrap it in a RuntimeException.
      throw launchEx;
    } catch(IOException e) {
      // Only an IOException whose message contains "error=5" becomes an IEProcessLaunchException;
      // every other failure reaches the caller unchecked.
      if (e.getMessage().contains("error=5")) {
        throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or " +
            "add page to trusted sites. Check Tools-->Internet Options-->Security.");
      }
      // unknown error, wrap
      throw new RuntimeException(e);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int launch(File localFile)
    throws IEProcessLaunchException {

      try {
        if (Desktop.isDesktopSupported()) {
          Desktop.getDesktop().open(localFile);
          return 0;
        }
      } catch (Throwable e) {
        log.log(Level.WARNING, "Could not open " + localFile +
                " using Desktop, falling back to runCommand", e);
      }


    // handle currently only mac/windows
    log.info(Platform.isWin() ? "Opening Windows path: " + localFile.getAbsolutePath() : "Opening path: " + localFile.getAbsolutePath());
    if (Platform.isWin()) {
      String[] cmd;
      if (localFile.isDirectory()) {
        cmd = new String[] {"explorer.exe", localFile.getAbsolutePath()};
      } else {
        // The escaped path becomes cmd.exe's command line; escaping stops cmd from reading & ( ) ^
        // ; in a file name as its own syntax.
        cmd = new String[] {"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
      }
      log.log(Level.INFO, Arrays.asList(cmd).toString());
      return runCommand(cmd);
    } else {
      // Other platforms pass the absolute path to launch(String), which hands it to /usr/bin/open.
      return launch(localFile.getAbsolutePath());
    }
  }

  private String _escapeCharsForWindowsPath(String path) {
    log.info("Escaping path: " + path);
    Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
    boolean anyFound = matcher.find();
    if (anyFound) {
      // Each match is prefixed with a caret, e.g. "a&b c.pdf" becomes "a^&b^ c.pdf", while "a
      // b.pdf" stays as is.
      path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1");
    }
    log.info("Escaped result: " + path);
    return path;
  }

  /**
   * Manual check: escapes a sample Windows path and logs the result, without launching anything.
   */
  public static void main(String args[]) {
    String path = "C:\\DOCUME~1\\sampleuser\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Sample, Jane - Activation&HTE().PDF";
    LaunchBrowser lb = new LaunchBrowser();
    String result = lb._escapeCharsForWindowsPath(path);
    log.info(result);
  }

  public int launch(URL url) throws IEProcessLaunchException {
    try {
      if (Desktop.isDesktopSupported()) {
        // A URISyntaxException from toURI is caught below too, so the fallback
        // launch(url.toExternalForm()) runs.
        Desktop.getDesktop().browse(url.toURI());
        return 0;
      }
    } catch (Throwable e) {
        log.log(Level.WARNING, "Could not open " + url +
                " using Desktop, falling back to runCommand", e);
    }
    return launch(url.toExternalForm());
  }
}
