package com.nortetix.shared;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jetbrains.annotations.NotNull;

public class NortetixMail {
  private static final Logger log = Logger.getLogger(NortetixMail.class.getName());

  @NotNull
  private static Sender sender = new SMTPTransportSender();

  /**
   * Sets which transport sender is used to deliver messages
   * @param sender callback to use
   */
  public static void setSender(@NotNull Sender sender) {
    // The sender is static, so the new one is used for every later send in the process.
    NortetixMail.sender = sender;
  }

  /**
  * Quick and dirty one-liner to wrap sending an email
  */
  public static void quicksend(String from, String to, String subject, String message) throws MessagingException {
    quicksend(from, to, subject, message, null);
  }

  /**
  * one liner
  */
  public static void quicksend(String from, String to, String subject, String message, DataSource[] attachments) throws MessagingException {
    Session.getDefaultInstance(System.getProperties());
    MimeMessage msg = createMessage(from, to, subject, message, attachments);
    sendMessage(msg);
  }

  public static void quicksend(String from, String to, String subject, String message, DataSource[] attachments, Properties properties) throws MessagingException {
    MimeMessage msg = createMessage(from, to, subject, message, attachments, properties);
    sendMessage(msg, properties);
  }

  /**
  * Sends email message.
  * Unfortunately this is not testable very easily, but this calls Transport.send() so if you believe this works,
  * it probably will continue to send messages properly
  */
  public static void sendMessage(final MimeMessage msg) throws MessagingException {
    sendMessage(msg, System.getProperties());
  }

  /**
   * Sends email message.
   * Unfortunately this is not testable very easily, but this calls Transport.send() so if you believe this works,
   * it probably will continue to send messages properly
   */
  public static void sendMessage(final MimeMessage msg, Properties p) throws MessagingException {
    log.log(Level.INFO, "Sending email from '" + msg.getFrom()[0] + "' to '" + Arrays.asList(msg.getAllRecipients()) + "', subject '" + msg.getSubject() + "'");
    // The default sender ignores p and reads its settings from the message's own session, which
    // was fixed when the message was created.
    sender.sendMessage(msg, p);

  }

  /**
   * Nested multiparts are walked depth-first, and each leaf part's content is printed with
   * toString().
   */
  private static void dumpContentsRecursively(final MimeMultipart multipart) throws MessagingException, IOException {
    for (int i = 0; i < multipart.getCount(); i++) {
      BodyPart eachPart = multipart.getBodyPart(i);
      Object o = eachPart.getContent();
      if (o instanceof MimeMultipart) {
        dumpContentsRecursively((MimeMultipart)o);
      } else {
        System.out.println("MESSAGE PART " + eachPart);
        System.out.println(o.toString());
      }
    }
  }

  private static MimeMessage createEmptyMimeMessage(final String from, final String to, final String subject, Properties properties) throws MessagingException {
    if(from == null) {
      throw new IllegalArgumentException("from must not be null.");
    }
    if(to == null) {
      throw new IllegalArgumentException("to must not be null.");
    }
    if(subject == null) {
      throw new IllegalArgumentException("subject must not be null.");
    }

    // Create a message with the specified information.
    MimeMessage msg = new MimeMessage(Session.getInstance(properties));
    msg.setSentDate(new Date());
    msg.setFrom(new InternetAddress(from));
    // to may be a comma-separated list, and every parsed address becomes a TO recipient.
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    msg.setSubject(subject);
    return msg;
  }
  /**
   * Without Properties the message uses the process-wide default JavaMail session. The overload
   * above builds a new session from the given properties on each call.
   */
  private static MimeMessage createEmptyMimeMessage(final String from, final String to, final String subject) throws MessagingException {
    if(from == null) {
      throw new IllegalArgumentException("from must not be null.");
    }
    if(to == null) {
      throw new IllegalArgumentException("to must not be null.");
    }
    if(subject == null) {
      throw new IllegalArgumentException("subject must not be null.");
    }

    // Create a message with the specified information.
    MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
    msg.setSentDate(new Date());
    msg.setFrom(new InternetAddress(from));
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    msg.setSubject(subject);
    return msg;
  }

