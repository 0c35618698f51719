package hr.selsano.smtp.mail.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the trace of each relayed message to a logger of its own, which log4j.properties sends to
 * its own file.
 */
public class MailTrace {
    private static final MailTrace mailTrace = new MailTrace();
    private final Logger log = LoggerFactory.getLogger(MailTrace.class);

    public static MailTrace getMailTrace() {
        return mailTrace;
    }

    public void trace(String line) {
        log.info(line);
    }
}
