// Stand-in for the mail server that FileUploadService sends the log to (the app's SMTP host stays in its code;
// the JVM system properties smtp.host/smtp.port point it here). A plain SMTP sink on loopback: it takes any
// login and keeps every message it receives, for runs and tests.
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmtpSink {

    public static class Mail {
        public final String from;
        public final List<String> to;
        public final String user;
        public final String data;

        Mail(String from, List<String> to, String user, String data) {
            this.from = from;
            this.to = to;
            this.user = user;
            this.data = data;
        }
    }

    private final ServerSocket socket;
    private final List<Mail> mails = new CopyOnWriteArrayList<>();

    private SmtpSink(int port) throws Exception {
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "smtp-sink");
        t.setDaemon(true);
        t.start();
    }

    public static SmtpSink start(int port) throws Exception {
        return new SmtpSink(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public List<Mail> mails() {
        return mails;
    }

    public void stop() throws Exception {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                session(client);
            } catch (Exception ignored) {
            }
        }
    }

    private void session(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        String from = null, user = null;
        List<String> to = new ArrayList<>();
        reply(out, "220 localhost sink");
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.toUpperCase();
            if (cmd.startsWith("EHLO")) {
                reply(out, "250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250 OK");
            } else if (cmd.startsWith("HELO") || cmd.startsWith("NOOP")) {
                reply(out, "250 OK");
            } else if (cmd.startsWith("AUTH PLAIN")) {
                String arg = line.length() > 11 ? line.substring(11).trim() : "";
                if (arg.isEmpty()) {
                    reply(out, "334 ");
                    arg = in.readLine();
                }
                String[] parts = new String(java.util.Base64.getDecoder().decode(arg), StandardCharsets.UTF_8).split("\0");
                user = parts.length > 1 ? parts[1] : null;
                reply(out, "235 Authenticated");
            } else if (cmd.startsWith("AUTH LOGIN")) {
                reply(out, "334 VXNlcm5hbWU6");
                user = new String(java.util.Base64.getDecoder().decode(in.readLine().trim()), StandardCharsets.UTF_8);
                reply(out, "334 UGFzc3dvcmQ6");
                in.readLine();
                reply(out, "235 Authenticated");
            } else if (cmd.startsWith("MAIL FROM:")) {
                from = address(line);
                to = new ArrayList<>();
                reply(out, "250 OK");
            } else if (cmd.startsWith("RCPT TO:")) {
                to.add(address(line));
                reply(out, "250 OK");
            } else if (cmd.startsWith("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                StringBuilder data = new StringBuilder();
                String d;
                while ((d = in.readLine()) != null && !d.equals(".")) {
                    data.append(d.startsWith("..") ? d.substring(1) : d).append("\r\n");
                }
                mails.add(new Mail(from, to, user, data.toString()));
                reply(out, "250 OK queued");
            } else if (cmd.startsWith("RSET")) {
                from = null;
                to = new ArrayList<>();
                reply(out, "250 OK");
            } else if (cmd.startsWith("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else {
                reply(out, "502 Command not implemented");
            }
        }
    }

    private static String address(String line) {
        String a = line.substring(line.indexOf(':') + 1).trim();
        int lt = a.indexOf('<'), gt = a.indexOf('>');
        return lt >= 0 && gt > lt ? a.substring(lt + 1, gt) : a;
    }

    private static void reply(Writer out, String text) throws Exception {
        out.write(text + "\r\n");
        out.flush();
    }
}
