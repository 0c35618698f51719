/*
 * Adapts an OutputStream to the ByteWriter type through a BufferedOutputStream, passing every
 * write, flush and close straight on.
 */
package hr.selsano.smtp.mail.client.stream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ByteWriter over an OutputStream, buffered.
 */
public class BufferedStreamByteWriter extends ByteWriter {
    private final OutputStream output;

    public BufferedStreamByteWriter(OutputStream output) {
        this.output = new BufferedOutputStream(output);
    }

    public void write(int val) throws IOException {
        output.write(val);
    }

    public void write(byte cbuf[], int off, int len) throws IOException {
        output.write(cbuf, off, len);
    }

    /**
     * Bytes reach the stream below only on flush, on close or when the buffer fills, and close
     * also closes that stream.
     */
    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        output.close();
    }
}