  public static MimeMessage createMessage(final String from, final String to, final String subject, final String body, final DataSource[] attachments) throws MessagingException {
    // Attachments are keyed by DataSource name, so a later source with the same name replaces an
    // earlier one. Null entries are skipped.
    Map<String, DataSource> map = new HashMap<String, DataSource>();
    if (attachments != null) {
      for (DataSource data : attachments) {
        if (data != null) {
          map.put(data.getName(), data);
        }
      }
    }
    return createMessage(from, to, subject, body, map);
  }

  public static MimeMessage createMessage(final String from, final String to, final String subject, final String body, final Map<String, DataSource> attachments) throws MessagingException {
    if(body == null) {
      throw new IllegalArgumentException("body must not be null.");
    }
    MimeMessage msg = createEmptyMimeMessage(from, to, subject);
    // detect if HTML
    final boolean isHtml = body.length() > 0 && (body.startsWith("<HTML") || body.startsWith("<html") || body.startsWith("<!DOCTYPE ") || body.startsWith("<!doctype "));

    // A null or empty map gives a single-part UTF-8 message. Otherwise the message is multipart,
    // with the body first and the attachments after it.
    if (attachments != null && !attachments.isEmpty()) {
      Multipart content = new MimeMultipart();

      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(body);
      if (isHtml) {
        textPart.setHeader("content-type", "text/html;charset=UTF-8");
      }
      content.addBodyPart(textPart);

      for(String fileName : attachments.keySet()) {
        MimeBodyPart attachmentPart = new MimeBodyPart();
        DataSource dataSource = attachments.get(fileName);

        attachmentPart.setDataHandler(new DataHandler(dataSource));
        attachmentPart.setFileName(fileName);
        content.addBodyPart(attachmentPart);
      }
      msg.setContent(content);
    } else {
      msg.setText(body, "UTF-8");

      if (isHtml) {
        msg.setHeader("content-type", "text/html;charset=UTF-8");
      }
    }
    return msg;
  }

  /**
   * @param html HTML content of the body.
   * @param plainText Text content of the body. Will be ignored if null.
   */
  public static MimeMessage createMessage(final String from, final String to, final String subject,
      final String html, final String plainText)
      throws MessagingException {
    int count = 0;
    if (html != null) count++;
    if (plainText != null) count++;
    if (count == 0) {
      throw new IllegalArgumentException("No html or plaintext specified");
    }

    final MimeMessage mimeMessage = createEmptyMimeMessage(from, to, subject);
    // A single body goes in a one-part "mixed" container. With both bodies the container is
    // "alternative", and plain text is added before HTML because mail readers show the last
    // alternative they can render.
    final MimeMultipart multipart = new MimeMultipart(count == 1 ? "mixed" : "alternative");
    mimeMessage.setContent(multipart);

    if (plainText != null) {
      final MimeBodyPart plainTextPart = new MimeBodyPart();
      plainTextPart.setText(plainText, "UTF-8");
      multipart.addBodyPart(plainTextPart);
    }

    if (html != null) {
      final MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(html, "text/html; charset=UTF-8");
      multipart.addBodyPart(htmlPart);
    }

    return mimeMessage;
  }

  /**
   * Attachments are keyed by DataSource name, so a later duplicate name wins. Null entries are
   * skipped.
   */
  public static MimeMessage createMessage(final String from, final String to, final String subject, final String body, final DataSource[] attachments, Properties properties) throws MessagingException {
    Map<String, DataSource> map = new HashMap<String, DataSource>();
    if (attachments != null) {
      for (DataSource data : attachments) {
        if (data != null) {
          map.put(data.getName(), data);
        }
      }
    }
    return createMessage(from, to, subject, body, map, properties);
  }

  public static MimeMessage createMessage(final String from, final String to, final String subject, final String body, final Map<String, DataSource> attachments, Properties properties) throws MessagingException {
    if(body == null) {
      throw new IllegalArgumentException("body must not be null.");
    }
    MimeMessage msg = createEmptyMimeMessage(from, to, subject, properties);
    // detect if HTML
    final boolean isHtml = body.length() > 0 && (body.startsWith("<HTML") || body.startsWith("<html") || body.startsWith("<!DOCTYPE ") || body.startsWith("<!doctype "));

    // Unlike the overload without Properties, an empty map still produces a multipart message
    // here; only null gives a single part.
    if (attachments != null) { // even if empty
      Multipart content = new MimeMultipart();

      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(body);
      if (isHtml) {
        textPart.setHeader("content-type", "text/html;charset=UTF-8");
      }
      content.addBodyPart(textPart);

      for(String fileName : attachments.keySet()) {
        MimeBodyPart attachmentPart = new MimeBodyPart();
        DataSource dataSource = attachments.get(fileName);

        attachmentPart.setDataHandler(new DataHandler(dataSource));
        attachmentPart.setFileName(fileName);
        content.addBodyPart(attachmentPart);
      }
      msg.setContent(content);
    } else {
      msg.setText(body, "UTF-8");

      if (isHtml) {
        msg.setHeader("content-type", "text/html;charset=UTF-8");
      }
    }
    return msg;
  }

