/*
 * Starts a subethasmtp upstream on loopback, plus two scripted upstreams, one on a plain socket
 * and one on implicit TLS. It writes relay-test.conf to route sender domains to them and to a dead
 * port, then runs the relay through App.windowsService("start") on its own thread. Each test sends
 * through the relay with commons-net and checks the client's reply or what the upstreams recorded
 * in received or scripted. The received list is shared by all tests and only grows, so tests read
 * last() or compare sizes. stopRelay calls windowsService("stop"), which must make the start call
 * return.
 */
package hr.selsano.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.selsano.smtp.config.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient.AUTH_METHOD;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The relay end to end: it runs as its service host starts it, in front of an
 * upstream on loopback that offers STARTTLS (key store set by Surefire) and takes mail only from
 * a user that logged in. Clients send with commons-net's SMTP client.
 */
class RelayTest {
    /**
     * One message as the upstream took it: the login identity, the envelope sender, the recipients
     * and the raw content.
     */
    record Mail(String user, String from, List<String> to, String content) {
    }

    /**
     * Logins the upstream accepts: relay is the routes' own user in the config, and client is the
     * one a test client logs in with.
     */
    private static final Map<String, String> UPSTREAM_USERS = Map.of("relay", "secret", "client", "client-secret");
    /**
     * Upstream threads write these lists and the test thread reads them, hence copy-on-write
     * lists.
     */
    private static final List<Mail> received = new CopyOnWriteArrayList<>();
    private static final List<String> scripted = new CopyOnWriteArrayList<>();
    /**
     * Kept in the working directory and handed to the relay through App.DEFAULT_CONF_FNAME;
     * rewriting it while the relay runs is how one test changes the live config.
     */
    private static final Path conf = Path.of("relay-test.conf");
    private static SMTPServer upstream;
    private static Thread service;
    private static int relayPort;
    private static int upstreamPort;
    /**
     * A free port that nothing binds afterwards, so connecting to it fails; the down.example route
     * points at it.
     */
    private static int deadPort;
    private static int scriptedPort;
    private static int scriptedTlsPort;

