// Stand-in for the upstream mail server that smtp-relay.conf points at: none can be had on a
// test machine. It is built on subethasmtp, listens on localhost only, greets as ESMTP, offers
// STARTTLS with the key in stubs/upstream.p12, takes mail only from a client that logged in (AUTH
// LOGIN or PLAIN) with the username and password it was started with, and prints each message's
// envelope and content as received. Run from the project's root, after the build:
//   java -cp target/smtp-relay.jar stubs/UpstreamSmtp.java 2526 relay secret
import java.io.InputStream;
import java.net.InetAddress;

import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

public class UpstreamSmtp {
    public static void main(String[] args) {
        String username = args[1];
        String password = args[2];
        // STARTTLS takes the JVM's default SSL socket factory, which reads these.
        System.setProperty("javax.net.ssl.keyStore", "stubs/upstream.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "upstream");

        SMTPServer server = new SMTPServer(ctx -> new MessageHandler() {
            public void from(String from) {
                if (ctx.getAuthenticationHandler() == null)
                    throw new RejectException(530, "5.7.0 Authentication required");
                System.out.println("MAIL FROM: " + from + " (user " + ctx.getAuthenticationHandler().getIdentity() + ")");
            }

            public void recipient(String recipient) {
                System.out.println("RCPT TO: " + recipient);
            }

            public void data(InputStream data) throws java.io.IOException {
                System.out.write(data.readAllBytes());
                System.out.println("-- end of message --");
            }

            public void done() {
            }
        }, new EasyAuthenticationHandlerFactory((user, pass) -> {
            if (!username.equals(user) || !password.equals(pass))
                throw new LoginFailedException();
        }));
        server.setBindAddress(InetAddress.getLoopbackAddress());
        server.setPort(Integer.parseInt(args[0]));
        server.setEnableTLS(true);
        server.setDisableReceivedHeaders(true);
        server.start();
    }
}
