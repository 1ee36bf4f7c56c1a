/*
 * Loads the java.util.logging configuration into the global LogManager when an instance is
 * constructed. The constructor first names this class as the logging config class. It then reads
 * either the file given by the java.util.logging.config.file property or, when that property is
 * empty, conf/logging.properties under java.home. Any I/O failure, including a missing file at the
 * named path, is rethrown unchecked and construction fails.
 */
package com.nortetix.logging;

import com.nortetix.shared.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingConfig
{
    private static final Logger log = Logger.getLogger(LoggingConfig.class.getName());


    public LoggingConfig()
    {
        // Naming this class in java.util.logging.config.class means that a no-argument
        // LogManager.readConfiguration() call will instantiate this class rather than read a file.
        System.setProperty("java.util.logging.config.class", getClass().getName());
        final String loggingSystemProperty = System.getProperty("java.util.logging.config.file");

        try
        {
            if (StringUtils.nonEmpty(loggingSystemProperty))
            {
                final File loggingConfigFile = new File(loggingSystemProperty);
                if (!loggingConfigFile.exists())
                {
                    // NoSuchFileException is an IOException, so the catch below wraps it in a
                    // RuntimeException.
                    throw new NoSuchFileException("'java.util.logging.config.file' system property is set to '%s', but no file exists at that location. Default logging configuration process will be followed."
                            .formatted(loggingSystemProperty));
                }
                try (InputStream logConfigStream = new BufferedInputStream(new FileInputStream(loggingConfigFile)))
                {
                    LogManager.getLogManager().readConfiguration(logConfigStream);
                }
            }
            else
            {
                // The property is empty on this branch, so the helper resolves to the JDK default
                // file; for example, java.home /opt/jdk gives /opt/jdk/conf/logging.properties.
                final String fname = getConfigurationFileName();
                try (InputStream in = new FileInputStream(fname))
                {
                    final BufferedInputStream bin = new BufferedInputStream(in);
                    LogManager.getLogManager().readConfiguration(bin);
                }
            }
        }
        catch (final IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private String getConfigurationFileName()
    {
        String fname = System.getProperty("java.util.logging.config.file");
        if (fname == null || fname.isEmpty())
        {
            fname = System.getProperty("java.home");
            if (fname == null)
            {
                // An Error is thrown here, not an IOException, so it is not caught by the
                // constructor's catch block.
                throw new Error("Can't find java.home ??");
            }
            final Path path = Paths.get(fname, "conf", "logging.properties");
            fname = path.toAbsolutePath().normalize().toString();

        }
        return fname;
    }
}
