/*
 * Forwards one message to the upstream server configured for a MailDomain, using the client's
 * credentials for AUTH when they are present. sendMail runs the whole session in order: connect,
 * greeting, EHLO with STARTTLS or HELO, AUTH, MAIL FROM, RCPT TO, DATA, and finally QUIT and
 * disconnect. checkReply turns 4xx and 5xx replies into SmtpRelayException. Any other unexpected
 * failure becomes a DropConnectionException with "4.6.1" text, and the message headers are written
 * to the mail trace.
 */
package hr.selsano.smtp.mail.client;

import hr.selsano.smtp.config.MailDomain;
import hr.selsano.smtp.mail.SmtpRelayException;
import hr.selsano.smtp.mail.client.stream.ByteWriter;
import hr.selsano.smtp.mail.server.AuthUser;
import hr.selsano.smtp.mail.trace.MailTrace;
import hr.selsano.smtp.utils.MailHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.DropConnectionException;
import org.subethamail.smtp.RejectException;

public class RelayClient {

    /**
     * Size of each chunk read from the incoming message and written upstream.
     */
    private static final int BUFLEN = 8192;

    private static final Logger log = LoggerFactory.getLogger(RelayClient.class);

    /**
     * Separate logger that records a per-message trace: the relay target, the headers and the byte
     * count.
     */
    private static final MailTrace mailLogger = MailTrace.getMailTrace();


    private MailDomain mailDomain;

    /**
     * When null, the message is relayed without AUTH.
     */
    private AuthUser auth;

    public RelayClient() {
    }

    public RelayClient(MailDomain mailDomain, AuthUser auth) {
        this.mailDomain = mailDomain;
        this.auth = auth;
    }


