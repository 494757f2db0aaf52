/*
 * Builds a mail from the settings in its fields and sends it over SMTP with jakarta.mail. Callers
 * set the server, sender, optional login and security, then the subject, text, recipients and
 * files, and finally call post. post checks the host and recipients and turns the settings into
 * session properties. It then sends a multipart message with the text first and one part per file.
 */
package library;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends mail through SMTP (jakarta.mail).
 */
public class TngSmtp {

  /** Connection security: none, STARTTLS after connecting, SSL from the start. */
  public static final String[] SECURITES = { "NONE", "STARTTLS", "SSL" };

  private String host;
  private int port = 25;
  private String sender;
  private String username;
  private String password;
  private String security = "NONE";
  private String subject;
  private String message;
  /**
   * Recipients accumulate across calls. post does not clear them, so a later post also goes to the
   * earlier ones.
   */
  private final ArrayList<String> recipients = new ArrayList<String>();
  /**
   * The list is kept by reference; null means no attachments.
   */
  private List<File> files;

  public String getHost() { return host; }
  public void setHost(String host) { this.host = host; }
  public int getPort() { return port; }
  public void setPort(int port) { this.port = port; }
  public String getSender() { return sender; }
  public void setSender(String sender) { this.sender = sender; }
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }
  public String getSecurity() { return security; }
  public void setSecurity(String security) { this.security = security; }

  public void setSubject(String subject) { this.subject = subject; }
  public void setMessage(String message) { this.message = message; }
  public void addRecipient(String recipient) { recipients.add(recipient); }
  public void setFiles(List<File> files) { this.files = files; }

  public void post() throws Exception {
    if (TngUtilities.isEmpty(host)) throw new Exception(Nat.x("Nie je zadaný SMTP server"));
    if (recipients.isEmpty()) throw new Exception(Nat.x("Nie je zadaný príjemca mailu"));
    // Authentication is used only when a user name is given.
    boolean auth = !TngUtilities.isEmpty(username);
    Properties p = new Properties();
    p.put("mail.smtp.host", host);
    p.put("mail.smtp.port", Integer.toString(port));
    p.put("mail.smtp.auth", Boolean.toString(auth));
    // Timeouts are in milliseconds: 30 s to connect and 60 s for each read from the server.
    p.put("mail.smtp.connectiontimeout", "30000");
    p.put("mail.smtp.timeout", "60000");
    if ("STARTTLS".equals(security)) {
      p.put("mail.smtp.starttls.enable", "true");
      // With required set, sending fails when the server does not offer STARTTLS, instead of
      // falling back to plain text.
      p.put("mail.smtp.starttls.required", "true");
    } else if ("SSL".equals(security)) {
      p.put("mail.smtp.ssl.enable", "true");
    }
    Session session = Session.getInstance(p);
    MimeMessage m = new MimeMessage(session);
    m.setFrom(new InternetAddress(sender));
    for (String r : recipients) m.addRecipients(Message.RecipientType.TO, InternetAddress.parse(r));
    m.setSubject(subject, "UTF-8");
    m.setSentDate(new Date());
    MimeMultipart mp = new MimeMultipart();
    MimeBodyPart text = new MimeBodyPart();
    // A null message gives an empty text part, so the mail is always multipart with the text
    // first.
    text.setText(message == null ? "" : message, "UTF-8");
    mp.addBodyPart(text);
    if (files != null) {
      for (File f : files) {
        MimeBodyPart a = new MimeBodyPart();
        a.attachFile(f);
        mp.addBodyPart(a);
      }
    }
    m.setContent(mp);
    // With a user name, Transport.send logs in with it and the password. Otherwise it connects
    // without authentication, as mail.smtp.auth set to false also states.
    if (auth) Transport.send(m, username, password);
    else Transport.send(m);
  }
}
