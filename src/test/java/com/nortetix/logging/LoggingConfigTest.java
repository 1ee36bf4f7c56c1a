/*
 * Tests LoggingConfig, which loads java.util.logging settings from the file named by the
 * java.util.logging.config.file property. One test writes a properties file that configures a file
 * handler and a SEVERE-only email handler pointed at a local GreenMail SMTP server, then logs
 * records and checks each destination. The other test points the property at a missing file. After
 * each test the properties are cleared and LogManager rereads its default configuration.
 */
package com.nortetix.logging;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.StringLogHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LoggingConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void restoreLogging() throws Exception {
        System.clearProperty("java.util.logging.config.file");
        System.clearProperty("java.util.logging.config.class");
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    void configuredHandlersWriteFilesAndMail() throws Exception {
        // Port 0 picks a free SMTP port, which is read back for the handler settings.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        File tempLog = null;
        try {
            Path properties = dir.resolve("logging.properties");
            // Handler settings as LogManager properties: log files with the prefix "app." in the
            // temporary directory, and mail for SEVERE records only.
            Files.writeString(properties, String.join("\n",
                "handlers = com.nortetix.infrastructure.FileHandler, com.nortetix.infrastructure.EmailLogHandler",
                "com.nortetix.infrastructure.FileHandler.directory = " + dir,
                "com.nortetix.infrastructure.FileHandler.prefix = app.",
                "com.nortetix.infrastructure.EmailLogHandler.level = SEVERE",
                "com.nortetix.infrastructure.EmailLogHandler.to = ops@127.0.0.1",
                "com.nortetix.infrastructure.EmailLogHandler.smtpHost = 127.0.0.1",
                "com.nortetix.infrastructure.EmailLogHandler.smtpPort = " + smtp.getSmtp().getPort(), ""));
            System.setProperty("java.util.logging.config.file", properties.toString());
            // Creating LoggingConfig applies the file named by the property, so the property must
            // be set first.
            new LoggingConfig();

            Logger log = Logger.getLogger(LoggingConfigTest.class.getName());
            StringLogHandler strings = new StringLogHandler();
            log.addHandler(strings);
            // The temporary log file's name includes the process id, and the file is deleted in
            // finally.
            tempLog = LogUtils.enableTempLogging("LoggingConfigTest-" + ProcessHandle.current().pid() + ".log");
            log.info("An info record");
            log.severe("A severe record");
            // Waits up to 5000 ms for the single SEVERE mail before checking the files.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            // Flushes the logger's handlers so the file contents can be read.
            LogUtils.flush(log);

            assertTrue(Files.readString(tempLog.toPath()).contains("SEVERE: A severe record"));
            assertTrue(LogUtils.locateLogFiles().contains(tempLog));
            // Exactly one file carries the configured prefix, and it holds the INFO record.
            File[] appLogs = dir.toFile().listFiles((d, name) -> name.startsWith("app."));
            assertEquals(1, appLogs.length);
            assertTrue(Files.readString(appLogs[0].toPath()).contains("An info record"));
            assertTrue(strings.getLogOutput().contains("INFO: An info record"));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertTrue(mail.getSubject().startsWith("Log message from " + LoggingConfigTest.class.getName()));
            String body = GreenMailUtil.getBody(mail);
            // The mail body holds the SEVERE record and not the INFO one, in line with the
            // handler's level.
            assertTrue(body.contains("A severe record") && !body.contains("An info record"), body);
            assertTrue(LogUtils.getSystemInfo().contains("java.version: " + System.getProperty("java.version")));
        } finally {
            smtp.stop();
            if (tempLog != null) {
                tempLog.delete();
            }
        }
    }

    @Test
    void missingConfigFileIsAnError() {
        System.setProperty("java.util.logging.config.file", dir.resolve("absent.properties").toString());
        // A missing config file surfaces as a RuntimeException whose cause is NoSuchFileException.
        RuntimeException e = assertThrows(RuntimeException.class, LoggingConfig::new);
        assertInstanceOf(NoSuchFileException.class, e.getCause());
    }
}
