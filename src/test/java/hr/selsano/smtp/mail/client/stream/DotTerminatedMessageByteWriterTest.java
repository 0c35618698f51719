/*
 * Feeds byte chunks through the dot-stuffing writer over a buffered writer on a byte array and
 * checks the exact bytes after close.
 */
package hr.selsano.smtp.mail.client.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class DotTerminatedMessageByteWriterTest {

    private static String send(String... writes) throws IOException {
        ByteArrayOutputStream socket = new ByteArrayOutputStream();
        DotTerminatedMessageByteWriter writer = new DotTerminatedMessageByteWriter(new BufferedStreamByteWriter(socket));
        for (String part : writes)
            writer.write(part.getBytes(), 0, part.length());
        writer.close();
        return socket.toString();
    }

    @Test
    void leadingDotsAreDoubledAndTheMessageIsTerminatedOnce() throws IOException {
        // The CRLF is split across two writes and the ".c" line still gets its dot doubled;
        // content ending in CRLF gets only .CRLF, while "x" gets CRLF.CRLF.
        assertEquals("..a\r\nb\r\n..c.\r\n.\r\n", send(".a\r\nb\r", "\n.c.\r\n"));
        assertEquals("x\r\n.\r\n", send("x"));
    }
}
