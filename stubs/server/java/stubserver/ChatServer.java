/*
 * Part of the backend replacement (see StubServer), not the real service: its link to the app's chat server,
 * Debian's prosody as scripts/prosody.sh starts it. The app never registers on the chat server, so this makes
 * the chat account of each app account (prosodyctl: user = call number, password = the e-mail's local part),
 * and it sends what the service's staff send over XMPP (system messages) from the account "staff", over a
 * plain XMPP client connection. Without the prosody config (setting vcl.prosody, by default the copy that
 * prosody.sh writes) it makes no accounts and sends nothing.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

final class ChatServer {
    static final String DOMAIN = "argo";
    static final String STAFF = "staff";
    private static final int PORT = 5222;   // ArgoConstants.OPENFIRE_PORT

    private final Path config = Paths.get(System.getProperty("vcl.prosody", "target/prosody/prosody.cfg.lua"));
    private final String staffPassword = UUID.randomUUID().toString();
    private final String host;

    ChatServer(String host) {
        this.host = host;
        createAccount(STAFF, staffPassword);
    }

    boolean enabled() {
        return Files.isRegularFile(config);
    }

    /** A new chat account under that name, with nothing left from an account of that name before. */
    void createAccount(String user, String password) {
        if (!enabled()) return;
        prosodyctl("deluser", user + "@" + DOMAIN);
        if (prosodyctl("register", user, DOMAIN, password) != 0) {
            System.err.println("chat account " + user + " not made (prosodyctl failed)");
        }
    }

    private int prosodyctl(String... args) {
        String[] command = new String[args.length + 3];
        command[0] = "prosodyctl";
        command[1] = "--config";
        command[2] = config.toAbsolutePath().toString();
        System.arraycopy(args, 0, command, 3, args.length);
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Sends one chat message with that body from the staff account to the user, as the staff's tools do. */
    void sendAsStaff(String to, String body) throws IOException {
        if (!enabled()) throw new IOException("no chat server");
        try (Socket s = new Socket(host, PORT)) {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            openStream(out, in);
            String auth = Base64.getEncoder().encodeToString(("\0" + STAFF + "\0" + staffPassword).getBytes(StandardCharsets.UTF_8));
            write(out, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + auth + "</auth>");
            if (!readUntil(in, "success", "failure").contains("<success")) throw new IOException("staff log-in refused");
            openStream(out, in);
            write(out, "<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            readUntil(in, "</iq>");
            write(out, "<message type='chat' to='" + to + "@" + DOMAIN + "'><body>" + escape(body) + "</body></message>");
            write(out, "</stream:stream>");
            readUntil(in, "</stream:stream>");
        }
    }

    private static void openStream(OutputStream out, InputStream in) throws IOException {
        write(out, "<?xml version='1.0'?><stream:stream to='" + DOMAIN + "' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        readUntil(in, "</stream:features>");
    }

    private static void write(OutputStream out, String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads until one of the marks has come (or the stream ends); gives what was read. */
    private static String readUntil(InputStream in, String... marks) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            String text = got.toString(StandardCharsets.UTF_8);
            for (String mark : marks) {
                if (text.contains(mark)) return text;
            }
            int n = in.read(buf);
            if (n < 0) return text;
            got.write(buf, 0, n);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