  /**
   * @param html HTML content of the body.
   * @param plainText Text content of the body. Will be ignored if null.
   */
  public static MimeMessage createMessage(final String from, final String to, final String subject,
      final String html, final String plainText, Properties properties)
      throws MessagingException {
    int count = 0;
    if (html != null) count++;
    if (plainText != null) count++;
    if (count == 0) {
      throw new IllegalArgumentException("No html or plaintext specified");
    }

    final MimeMessage mimeMessage = createEmptyMimeMessage(from, to, subject, properties);
    // A single body goes in a one-part "mixed" container. With both bodies the container is
    // "alternative", and the HTML part stays last so readers prefer it.
    final MimeMultipart multipart = new MimeMultipart(count == 1 ? "mixed" : "alternative");
    mimeMessage.setContent(multipart);

    if (plainText != null) {
      final MimeBodyPart plainTextPart = new MimeBodyPart();
      plainTextPart.setText(plainText, "UTF-8");
      multipart.addBodyPart(plainTextPart);
    }

    if (html != null) {
      final MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(html, "text/html; charset=UTF-8");
      multipart.addBodyPart(htmlPart);
    }

    return mimeMessage;
  }

  /**
   * An interface for sending the message to its destination.
   */
  public static interface Sender {
    /**
     * Sends the message to its destination.
     * @param msg The fully prepared to send message.
     * @param p = properties used in session creation.
     * @throws MessagingException
     */
    public abstract void sendMessage(final MimeMessage msg, Properties p) throws MessagingException;
  }

  /**
   * Default implementation using the JavaMail Transport.send(msg) method.
   */
  private static class SMTPTransportSender implements Sender {
    public void sendMessage(final MimeMessage msg, Properties props) throws MessagingException {
      String password = "";
      Properties properties = msg.getSession().getProperties();
      // tricky coercion for bridging between smtps and smtp arg (user could use smtps and not have this set)
      String smtpPassword = properties.getProperty("mail.smtp.password", properties.getProperty("mail.smtps.password"));

      /**
       * By default, do not authenticate
       * com.nortetix.devmode true means we're always in devmode
       * By default, do not send in devmode
       * mail.smtp.sendindevmode true means devmode mail will go through if true
       * if password is set, we will attempt to authenticate.
       */
      boolean devmode = (Boolean.getBoolean("com.nortetix.devmode")) && (!Boolean.getBoolean("mail.smtp.sendindevmode"));
      if (!devmode) {
        if (smtpPassword != null) {
          password = smtpPassword;
          // mail.smtp.port must parse as an int, or a NumberFormatException is thrown before
          // anything is sent. The -1 default only changes the log wording.
          String user = properties.getProperty("mail.smtp.user");
          String host = properties.getProperty("mail.smtp.host");
          // default if not exists
          int port = Integer.parseInt(properties.getProperty("mail.smtp.port", "-1"));
          // log:  we are connecting to mail server xxx as user yyy at port zzz
          log.log(Level.INFO, "Authenticating to SMTP server " + host + " as " + user + ":xxxxx on " + ((port == -1) ? "default port" : "port " + port));
          // The user always comes from mail.smtp.user, even when the password came from
          // mail.smtps.password.
          Transport.send(msg, user, password);
        } else {
          Transport.send(msg);
        }

      } else {
        // In devmode nothing is sent; the content is printed to standard output instead. An
        // IOException while reading the content is thrown unchecked.
        try {
          log.log(Level.WARNING, "DEVMODE: Message is not being delivered!  From: " + msg.getFrom()[0] + ", To: " + Arrays.asList(msg.getAllRecipients()) + ", Subject: " + msg.getSubject());
          Object content = msg.getContent();
          if (content instanceof MimeMultipart) {
            MimeMultipart multipart = (MimeMultipart)content;
            dumpContentsRecursively(multipart);
          } else {
            System.out.println(msg.getContent());
          }
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
