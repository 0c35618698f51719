/*
 * Runs App.main in-process against a config written to a temporary folder. One test types "quit"
 * through a piped System.in and checks that the relay thread ends and the port closes. The other
 * gives listen a host that cannot resolve and checks that the stop message is printed. Both swap a
 * System stream and put it back in finally, so later tests keep the real console.
 */
package hr.selsano.smtp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The relay started from a console with App.main.
 */
class AppTest {
    @TempDir
    Path dir;

    private String config(int port, String listen) throws Exception {
        Path file = dir.resolve("smtp-relay.conf");
        // The empty domains list is still written, since AppConfigTest shows that a file without
        // domains fails to load.
        Files.writeString(file, "port = " + port + "\nlisten = \"" + listen + "\"\ndomains = []\n");
        return file.toString();
    }

    @Test
    void listensUntilQuitIsTyped() throws Exception {
        int port = Loopback.freePort();
        String conf = config(port, "127.0.0.1");
        InputStream stdin = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        System.setIn(new PipedInputStream(typed));
        try {
            Thread relay = new Thread(() -> {
                try {
                    App.main(new String[] { conf });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            relay.start();
            Loopback.await(() -> Loopback.listening(port));
            typed.write("quit\n".getBytes());
            typed.flush();
            // A bounded join, so a quit that is not acted on fails the isAlive check instead of
            // hanging the test.
            relay.join(10000);
            assertFalse(relay.isAlive());
            assertFalse(Loopback.listening(port));
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    void listenHostThatDoesNotResolveStopsInOrder() throws Exception {
        // A .invalid name never resolves, so startup fails, yet main must still print the stop
        // message and return.
        String conf = config(Loopback.freePort(), "no-such-host.invalid");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            App.main(new String[] { conf });
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Smtp relay service has been stopped"));
    }
}
