/*
 * Checks that MailHeaders joins a tab-led line to the header before it, keeps headers in order and
 * reports the blank line as the end.
 */
package hr.selsano.smtp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Enumeration;

import javax.mail.Header;

import org.junit.jupiter.api.Test;

class MailHeadersTest {

    @Test
    void foldedLinesStayInTheValueAndTheBlankLineEndsTheHeaders() {
        MailHeaders headers = new MailHeaders();
        assertTrue(headers.addLine("Subject: first"));
        assertTrue(headers.addLine("\tsecond"));
        assertTrue(headers.addLine("To: a@b.example"));
        assertFalse(headers.addLine(""));

        Enumeration all = headers.getAllHeaders();
        Header subject = (Header) all.nextElement();
        assertEquals("Subject", subject.getName());
        // The folded value keeps the CRLF and tab of the fold instead of unfolding them.
        assertEquals("first\r\n\tsecond", subject.getValue());
        assertEquals("To", ((Header) all.nextElement()).getName());
        assertFalse(all.hasMoreElements());
    }
}
