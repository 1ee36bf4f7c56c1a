package com.nortetix.infrastructure;

import com.nortetix.core.AppSettings;
import com.nortetix.shared.NortetixMail;
import com.nortetix.thread.MyThreadFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Used in the logging properties to log records as an e-mail.  The to field is required.  smtpHost is required either here or in the
 * mail.smtp.host property.  If configured via the logging.properties, the following properties should be set:
 * com.nortetix.infrastructure.EmailLogHandler.level=<level name>
 * com.nortetix.infrastructure.EmailLogHandler.to=<to address>
 * com.nortetix.infrastructure.EmailLogHandler.from = <e-mail address>
 * com.nortetix.infrastructure.EmailLogHandler.smtpHost = <smtp server address>
 * com.nortetix.infrastructure.EmailLogHandler.smtpPort = <smtp port>
 * 
 */
public class EmailLogHandler extends Handler
{
  private static final Logger log = Logger.getLogger(EmailLogHandler.class.getName());

  // A single background thread sends the queued log messages, one e-mail at a time. It is a daemon so it
  // doesn't keep the program alive; close() (run by LogManager at shutdown) still sends what is queued.
  private final ExecutorService sender = Executors.newSingleThreadExecutor(new MyThreadFactory("Email Log sender", true));
  private static final String TO_ADDRESS_KEY;
  private static final String FROM_ADDRESS_KEY;
  private static final String SMTP_SERVER_KEY;
  private static final String SMTP_PORT_KEY;
  private static final String ipAddress;

  static {
    String className=EmailLogHandler.class.getName();
    TO_ADDRESS_KEY = className + ".to";
    FROM_ADDRESS_KEY = className + ".from";
    SMTP_SERVER_KEY = className + ".smtpHost";
    SMTP_PORT_KEY = className + ".smtpPort";
    try {
      ipAddress = InetAddress.getLocalHost().getHostAddress();
    }
    catch(UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Guarded by its own monitor. publish fills it and the sender thread drains it.
   */
  private final List<LogRecord> queuedMessages = new LinkedList<>();
  private String toAddress;
  private String fromAddress;
  private String smtpHost;
  private String smtpPort;

  public EmailLogHandler()
  {
    configure();
  }

  /**
   * Host and port are looked up in this order: logging property, then system property, then
   * AppSettings. The from address falls back to a fixed value, so it is null only after
   * setFromAddress(null).
   */
  private void configure() {
    LogManager manager = LogManager.getLogManager();
    this.setFormatter(new SimpleFormatter());
    toAddress = manager.getProperty(TO_ADDRESS_KEY);
    fromAddress = manager.getProperty(FROM_ADDRESS_KEY);
    if(fromAddress == null) {
      fromAddress = "EmailLogHandler@mailer.example";
    }
    smtpHost = manager.getProperty(SMTP_SERVER_KEY);
    if(smtpHost == null) {
      smtpHost = System.getProperty("mail.smtp.host");
    }
    if(smtpHost == null) {
      smtpHost = AppSettings.getSharedInstance().getProperty("mail.smtp.host");
    }
    smtpPort = manager.getProperty(SMTP_PORT_KEY);
    if(smtpPort == null) {
      smtpPort = System.getProperty("mail.smtp.port");
    }
    if(smtpPort == null) {
      smtpPort = AppSettings.getSharedInstance().getProperty("mail.smtp.port");
    }
  }

  public String getToAddress()
  {
    return toAddress;
  }

  public void setToAddress(String toAddress)
  {
    this.toAddress = toAddress;
  }

  public String getFromAddress()
  {
    return fromAddress;
  }

  public void setFromAddress(String fromAddress)
  {
    this.fromAddress = fromAddress;
  }

  public String getSmtpHost()
  {
    return smtpHost;
  }

  public void setSmtpHost(String smtpHost)
  {
    this.smtpHost = smtpHost;
  }

  public String getSmtpPort()
  {
    return smtpPort;
  }

  public void setSmtpPort(String smtpPort)
  {
    this.smtpPort = smtpPort;
  }

  /**
   * Runs for every record and prints one System.err line per missing setting each time.
   */
  @Override
  public boolean isLoggable(LogRecord record)
  {
    if(!super.isLoggable(record)) {
      return false;
    }

    // Warn if we don't find what we are looking for in the logging properties
    boolean result=true;
    if(toAddress == null) {
      System.err.println("EmailLogHandler cannot send a message because the " + TO_ADDRESS_KEY + " logging property is not configured.");
      result = false;
    }
    if(smtpHost == null) {
      System.err.println("EmailLogHandler cannot send a message because neither the " + SMTP_SERVER_KEY + " logging property or the mail.smtp.host system property are configured.");
      result = false;
    }
    if(fromAddress == null) {
      System.err.println("EmailLogHandler cannot send a message because the " + FROM_ADDRESS_KEY + " logging property is not configured, or is set to null.");
      result = false;
    }
    return result;
  }

  @Override
  public void publish(LogRecord record)
  {
    if(!isLoggable(record)) {
      return;
    }
    // Batch up the log messages, so that many of them will go out as one e-mail
    synchronized(queuedMessages) {
      queuedMessages.add(record);
    }
    try {
      flush();
    }
    catch(RejectedExecutionException e) {
      // closed: the record stays queued, as before close
    }
  }

  protected void sendEmail(String subject, String messageText) throws MessagingException {
    // AppSettings serves as defaults, so a host and port set here take precedence over it.
    Properties properties = new Properties(AppSettings.getSharedInstance());
    if(smtpHost != null) {
      properties.setProperty("mail.smtp.host", smtpHost);
    }
    if(smtpPort != null) {
      properties.setProperty("mail.smtp.port", smtpPort);
    }
    MimeMessage mimeMessage = NortetixMail.createMessage(fromAddress, toAddress, subject, null, messageText, properties);
    NortetixMail.sendMessage(mimeMessage, properties);
    System.out.println("Sent e-mail successfully via SMTP");
  }

  @Override
  public void flush() {
    // Each call schedules one send of everything queued when the task runs; an empty queue sends
    // nothing. The subject uses only the first record's logger name. The lock is held through the
    // send, so publish waits meanwhile.
    sender.submit(new Runnable() {
      @Override
      public void run() {
        synchronized(queuedMessages) {
          if(queuedMessages.size() == 0) {
            return;
          }
          LogRecord firstMessage = queuedMessages.get(0);
          String subject = "Log message from " + firstMessage.getLoggerName() + " running on " + ipAddress;

          StringBuilder sb = new StringBuilder();
          String delim = "";
          for(LogRecord record : queuedMessages) {
            sb.append(delim).append(getFormatter().format(record));
            delim="\n\n";
          }
          // Cleared before sending, so a failed send drops these records.
          queuedMessages.clear();

          try {
            sendEmail(subject, sb.toString());
          }
          catch(MessagingException e) {
            System.err.println("Could not send e-mail log message because an exception occurred: " + e);
            e.printStackTrace();
          }
        }
      }
    });
  }

  @Override
  public void close() throws SecurityException {
    log.info("close() called on EmailLogHandler");
    // Must be queued before shutdown, because a shut-down executor rejects new tasks.
    flush();
    sender.shutdown();

    // Give the background thread up to 1000 ms to send the remaining messages, then continue regardless.
    try {
      sender.awaitTermination(1000, TimeUnit.MILLISECONDS);
    }
    catch(InterruptedException e) {
    }
  }
}
