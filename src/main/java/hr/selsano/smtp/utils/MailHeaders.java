package hr.selsano.smtp.utils;

import java.util.Enumeration;

import javax.mail.internet.InternetHeaders;

/**
 * Collects a message's header lines one at a time; a line starting with blank or tab continues
 * the header before it.
 */
public class MailHeaders {
    private final InternetHeaders headers = new InternetHeaders();

    /**
     * Returns false at the empty line that ends the headers.
     */
    public boolean addLine(String line) {
        if (line.isEmpty())
            return false;
        headers.addHeaderLine(line);
        return true;
    }

    public Enumeration getAllHeaders() {
        return headers.getAllHeaders();
    }
}
