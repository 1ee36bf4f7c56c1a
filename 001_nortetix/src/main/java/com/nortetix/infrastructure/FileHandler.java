/*
 * Refuses log records while the log directory's usable space is below a threshold, on top of
 * Tomcat's JULI file handler. After the parent's level and filter checks, isLoggable compares free
 * space with the threshold and flips the lastCheck flag. It publishes one SEVERE notice when
 * logging stops and another when it resumes. While stopped, free space is re-read at most once per
 * checkFrequency milliseconds, and records arriving in between are refused without touching the
 * disk.
 */
package com.nortetix.infrastructure;

import java.io.File;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import javax.servlet.ServletContextEvent;

public class FileHandler extends org.apache.juli.FileHandler {
    private final File fileDir;
    private final long threshold;
    private final long checkFrequency = 1000;  // ms
    private long nextDiskCheck = -1;
    private boolean lastCheck = true;

    public FileHandler() {
        this(null, null, null);
    }

    public FileHandler(ServletContextEvent contextEvent) {
        this(System.getProperty("catalina.base") + "/logs", contextEvent.getServletContext().getContextPath().replaceFirst("^/", "") + ".", ".log");
    }

    public FileHandler(String directory, String prefix, String suffix) {
        super(directory, prefix, suffix);
        long GIGABYTE = 1048576L * 1024L; //bytes per 1 GB
        // Without a directory, the one the parent read from the logging properties ("logs" if unset).
        fileDir = new File(directory != null ? directory : Optional.ofNullable(LogManager.getLogManager().getProperty(getClass().getName() + ".directory")).orElse("logs"));
        long onePercent = fileDir.getTotalSpace() / 100;
        // Threshold is the smaller of 1 GiB and one percent of the volume: a 50 GB volume gives
        // 500 MB, while a 500 GB volume gives 1 GiB. A directory that names no volume reports a
        // total of 0, which makes the threshold 0.
        threshold = Math.min(GIGABYTE, onePercent);
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        boolean result = super.isLoggable(record);
        if(result) {
            if(System.currentTimeMillis() < nextDiskCheck && lastCheck == false) {
                result = false;
            }
            else {
                long freeBytes = fileDir.getUsableSpace();
                if(lastCheck) {
                    // The prefix test lets the omission notice published on the next line pass
                    // this check if it comes back through isLoggable, so it is written rather than
                    // re-entering this branch.
                    if(freeBytes < threshold && !String.valueOf(record.getMessage()).startsWith("LOG MESSAGES AFTER THIS POINT WILL BE OMITTED")) {
                        publish(new LogRecord(Level.SEVERE, "LOG MESSAGES AFTER THIS POINT WILL BE OMITTED; FREE SPACE IS DOWN TO " + freeBytes + " BYTES (minimum threshold is " + threshold + " bytes, log directory is " + fileDir.getAbsolutePath() + ")"));
                        lastCheck = false;
                        result = false;
                    }
                    else {
                        nextDiskCheck = System.currentTimeMillis() + checkFrequency;
                    }
                }
                else { // last check was false, we are not logging until resumed
                    if(freeBytes >= threshold) {
                        // The flag is set before the resume notice is published, so that notice is
                        // judged with logging already resumed.
                        lastCheck = true;
                        nextDiskCheck = System.currentTimeMillis() + checkFrequency;
                        publish(new LogRecord(Level.SEVERE, "RESUMING LOGS; FREE SPACE IS NOW " + freeBytes + " BYTES (minimum threshold is " + threshold + " bytes, log directory is " + fileDir.getAbsolutePath() + ")"));
                    }
                    else {
                        result = false;
                        nextDiskCheck = System.currentTimeMillis() + checkFrequency;
                    }
                }
            }
        }
        return result;
    }
}