    public void sendMail(String sender, String[] recipients, InputStream data) throws IOException {
        // The domain's ssl flag selects implicit TLS from the moment of connecting.
        AuthenticatingSMTPClientBytes client = new  AuthenticatingSMTPClientBytes(mailDomain.getSsl());
        try {
            String server = mailDomain.getServer();
            Integer port = mailDomain.getPort();
            if (null != auth) {
                log.info("Relay mail to " + server + ":" +port.toString() + getTlsSslString() + ", auth: " + auth.getUsername() );
                mailLogger.trace("Relay mail to " + server + ":" +port.toString() + getTlsSslString() + ", auth: " + auth.getUsername() );
            }
            else {
                log.info("Relay mail to " + server + ":" +port.toString() + getTlsSslString() + ", NOAUTH" );
                mailLogger.trace("Relay mail to " + server + ":" +port.toString() + getTlsSslString() + ", NOAUTH" );
            }

            // Both timeouts are converted from seconds to milliseconds. The default timeout covers
            // the connect, and setSoTimeout covers reads afterwards; for example, a connecttimeout
            // of 30 gives 30000 ms.
            client.setDefaultTimeout(1000 * mailDomain.getConnectTimeout());
       
            log.debug("CONNECT");
            client.connect(server, port);

            client.setSoTimeout(1000 * mailDomain.getTimeout());

            // Checks the greeting: a 4xx or 5xx greeting ends the relay here.
            String reply = checkReply(client);
            Boolean esmtp = false;
            // Uses > 0 rather than >= 0, so "ESMTP" counts only after the start of the reply. For
            // example, "220 host ESMTP ready" enables EHLO.
            if (reply.toUpperCase().indexOf("ESMTP") > 0) {
                esmtp = true;
            }

            // For ESMTP servers STARTTLS is always attempted; a refusal aborts the relay only when the
            // domain sets tls. EHLO is repeated afterwards so capabilities are read over the
            // encrypted channel.
            if (esmtp) {
                log.debug("TX EHLO i3-smtp-relay");
                client.ehlo("i3-smtp-relay");

                log.debug("TX STARTLS");
                if (!client.execTLS() && mailDomain.getTls())
                    throw new SmtpRelayException(client.getReplyCode(), client.getReplyString());
                log.debug("TX EHLO i3-smtp-relay");
                client.ehlo("i3-smtp-relay");
            }
            else {
                log.debug("TX HELO i3-smtp-relay");
                client.helo("i3-smtp-relay");
            }
            // Checks the reply to the last EHLO or HELO sent.
            reply = checkReply(client);

            // setup auth
            if (auth != null) {
                // Reads the latest EHLO reply. A server greeted with HELO has no AUTH line there,
                // so the method list is empty and the relay is refused below.
                String[] methods = parseHello(client);

                String username = auth.getUsername();
                String password = auth.getPassword();
        
                // The order of preference is fixed at CRAM-MD5, then LOGIN, then PLAIN, whatever
                // order the server lists them in.
                if (checkAuthMethod(AuthenticatingSMTPClient.AUTH_METHOD.CRAM_MD5, methods)) {
                    log.debug("TX AUTH CRAM-MD5 " + username);
                    client.auth(AuthenticatingSMTPClient.AUTH_METHOD.CRAM_MD5, username, password);
                }
                else if (checkAuthMethod(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, methods)) {
                    log.debug("TX AUTH LOGIN " + username);
                    client.auth(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, username, password);
                }
                else if (checkAuthMethod(AuthenticatingSMTPClient.AUTH_METHOD.PLAIN, methods)) {
                    log.debug("TX AUTH PLAIN " + username);
                    client.auth(AuthenticatingSMTPClient.AUTH_METHOD.PLAIN, username, password);
                }
                else {
                    // The list includes the leading "AUTH" token. For example, a server offering
                    // only XOAUTH2 gives "(AUTH, XOAUTH2)".
                    throw new DropConnectionException("4.6.1 I3-smtp-relay: Unsupported AUTH methods (" + StringUtils.join(methods, ", ") + ")");
                }
                reply = checkReply(client);
            }

            // mail from:
            log.debug("TX MAIL FROM: " + sender);
            client.setSender(sender);
            reply = checkReply(client);
    
            // Every recipient is checked, and the first one rejected ends the whole relay.
            for (String recipient : recipients) {
                log.debug("TX RCPT TO:" + recipient);
                client.addRecipient(recipient);
                reply = checkReply(client);
            }

            // data section
            MailHeaders headers  = new MailHeaders();
            // Null when the server does not answer DATA with a 3xx reply.
            ByteWriter output = client.sendByteMessageData();

            Long dataLength = Long.valueOf(0);

            mailLogger.trace("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");

            if (output != null) {
                byte[] buffer = new byte[BUFLEN];
                
                ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
                // Header lines are handed to MailHeaders until addLine returns false. From then
                // on, chunks are only copied.
                boolean bInHeaders = true;
                // -1 never equals '\r', so the first LF of the message still ends a line.
                byte lastChar = -1;
                while (true) {
                    int nRead = data.read(buffer);
                    if (nRead <=0)
                        break;
                    dataLength += nRead;
                    if (bInHeaders) {
                        for (int i = 0; (i < nRead) && bInHeaders; i++) {

                            switch(buffer[i]) {
                                case '\n':
                                    // An LF right after a CR is skipped, so "A\r\nB" ends line "A"
                                    // once rather than also adding an empty line. A bare LF ends a
                                    // line by itself.
                                    if (lastChar != '\r') {
                                        if (!headers.addLine(new String(lineBuffer.toByteArray())))
                                            bInHeaders = false;
                                        lineBuffer.reset();
                                    }
                                    break;
                                case '\r':
                                    if (!headers.addLine(new String(lineBuffer.toByteArray())))
                                        bInHeaders = false;
                                    lineBuffer.reset();
                                    break;
                                default:
                                    lineBuffer.write(buffer[i]);
                            }
                            // Kept across reads, so a CRLF split between two chunks is still
                            // treated as one line break.
                            lastChar = buffer[i];
                        }
                    }
                    // Every chunk is written upstream unchanged, headers included; the parsing
                    // above only observes the bytes.
                    output.write(buffer, 0, nRead);
                }
                // If the stream ends while still in the headers, the last unterminated line is
                // added as well.
                if (bInHeaders) {
                    if (lineBuffer.size()>0) 
                        headers.addLine(new String(lineBuffer.toByteArray()));
                }

                Enumeration headerEnumeration = headers.getAllHeaders();
                while (headerEnumeration.hasMoreElements()) {  
                    Header header = (Header)headerEnumeration.nextElement();
                    String name = header.getName();
                    // Folded header values are normalised to \n so that each trace entry uses one
                    // kind of line break.
                    String value = header.getValue().replace("\r\n", "\n").replace("\r", "\n");

                    mailLogger.trace( name + ": " + value);
                }

                mailLogger.trace("...");
                mailLogger.trace("...");
                mailLogger.trace("...");
            }
            else {
                mailLogger.trace("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");
                mailLogger.trace(dataLength.toString() + " byte(s)");
                // DATA was refused: the trace records a byte count of 0, and the server's reply is
                // rethrown.
                throw new SmtpRelayException(client.getReplyCode(), client.getReplyString());
            }

            mailLogger.trace("= = = = = = = = = = = = = = = = = = = = = = = = = = = = = =");
            mailLogger.trace(dataLength.toString() + " byte(s)");
            // The writer is closed before completePendingCommand reads the server's final reply to
            // the message data; a reply that is not positive ends the relay with that reply.
            output.close();
            if (!client.completePendingCommand())   
                throw new SmtpRelayException(client.getReplyCode(), client.getReplyString());
        } catch (DropConnectionException e) {
            throw e;
        }
        catch (RejectException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other failure is logged with its stack trace and converted into a 4.6.1
            // drop-connection error naming the exception class.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
            throw new DropConnectionException("4.6.1 I3-smtp-relay: " + e.getClass().getName() + " " + e.getMessage());
        } finally {
            // QUIT errors are only debug-logged, so they do not replace the exception already
            // being thrown; disconnect runs afterwards in every case.
            try {
                log.debug("QUIT");
                client.logout();
            } catch (Exception e) {
                log.debug(e.getMessage());
            }
            log.debug("DISCONNECT");
            client.disconnect();
        }
    }

