package com.nortetix.infrastructure;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.ReflectionUtils;
import com.nortetix.shared.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The LogUtils class is a helper class for java.util.logging related tasks
 * and for gathering system information.
 */
public class LogUtils
{
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(LogUtils.class.getName());

    /**
     * This is our cached version of the external IP address (as a String)
     * of this machine.  It is lazy-loaded by calling the
     * getExternalAddress() method.
     */
    private static String externalIpAddress;

    /**
     * When a logfile is enabled via call to enableTempLogging(), we place
     * it in this HashMap so we don't enable it more than once.
     * The filename (string) is the lookup key.
     */
    private final static Map<String, File> tempLogFiles = new HashMap<>(1);

    private static Map<String, Level> localizedLabelToLevel = null;

    public static void main(String[] args)
    {
        // Prints null when the label is not in LevelNames.txt.
        Level level = localizedStringToLogLevel("MAIS DETALHADO").orElse(null);
        System.out.println(level);
    }

    /**
     * Returns true only if the root logger has a FileHandler.
     */
    public static boolean isFileLoggingEnabled()
    {
        // The root logger is registered under the empty name.
        java.util.logging.Logger rootLogger = java.util.logging.LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers())
        {
            if (handler instanceof java.util.logging.FileHandler)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Flushes the handlers of the provided java.util.logging.Logger and of all its parents.
     */
    public static void flush(@NotNull java.util.logging.Logger whichLog)
    {
        java.util.logging.Logger currentLog = whichLog;
        // A do-while because whichLog itself is flushed first; the loop ends after the root, whose
        // parent is null.
        do
        {
            // flush the current Logger.
            for (Handler handler : currentLog.getHandlers())
            {
                handler.flush();
            }

            // get the parent of the current Logger
            currentLog = currentLog.getParent();

            // and now loop through its handlers
        } while (currentLog != null);
    }

    /**
     * Dynamically enables logging at the jvm level of the logger for the vm using
     * a file with the given name (filename) -- Places the log file in either the
     * Unix temporary directory (/tmp) or Windows temporary directory (C:\Windows\Temp).
     * This method may be called as many times as desired, as it will ignore subsequent
     * calls that use the same filename.
     */
    public static File enableTempLogging(String filename) throws IOException
    {
        // we send back the hashmap item value if one exists because
        // it means we've already done this.
        if (tempLogFiles.containsKey(filename)) {return tempLogFiles.get(filename);}

        // Falls back to IOUtils.findWriteableTempDirectory() when the platform default is missing
        // or read-only.
        File logFolder = (Platform.current.unixLike) ? new File("/tmp") : new File("C:\\Windows\\Temp");
        if (!logFolder.exists() || !logFolder.canWrite())
        {
            // fall back to any writeable temp directory
            logFolder = IOUtils.findWriteableTempDirectory();
        }

        File logDest = new File(logFolder, filename);

        // tempLogFiles stays keyed by the requested filename, so later calls get this replacement
        // file back.
        if (logDest.exists() && (logDest.isDirectory() || !logDest.canWrite()))
        {
            // if this file is a directory, or not writeable, then it's going to cause trouble if we try to write to it.
            logDest = IOUtils.ensureUniqueFilename(logDest, true);
        }

        // The handler is added to the root logger, so every logger that passes records up to the
        // root also writes to this file.
        try
        {
            // 로그 파일에 대한 FileHandler(파일 핸들러) 생성
            java.util.logging.FileHandler handler = new java.util.logging.FileHandler(logDest.getAbsolutePath());

            // Set a formatter to the log handler
            handler.setFormatter(new SimpleFormatter());

            //Add handler to the global logger
            Logger.getLogger("").addHandler(handler);

            // register this filename so we can return the file when asked for later
            tempLogFiles.put(filename, logDest);

            log.info("Temporary logging enabled to file " + logDest.getAbsolutePath());

            return logDest;
        }
        catch (IOException e)
        {
            // Nothing has been registered yet, so a later call with the same filename tries again.
            throw new IOException("Could not enable temp logging because a new FileHandler could not be created", e);
        }
    }

    /**
     * Returns the most recently modified log file of the root logger's handlers.
     * Throws FileNotFoundException if no log file can be found.
     */
    public static File locateLogFile() throws FileNotFoundException
    {
        return locateLogFile(null);
    }

    /**
     * Returns a log file of the root logger's handlers.  If a date is
     * provided, then an older log file might be returned (if possible) to correspond to what the log file might
     * have been at the time the provided date corresponds to.
     *
     * Note that this might not return something sensible
     * depending on how the handler is configured to roll the logs.
     *
     * Throws FileNotFoundException if no log file can be found.
     */
    public static File locateLogFile(@Nullable Date requestedDate) throws FileNotFoundException
    {
        List<File> matchingLogFiles = locateLogFiles();
        return getFile(requestedDate, matchingLogFiles);
    }

    /**
     * Only root logger handlers are examined. The first FileHandler returns straight away with its
     * files, so handlers after it are never looked at. Other handlers are read through "directory"
     * and "prefix" fields; those without them are skipped by NoSuchFieldException.
     */
    public static List<File> locateLogFiles()
    {
        List<File> result = new ArrayList<>();

        Handler[] handlers = java.util.logging.LogManager.getLogManager().getLogger("").getHandlers();
        Handler whichHandler = null;
        try
        {
            for (Handler handler : handlers)
            {
                whichHandler = handler;
                try
                {
                    Class<? extends Handler> handlerClass = handler.getClass();

                    if (handler instanceof ConsoleHandler)
                    {
                        // ignore this one
                    } else if (handler instanceof java.util.logging.FileHandler)
                    {
                        // FileHandler keeps its files and pattern in private fields
                        Field filesField = handlerClass.getDeclaredField("files");
                        Field patternField = handlerClass.getDeclaredField("pattern");
                        // setAccessible on a member of java.util.logging needs that package open
                        // to this module, so this must come before the two setAccessible calls.
                        ReflectionUtils.allowReflection("java.logging", "java.util.logging", LogUtils.class.getModule());
                        filesField.setAccessible(true);
                        patternField.setAccessible(true);

                        String pattern = (String) patternField.get(handler);
                        File[] files = (File[]) filesField.get(handler);
                        for (File file : files)
                        {
                            // Every file the handler generated from its pattern string is kept.
                            result.add(file);
                        }
                        return result;
                    }
                    else
                    {
                        String directory = ReflectionUtils.getFieldValue(handler, "directory");

                        final String logPrefix = ReflectionUtils.getFieldValue(handler, "prefix");

                        File logDirectory = new File(directory);
                        if (logDirectory.exists() && logDirectory.isDirectory())
                        {
                            File[] logFiles = logDirectory.listFiles(pathname -> pathname.getName().startsWith(logPrefix));

                            // An empty or unreadable directory adds nothing and moves on to the
                            // next handler.
                            if (logFiles == null || logFiles.length == 0) continue;

                            result.addAll(Arrays.asList(logFiles));
                        }
                        else
                        {
                            log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                        }
                    }
                }
                catch (NoSuchFieldException ignored)
                {
                    // this handler doesn't have the expected fields; try the next one
                }
            }
        }
        catch (IllegalAccessException e)
        {
            // An access failure ends the whole loop; whatever was collected so far is still
            // returned.
            log.log(Level.WARNING, "Couldn't get log file", e);
        }
        finally
        {
            if (whichHandler != null)
            {
                // Only the last handler examined is flushed, so its file on disk is current before
                // a caller reads it.
                whichHandler.flush();
            }
        }

        return result;
    }


    /**
     * Sorts the given list in place by modification time, oldest first. With no date the newest
     * file is returned; otherwise the first file modified at or after the date. For mtimes 10, 20,
     * 30: date 15 gives 20, date 5 gives 10, date 35 gives 30.
     */
    public static File getFile(Date requestedDate, List<File> logFiles) throws FileNotFoundException
    {
        File result;
        // sort by modification time because the file names may not be ordered correctly
        logFiles.sort(new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        // An empty list ends here even though it was sorted first.
        if (logFiles.size() == 0)
        {
            throw new FileNotFoundException("Cannot locate any log file");
        }

        if (requestedDate == null)
        {
            return logFiles.get(logFiles.size() - 1);
        }
        else
        {
            // 특정 날짜에 해당하는 로그 파일을 찾아야 하는 상황입니다.
            // 로그 파일들은 수정 날짜 순으로 정렬되어 있습니다.

            // 최소한 하나의 로그 파일이 있는 경우, 가장 오래된 로그 파일을 기본값으로 설정합니다.
            result = logFiles.get(0);

            // 로그 파일들을 순차적으로 확인하면서 요청된 날짜 이후에 수정된 첫 로그 파일을 찾습니다.
            for (File logFile : logFiles)
            {
                // Assigned before the test so that when no file is new enough the loop ends on the
                // newest one.
                result = logFile;
                if (logFile.lastModified() >= requestedDate.getTime())
                {
                    // 요청된 날짜 이후의 로그 파일을 찾으면 해당 파일을 반환합니다.
                    break;
                }
            }
        }
        return result;
    }

    public static String getSystemInfo()
    {
        return getSystemInfo(false, false, false);
    }

    public static String getSystemInfo(boolean lookupIpAddress)
    {
        return getSystemInfo(lookupIpAddress, false, false);
    }

    public static String getSystemInfo(boolean lookupIpAddress, boolean dumpSystemProperties, boolean dumpEnvironmentVariables)
    {
        // Either variable may be unset; new File(null) then throws and is swallowed. If home
        // fails, base is left uncanonicalized too, and unset values print as "null".
        String catalinaHome = System.getenv("CATALINA_HOME");
        String catalinaBase = System.getenv("CATALINA_BASE");
        try
        {
            catalinaHome = new File(catalinaHome).getCanonicalPath();
            catalinaBase = new File(catalinaBase).getCanonicalPath();
        }
        catch (Exception ignored)
        {
        }
        String tmpDirPath = System.getProperty("java.io.tmpdir");
        File tmpDir = new File(tmpDirPath);

        // Shows the jar or directory this class was loaded from; null if the resource is not
        // found.
        URL classUrl = LogUtils.class.getResource("LogUtils.class");

        String localhostHostname = "<Unknown>";
        String localhostIp = "<Unknown>";
        try
        {
            InetAddress inetAddress = InetAddress.getLocalHost();
            localhostIp = inetAddress.getHostAddress();
            localhostHostname = inetAddress.getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            log.log(Level.WARNING, "Couldn't get local host", e);
        }
        String externalIp;
        if (lookupIpAddress)
        {
            // false reuses the cached address from an earlier successful lookup.
            externalIp = getExternalAddress(false);
        }
        else
        {
            externalIp = "<Lookup disabled>";
        }

        TimeZone defaultTimeZone = TimeZone.getDefault();
        String result = "java.version: " + System.getProperty("java.version") +
                " / jvm version: " + System.getProperty("java.vm.version") +
                " / JAVA_JVM_VERSION is " + System.getenv("JAVA_JVM_VERSION") + StringUtils.CR +
                "java.home: " + System.getProperty("java.home") + StringUtils.CR +
                "JVM name: " + System.getProperty("java.vm.name") + StringUtils.CR +
                "Tomcat home directory: " + catalinaHome + "; Tomcat base directory: " + catalinaBase + StringUtils.CR +
                "LogUtils class location: " + classUrl + StringUtils.CR +
                "Operating system info: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " running on " + System.getProperty("os.arch") + " architecture (" + System.getProperty("sun.arch.data.model") + " bit)" + StringUtils.CR +
                "Temp directory: " + tmpDir.getAbsolutePath() + "; exists is " + tmpDir.exists() + "; writeable is " + tmpDir.canWrite() + StringUtils.CR +
                "Working directory: " + System.getProperty("user.dir") + StringUtils.CR +
                "Local hostname: " + localhostHostname + " / local IP address: " + localhostIp + " / external IP address: " + externalIp + StringUtils.CR +
                "User name is " + System.getProperty("user.name") + " and home directory is " + System.getProperty("user.home") + "; writeable is " + (new File(System.getProperty("user.home"))).canWrite() + StringUtils.CR +
                "Locale is " + Locale.getDefault().getDisplayName(Locale.US) + " / File encoding: " + System.getProperty("file.encoding") + " / time zone is " + defaultTimeZone.getID() + " / " + defaultTimeZone.getDisplayName(true, TimeZone.LONG, Locale.US) + "(GMT offset " + defaultTimeZone.getOffset(System.currentTimeMillis()) + " milliseconds )" + StringUtils.CR +
                "Current local time is " + new java.util.Date() + StringUtils.CR +
                "Available processors: " + java.lang.Runtime.getRuntime().availableProcessors() + StringUtils.CR +
                getMemoryInfo();

        if (dumpEnvironmentVariables)
        {
            result += StringUtils.CR + StringUtils.CR + "Environment variables:";
            Map<String, String> environment = System.getenv();
            for (Map.Entry<String, String> entry : environment.entrySet())
            {
                result += StringUtils.CR + entry.getKey() + ": " + entry.getValue();
            }
        }

        if (dumpSystemProperties)
        {
            result += StringUtils.CR + StringUtils.CR + "System properties: ";
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet())
            {
                result += StringUtils.CR + entry.getKey() + ": " + entry.getValue();
            }
        }

        // The check covers the whole text, so a property dump that already listed it does not
        // repeat it.
        if (!result.contains("https.protocols"))
        {
            result += StringUtils.CR + "https.protocols: " + System.getProperty("https.protocols");
        }
        return result;
    }

    /**
     * Returns the external IP address of this machine (as a
     * String).  The value is cached after the first successful lookup
     * and returned on subsequent requests.
     * <p>
     * If you specify true for forceRefresh, then we don't use the local
     * cache, even if we have it, and instead look up the information
     * again.
     * <p>
     * If the lookup fails, the local host address is returned instead
     * (or "&lt;unknown&gt;" if that can't be determined either).
     */
    public static String getExternalAddress(boolean forceRefresh)
    {
        // The cache is written only on success. A failed lookup returns the local address without
        // caching it, so the next call tries the network again.
        if (externalIpAddress == null || forceRefresh)
        {
            // attempt to load the IP from the default server.
            URLConnection connection;
            try
            {
                connection = new URL("https://networkcheck.example/EchoServer/info").openConnection();

                // 10000 ms, i.e. 10 seconds to connect; no read timeout is set here.
                connection.setConnectTimeout(10000);

                String serverData = IOUtils.urlConnectionAsString(connection);

                // the address is on the second line of the response
                externalIpAddress = serverData.split("\n")[1];
            }
            catch (IOException | ArrayIndexOutOfBoundsException e)
            {
                log.log(Level.WARNING, "Couldn't detect external IP address; forceRefresh: " + forceRefresh, e);
                // and then try a fallback strategy.
                try
                {
                    return InetAddress.getLocalHost().getHostAddress();
                }
                catch (UnknownHostException ex)
                {
                    log.log(Level.WARNING, "Couldn't detect internal IP address", ex);
                    return "<unknown>";
                }
            }
        }

        return externalIpAddress;
    }


    /**
     * Returns a string describing the current heap size, available memory, etc.
     * of the JVM.
     */
    public static String getMemoryInfo()
    {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        long freeMem = runtime.freeMemory();
        long totalMem = runtime.totalMemory();
        // Unallocated heap the JVM may still grow into, plus the free part of what it holds. Max
        // 1,000, total 400, free 100 gives 700. Figures use the default locale's grouping.
        long availableMem = maxMem - totalMem + freeMem;

        return "Max heap size is " + numberFormat.format(maxMem) +
            "; free memory is " + numberFormat.format(freeMem) +
            "; total memory is " + numberFormat.format(totalMem) +
            "; available memory is " + numberFormat.format(availableMem);
    }


    /**
     * Converts a string containing a log level (possibly localized) into the
     * corresponding java.util.logging.Level class.
     * <p>
     * The localized labels are read once from the resource file LevelNames.txt,
     * which holds lines of the form "label=LEVEL" (lines starting with # are
     * ignored).  The given string is then looked up exactly in that table.
     * <p>
     * If the resource file can't be read, the string is parsed with
     * Level.parse(), and INFO is returned if that fails.
     */
    public static Optional<Level> localizedStringToLogLevel(String logLevelString)
    {
        // attempt to load the resource file with the list of names, and parse
        // it, building our table of Label : Level.
        if (localizedLabelToLevel == null)
        {
            // The table is assigned before it is read; after a failure it is cleared so a later
            // call retries the load. Lookup is exact and case-sensitive; an unknown label gives an
            // empty Optional, not INFO.
            try
            {
                localizedLabelToLevel = new HashMap<>();
                try (
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(ClassUtils.getResourceAsStream(LogUtils.class, "LevelNames.txt").orElseThrow(() -> new IOException("LevelNames.txt missing from classloader")),
                                        StandardCharsets.UTF_8));
                )
                {
                    reader.lines().filter(l -> !l.startsWith("#") && !l.trim().isEmpty()).forEach(l -> {
                        String[] split = l.split("=");
                        // A line "X = FINE" stores key "X" with Level.FINE; both sides are
                        // trimmed, and Level.parse also accepts numeric values.
                        localizedLabelToLevel.put(split[0].trim(), Level.parse(split[1].trim()));
                    });
                }
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Could not build international localized list of level names", e);
                localizedLabelToLevel = null;
                try
                {
                    // Every call that hits the read failure takes this fallback; INFO is used
                    // when the string is not a valid level either.
                    return Optional.of(Level.parse(logLevelString));
                }
                catch (IllegalArgumentException e1)
                {
                    return Optional.of(Level.INFO);
                }
            }
        }

        // now search the hash map that we built to see if we have a match.
        return Optional.ofNullable(localizedLabelToLevel.get(logLevelString));
    }


    /**
     * Returns the uppermost (root) parent of the given logger.
     * We iterate up until getParent is null or the logger itself and return that one.
     */
    public static java.util.logging.Logger getRootLogger(java.util.logging.Logger logger)
    {
        java.util.logging.Logger result = logger;
        // Also stops if a logger is its own parent, so such a chain cannot loop forever.
        while (result.getParent() != null && result.getParent() != result)
        {
            result = result.getParent();
        }
        return result;
    }
}
