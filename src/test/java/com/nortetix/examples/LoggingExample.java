/*
 * Shows the library's logging handlers working together, configured only by a logging.properties
 * file. An in-process GreenMail SMTP server listens on a free port, and the file it writes routes
 * INFO and above to a FileHandler in a temp directory. The file also sends SEVERE records to
 * EmailLogHandler, pointed at that server. Two records are logged after LogUtils adds a temp log
 * file. The program prints the temp log, each FileHandler file and every mail received, then stops
 * the SMTP server in a finally block.
 */
package com.nortetix.examples;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.logging.LoggingConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

/**
 * Logs through the library's handlers the way a deployed program would: an SMTP server (GreenMail) on 127.0.0.1,
 * a logging.properties naming FileHandler and EmailLogHandler for the root logger, read through LoggingConfig, then
 * LogUtils' temp log file. Prints what each wrote or sent.
 */
public class LoggingExample {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when the properties
        // are written.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            File dir = Files.createTempDirectory("logging-example").toFile();
            File properties = new File(dir, "logging.properties");
            // The trailing empty string makes the joined text end with a newline.
            Files.writeString(properties.toPath(), String.join("\n",
                "handlers = com.nortetix.infrastructure.FileHandler, com.nortetix.infrastructure.EmailLogHandler",
                ".level = INFO",
                "com.nortetix.infrastructure.FileHandler.directory = " + dir.getAbsolutePath(),
                "com.nortetix.infrastructure.FileHandler.prefix = example.",
                "com.nortetix.infrastructure.EmailLogHandler.level = SEVERE",
                "com.nortetix.infrastructure.EmailLogHandler.to = ops@127.0.0.1",
                "com.nortetix.infrastructure.EmailLogHandler.from = app@127.0.0.1",
                "com.nortetix.infrastructure.EmailLogHandler.smtpHost = 127.0.0.1",
                "com.nortetix.infrastructure.EmailLogHandler.smtpPort = " + smtp.getSmtp().getPort(), ""));
            // The config-file property is set before LoggingConfig is constructed, so the file
            // written above is in place by then.
            System.setProperty("java.util.logging.config.file", properties.getAbsolutePath());
            new LoggingConfig();

            Logger log = Logger.getLogger(LoggingExample.class.getName());
            // The process id in the name keeps concurrent runs from sharing a temp log file.
            File tempLog = LogUtils.enableTempLogging("logging-example-" + ProcessHandle.current().pid() + ".log");
            log.info("An info record");
            // Only this SEVERE record passes the EmailLogHandler level, so exactly one mail is
            // expected.
            log.severe("A severe record");
            // Flushing before the files are read makes sure buffered records are on disk.
            LogUtils.flush(log);

            System.out.println("Temp log file " + tempLog + ":\n" + Files.readString(tempLog.toPath()));
            // Only files carrying the configured "example." prefix are FileHandler output.
            for (File file : dir.listFiles((d, name) -> name.startsWith("example."))) {
                System.out.println("FileHandler file " + file + ":\n" + Files.readString(file.toPath()));
            }
            // Waits up to 5000 ms for one message, since the mail may arrive after the log call
            // returns.
            smtp.waitForIncomingEmail(5000, 1);
            for (MimeMessage message : smtp.getReceivedMessages()) {
                System.out.println("Mail to " + message.getAllRecipients()[0] + ", subject '" + message.getSubject() + "':\n" + GreenMailUtil.getBody(message));
            }
            System.out.println("System info:\n" + LogUtils.getSystemInfo());
            tempLog.deleteOnExit();
        } finally {
            smtp.stop();
        }
    }
}
