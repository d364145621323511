// Stand-in for the mail-sending library that FileUploadService uses (not served by any registry); see README.
// Only the members the app calls: a builder that sends one message with an attachment over SMTP through the
// served JavaMail (com.sun.mail:android-mail), on a background thread, and reports on the main thread.
// Port 465 is SMTP over SSL; any other port is plain SMTP (the local sink used in tests and tries).
package co.nedim.maildroidx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MaildroidX {

    public interface onCompleteCallback {
        long getTimeout();

        void onSuccess();

        void onFail(String errorMessage);
    }

    public static class Builder {
        private String smtp, username, password, port, to, from, subject, body, attachment;
        private MaildroidXType type = MaildroidXType.HTML;
        private onCompleteCallback callback;

        public Builder smtp(String smtp) { this.smtp = smtp; return this; }
        public Builder smtpUsername(String username) { this.username = username; return this; }
        public Builder smtpPassword(String password) { this.password = password; return this; }
        public Builder port(String port) { this.port = port; return this; }
        public Builder type(MaildroidXType type) { this.type = type; return this; }
        public Builder to(String to) { this.to = to; return this; }
        public Builder from(String from) { this.from = from; return this; }
        public Builder subject(String subject) { this.subject = subject; return this; }
        public Builder body(String body) { this.body = body; return this; }
        public Builder attachment(String path) { this.attachment = path; return this; }
        public Builder onCompleteCallBack(onCompleteCallback callback) { this.callback = callback; return this; }

        public void mail() {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    send();
                    if (callback != null) main.post(callback::onSuccess);
                } catch (Exception e) {
                    if (callback != null) main.post(() -> callback.onFail(String.valueOf(e.getMessage())));
                }
            }).start();
        }

        private void send() throws Exception {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtp);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.auth", "true");
            long timeout = callback != null ? callback.getTimeout() : 10000;
            props.put("mail.smtp.connectiontimeout", String.valueOf(timeout));
            props.put("mail.smtp.timeout", String.valueOf(timeout));
            if ("465".equals(port)) props.put("mail.smtp.ssl.enable", "true");
            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            MimeBodyPart text = new MimeBodyPart();
            if (type == MaildroidXType.HTML) text.setContent(body, "text/html; charset=utf-8");
            else text.setText(body, "utf-8");
            MimeMultipart parts = new MimeMultipart(text);
            if (attachment != null && new File(attachment).exists()) {
                MimeBodyPart file = new MimeBodyPart();
                file.attachFile(new File(attachment));
                parts.addBodyPart(file);
            }
            message.setContent(parts);
            Transport.send(message);
        }
    }
}
