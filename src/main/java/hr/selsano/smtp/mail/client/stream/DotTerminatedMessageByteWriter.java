package hr.selsano.smtp.mail.client.stream;

import java.io.IOException;

/**
 * Writes message content for SMTP DATA: a "." at the start of a line goes out doubled (RFC 5321
 * 4.5.2), also when the line starts in a later write call. close() ends the message with
 * CRLF.CRLF, or only ".CRLF" when the content already ended with CRLF, and flushes; the writer
 * below stays open, so the client can read the reply to the message.
 */
public class DotTerminatedMessageByteWriter extends ByteWriter {
    private final ByteWriter output;
    private boolean lineStart = true;
    private boolean endsWithCrLf = false;
    private int previous = -1;

    public DotTerminatedMessageByteWriter(ByteWriter output) {
        this.output = output;
    }

    public void write(int val) throws IOException {
        synchronized (lock) {
            if (lineStart && val == '.')
                output.write('.');
            output.write(val);
            endsWithCrLf = previous == '\r' && val == '\n';
            lineStart = val == '\n';
            previous = val;
        }
    }

    public void write(byte cbuf[], int off, int len) throws IOException {
        synchronized (lock) {
            for (int i = off; i < off + len; i++)
                write(cbuf[i]);
        }
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        synchronized (lock) {
            if (!endsWithCrLf)
                output.write("\r\n".getBytes(), 0, 2);
            output.write(".\r\n".getBytes(), 0, 3);
            output.flush();
        }
    }
}
