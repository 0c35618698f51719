package hr.selsano.smtp.mail.client.stream;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public abstract class ByteWriter implements Closeable, Flushable {

	/**
	     * The object used to synchronize access to the writer.
	     */
    protected Object lock;

	/**
	     * Creates a new writer whose critical sections will synchronize
	     * on the writer itself.
	     */
    protected ByteWriter() {
        this.lock = this;
    }

	/**
	     * Creates a new writer whose critical sections will synchronize
	     * on the given object.
	     *
	     * @param lock
	     *          The object to synchronize on.  May not be {@code null}.
	     *
	     * @throws NullPointerException
	     *          If {@code lock} is {@code null}
	     */
    protected ByteWriter(Object lock) {
        if (lock == null) {
            throw new NullPointerException();
        }
        this.lock = lock;
    }


	/**
	     * Writes the given byte to the stream.
	     * @param val
	     * byte as a int to write;
	     * @throws IOException
	     * if an I/O error occurs
	     */
    public abstract void write(int val) throws IOException;

	/**
	     * Writes a portion of an array of bytes to the stream.
	     *
	     * @param cbuf
	     *            A byte array
	     * @param off
	     *            Offset from which to start writing bytes  
	     * @param len
	     *            Number of bytes to write
     * 
	     * @throws IOException
	     *              if an I/O error occurs
	     */
    public abstract void write(byte cbuf[], int off, int len) throws IOException;


	/**
	     * Flushes the stream.
	     *
	     * @throws  IOException  If an I/O error occurs
	     */
    public abstract void flush() throws IOException;

	/**
	     * Closes the stream.
	     *
	     * @throws  IOException  If an I/O error occurs
	     */
    public abstract void close() throws IOException;

}