    /**
     * Gives "(SSL, TLS)" when both flags are set, "(SSL)" or "(TLS)" when only one is set, and ""
     * when neither is. No space is added, so the log reads "server:25(TLS)".
     */
    private String getTlsSslString() {
        String retVal= "";
        if (getMailDomain().getSsl()) {
            retVal = "SSL";
            if (getMailDomain().getTls())
                retVal += ", TLS";
        }
        else if (getMailDomain().getTls())
        retVal += "TLS";

        if (!retVal.isEmpty()) 
            retVal = "(" + retVal + ")";
        return retVal;
    }


    /**
     * Pauses 10 ms, then inspects the reply the client last received. 4xx and 5xx replies are
     * thrown with the upstream code, and 2xx or 3xx replies are returned. An interrupt during the
     * pause becomes a RuntimeException, which sendMail wraps as 4.6.1.
     */
    private String checkReply(SMTPClient sc) {
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        log.debug("Rcv from smtp server: " + sc.getReplyString());
        if (SMTPReply.isNegativeTransient(sc.getReplyCode()))
            throw new SmtpRelayException(sc.getReplyCode(), sc.getReplyString());
        if (SMTPReply.isNegativePermanent(sc.getReplyCode()))
            throw new SmtpRelayException(sc.getReplyCode(), sc.getReplyString());
        return sc.getReplyString();
    }


    /**
     * substring(authNdx+4) drops "250-" or "250 ". For example, "250-AUTH LOGIN PLAIN" yields
     * ["AUTH","LOGIN","PLAIN"], and the leading "AUTH" matches no method. If no line matches, the
     * array is empty.
     */
    private String[] parseHello(SMTPClient sc) {
        for (String line : sc.getReplyStrings()) {
            int authNdx = line.toUpperCase().replace("250 AUTH", "250-AUTH").indexOf("250-AUTH");
            if (authNdx >= 0)
                return line.substring(authNdx+4).trim().split("\\s+");
        }
        return new String[0];
    }
  
    /**
     * Compares tokens case-insensitively and ignores unknown ones such as "AUTH". For example,
     * ["AUTH","LOGIN","PLAIN"] is true for LOGIN and false for CRAM_MD5, and an empty array is
     * always false.
     */
    private boolean checkAuthMethod(AuthenticatingSMTPClient.AUTH_METHOD method, String[] authArray) {
        for (String authString: authArray) {
            if (authString.equalsIgnoreCase("plain")) {
                if (method == AuthenticatingSMTPClient.AUTH_METHOD.PLAIN)
                    return true;
            }
            else if (authString.equalsIgnoreCase("login")) {
                if (method == AuthenticatingSMTPClient.AUTH_METHOD.LOGIN)
                    return true;
            }
            else if (authString.equalsIgnoreCase("xoauth2")) {
                if (method == AuthenticatingSMTPClient.AUTH_METHOD.XOAUTH2)
                    return true;
            }
            else if (authString.equalsIgnoreCase("xoauth")) {
                if (method == AuthenticatingSMTPClient.AUTH_METHOD.XOAUTH)
                    return true;
            }
            else if (authString.equalsIgnoreCase("cram-md5")) {
                if (method == AuthenticatingSMTPClient.AUTH_METHOD.CRAM_MD5)
                    return true;
            }
        }
        return false;
    }

    public MailDomain getMailDomain() {
        return mailDomain;
    }


 
}