    @BeforeAll
    static void startRelay() throws Exception {
        upstreamPort = Loopback.freePort();
        deadPort = Loopback.freePort();
        relayPort = Loopback.freePort();
        // One handler per session; from rejects the sender with 530 whenever the session has no
        // authentication handler, that is when nobody logged in.
        upstream = new SMTPServer(ctx -> new MessageHandler() {
            String from;
            List<String> to = new ArrayList<>();

            public void from(String from) {
                if (ctx.getAuthenticationHandler() == null)
                    throw new RejectException(530, "5.7.0 Authentication required");
                this.from = from;
            }

            public void recipient(String recipient) {
                // Any refused@ address is turned down with 550, so a test can see one bad
                // recipient stop the whole message.
                if (recipient.startsWith("refused@"))
                    throw new RejectException(550, "5.1.1 No such user");
                to.add(recipient);
            }

            public void data(InputStream data) throws IOException {
                // ISO-8859-1 maps each byte to one char, so the stored content compares byte for
                // byte with what was sent.
                String content = new String(data.readAllBytes(), StandardCharsets.ISO_8859_1);
                // The identity is the username that logged in, which shows whether the relay used
                // the client's login or the route's.
                received.add(new Mail((String) ctx.getAuthenticationHandler().getIdentity(), from, to, content));
            }

            public void done() {
            }
        }, new EasyAuthenticationHandlerFactory((user, password) -> {
            // An unknown user gives null from the map, so equals is false and the login fails.
            if (!password.equals(UPSTREAM_USERS.get(user)))
                throw new LoginFailedException();
        }));
        upstream.setBindAddress(InetAddress.getLoopbackAddress());
        upstream.setPort(upstreamPort);
        upstream.setEnableTLS(true);
        // Keeps the upstream from adding a Received header, so the stored content is what the
        // relay sent.
        upstream.setDisableReceivedHeaders(true);
        upstream.start();
        // The same script runs once on a plain socket and once on an SSL server socket from the
        // JVM's default factory, which gives the ssl = true route implicit TLS.
        scriptedPort = scriptedUpstream(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        scriptedTlsPort = scriptedUpstream(SSLServerSocketFactory.getDefault().createServerSocket(0, 50,
                InetAddress.getLoopbackAddress()));

        Files.writeString(conf, config(""));
        // Set before start, because windowsService takes no file argument.
        App.DEFAULT_CONF_FNAME = conf.toString();
        // windowsService("start") blocks while the relay runs, so it gets its own thread.
        service = new Thread(() -> App.windowsService(new String[] { "start" }));
        service.start();
        // The relay opens its port in the background, so this waits up to ten seconds for it.
        Loopback.await(() -> Loopback.listening(relayPort));
    }

    @AfterAll
    static void stopRelay() throws Exception {
        // The assert comes after upstream.stop, so the upstream is shut down even when the service
        // thread hangs.
        App.windowsService(new String[] { "stop" });
        service.join(10000);
        upstream.stop();
        assertFalse(service.isAlive(), "windowsService(start) returns once stopped");
    }

    /**
     * Routes by sender domain: relay.example logs in upstream, noauth.example has no login,
     * down.example goes to the dead port, and plain.example and smtps.example go to the scripted
     * upstreams. Entries in moreDomains are appended before the closing bracket, one per line.
     */
    private static String config(String moreDomains) {
        return "port = " + relayPort + "\nlisten = \"127.0.0.1\"\ndomains = [\n"
                + "{ domain = \"relay.example\", server = \"localhost\", port = " + upstreamPort
                + ", username = \"relay\", password = \"secret\" }\n"
                + "{ domain = \"noauth.example\", server = \"localhost\", port = " + upstreamPort + " }\n"
                + "{ domain = \"down.example\", server = \"localhost\", port = " + deadPort + " }\n"
                + "{ domain = \"plain.example\", server = \"localhost\", port = " + scriptedPort
                + ", username = \"relay\", password = \"secret\" }\n"
                + "{ domain = \"smtps.example\", server = \"localhost\", port = " + scriptedTlsPort
                + ", ssl = true, username = \"relay\", password = \"secret\" }\n"
                + moreDomains + "]\n";
    }

    /**
     * An upstream that answers from a script, one connection at a time: ESMTP without STARTTLS,
     * AUTH on the last EHLO line. Keeps the lines it got in {@code scripted}.
     */
    private static int scriptedUpstream(ServerSocket socket) {
        // Serves one connection at a time, and a second client waits in the accept backlog of 50.
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket connection = socket.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
                    PrintStream out = new PrintStream(connection.getOutputStream(), true, StandardCharsets.ISO_8859_1);
                    out.print("220 scripted ESMTP\r\n");
                    // Every line read lands in scripted, including the base64 credentials sent
                    // after the 334 challenge, which the implicit-TLS test looks for.
                    for (String line; (line = in.readLine()) != null;) {
                        scripted.add(line);
                        String verb = line.split(" ")[0].toUpperCase();
                        // After DATA it answers 354 and skips the content up to the lone dot; the
                        // switch below then answers the DATA with its default 250.
                        if (verb.equals("DATA")) {
                            out.print("354 go on\r\n");
                            while (line != null && !line.equals("."))
                                line = in.readLine();
                        }
                        out.print(switch (verb) {
                            // AUTH is only on the final 250 line and STARTTLS is not listed, so
                            // the relay must read every EHLO line and log in without TLS.
                            case "EHLO" -> "250-scripted\r\n250 AUTH PLAIN\r\n";
                            case "STARTTLS" -> "502 5.5.1 Not offered\r\n";
                            // An empty challenge, which the client answers with its credentials on
                            // the next line.
                            case "AUTH" -> "334 \r\n";
                            case "QUIT" -> "221 bye\r\n";
                            default -> "250 ok\r\n";
                        });
                    }
                } catch (IOException e) {
                    // Any I/O error, from accept or from a connection, ends the thread for good.
                    return;
                }
            }
        });
        // Daemon, since the accept loop never ends and the socket is never closed.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    /** Sends one message through the relay, logging in first when a method is given; returns the last reply. */
    private static String send(AUTH_METHOD method, String user, String password, String from, String content,
            String... to) throws Exception {
        AuthenticatingSMTPClient client = new AuthenticatingSMTPClient();
        client.connect("127.0.0.1", relayPort);
        try {
            client.ehlo("test");
            if (method != null)
                client.auth(method, user, password);
            // If MAIL FROM is refused, recipients and data are skipped and that refusal becomes
            // the returned reply.
            if (client.setSender(from)) {
                for (String recipient : to)
                    client.addRecipient(recipient);
                client.sendShortMessageData(content);
            }
            // The reply to the last command sent, read before disconnect.
            return client.getReplyString();
        } finally {
            client.disconnect();
        }
    }

    /**
     * Sends without a login from the given sender to one fixed recipient.
     */
    private static String send(String from, String content) throws Exception {
        return send(null, null, null, from, content, "to@dest.example");
    }

    /**
     * The mail the upstream took most recently; this relies on tests running one at a time.
     */
    private static Mail last() {
        return received.get(received.size() - 1);
    }

    @Test
    void relaysEnvelopeAndContentUnchanged() throws Exception {
        // The dot-led line must arrive undoubled, and because the content ends in CRLF the end
        // marker must not add a blank line.
        String content = "Subject: test\r\n\r\nfirst line\r\n.starts with a dot\r\nlast line\r\n";
        String reply = send(null, null, null, "me@relay.example", content, "one@dest.example",
                "two@dest.example;three@dest.example");
        assertTrue(reply.startsWith("250"), reply);
        Mail mail = last();
        assertEquals("me@relay.example", mail.from());
        assertEquals(List.of("one@dest.example", "two@dest.example", "three@dest.example"), mail.to());
        // endsWith, not equals, allows lines to be added ahead of the content.
        assertTrue(mail.content().endsWith(content), mail.content());
    }

    @Test
    void concurrentSessionsKeepTheirOwnEnvelopes() throws Exception {
        AuthenticatingSMTPClient first = new AuthenticatingSMTPClient();
        AuthenticatingSMTPClient second = new AuthenticatingSMTPClient();
        first.connect("127.0.0.1", relayPort);
        second.connect("127.0.0.1", relayPort);
        try {
            first.helo("first");
            second.helo("second");
            first.setSender("first@relay.example");
            first.addRecipient("one@dest.example");
            second.setSender("second@noauth.example");
            second.addRecipient("two@dest.example");
            assertTrue(first.sendShortMessageData("Subject: first\r\n\r\nx\r\n"), first.getReplyString());
        } finally {
            first.disconnect();
            second.disconnect();
        }
        assertEquals("first@relay.example", last().from());
        assertEquals(List.of("one@dest.example"), last().to());
    }

    @Test
    void upstreamRefusalAndUnreachableUpstreamReachTheClient() throws Exception {
        // noauth.example has no route login and the client did not log in, so the upstream's 530
        // must reach the client; the dead port must give a reply containing 4.6.1.
        assertTrue(send("me@noauth.example", "Subject: test\r\n\r\nx\r\n").startsWith("530"));
        assertTrue(send("me@down.example", "Subject: test\r\n\r\nx\r\n").contains("4.6.1"));
        int count = received.size();
        String reply = send(null, null, null, "me@relay.example", "Subject: test\r\n\r\nx\r\n",
                "refused@dest.example", "to@dest.example");
        assertTrue(reply.startsWith("550"), reply);
        // One refused recipient makes the relay answer 550, and the upstream stores nothing.
        assertEquals(count, received.size());
    }

    @Test
    void clientLoginIsUsedUpstreamElseTheDomainsUser() throws Exception {
        String content = "Subject: test\r\n\r\nx\r\n";
        // A client login is used upstream in place of the route's user, even on noauth.example,
        // which has none. Without one the route's relay login is used, and a wrong password must
        // give the client 535.
        send(AUTH_METHOD.LOGIN, "client", "client-secret", "me@relay.example", content, "to@dest.example");
        assertEquals("client", last().user());
        send(AUTH_METHOD.PLAIN, "client", "client-secret", "me@noauth.example", content, "to@dest.example");
        assertEquals("client", last().user());
        send("me@relay.example", content);
        assertEquals("relay", last().user());
        String reply = send(AUTH_METHOD.LOGIN, "client", "wrong", "me@relay.example", content, "to@dest.example");
        assertTrue(reply.startsWith("535"), reply);
    }

    @Test
    void upstreamWithoutStartTlsListingAuthLastAndOneOnImplicitTls() throws Exception {
        // The AUTH PLAIN line for user relay and password secret: NUL, user, NUL, password,
        // base64-encoded.
        String credentials = Base64.getEncoder().encodeToString("\0relay\0secret".getBytes(StandardCharsets.US_ASCII));
        for (String from : List.of("me@plain.example", "me@smtps.example")) {
            // Cleared so the checks see only this send's lines.
            scripted.clear();
            String reply = send(from, "Subject: test\r\n\r\nx\r\n");
            assertTrue(reply.startsWith("250"), from + ": " + reply);
            assertTrue(scripted.contains("AUTH PLAIN") && scripted.contains(credentials), scripted.toString());
            assertTrue(scripted.contains("MAIL FROM:<" + from + ">"), scripted.toString());
        }
    }

    @Test
    void tracesEnvelopeAndHeaders() throws Exception {
        // A unique id keeps lines from earlier runs in the same trace file from matching.
        String id = "trace-" + System.nanoTime();
        send(null, null, null, id + "@relay.example", "Subject: " + id + "\r\n\r\nx\r\n", id + "@dest.example");
        String trace = Files.readString(Path.of("mail-trace.log"));
        assertTrue(trace.contains("MAIL FROM: " + id + "@relay.example"));
        assertTrue(trace.contains("RCPT TO: " + id + "@dest.example"));
        assertTrue(trace.contains("Subject: " + id));
    }

    @Test
    void domainAddedToTheRunningConfigIsUsed() throws Exception {
        String content = "Subject: test\r\n\r\nx\r\n";
        // No route for the domain and no default.
        assertTrue(send("me@elsewhere.example", content).contains("4.3.5"));
        // Rewrites the file with a route named default; await polls the live configuration until
        // the running relay has loaded it, with no restart.
        Files.writeString(conf, config("{ domain = \"default\", server = \"localhost\", port = " + upstreamPort
                + ", username = \"relay\", password = \"secret\" }\n"));
        Loopback.await(() -> AppConfig.getConfiguration().getMailDomains().containsKey("default"));
        // A sender domain with no route of its own now goes to the default route.
        assertTrue(send("me@elsewhere.example", content).startsWith("250"));
        assertEquals("me@elsewhere.example", last().from());
    }

    @Test
    void editedLoggingConfigIsReapplied() throws Exception {
        Path reloaded = Path.of("reloaded.log");
        Files.deleteIfExists(reloaded);
        // Writes log4j.properties in the working directory as the project's own file plus a
        // FileAppender for reloaded.log; the test passes only once that file appears, which needs
        // the running relay to reapply the edited file.
        Files.writeString(Path.of("log4j.properties"),
                Files.readString(Path.of(System.getProperty("basedir"), "log4j.properties"))
                        + "log4j.logger.hr.selsano.smtp=INFO, reloaded\n"
                        + "log4j.appender.reloaded=org.apache.log4j.FileAppender\n"
                        + "log4j.appender.reloaded.File=reloaded.log\n"
                        + "log4j.appender.reloaded.layout=org.apache.log4j.SimpleLayout\n");
        Loopback.await(() -> Files.exists(reloaded));
    }
}
