/*
 * Commons Net authenticating SMTP client with protocol "TLS" and a raw byte path for DATA.
 * sendByteMessageData sends DATA and, on a 3xx reply, wraps the socket's output stream in a
 * buffered writer and a dot-terminated writer. On any other reply it returns null, and the caller
 * reads the reply code.
 */
package hr.selsano.smtp.mail.client;

import hr.selsano.smtp.mail.client.stream.BufferedStreamByteWriter;
import hr.selsano.smtp.mail.client.stream.DotTerminatedMessageByteWriter;

import java.io.IOException;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

public class AuthenticatingSMTPClientBytes extends AuthenticatingSMTPClient {
    BufferedStreamByteWriter writer;

    /** With implicit set, the connection is TLS from the start (SMTPS) instead of plain. */
    public AuthenticatingSMTPClientBytes(boolean implicit) {
        super("TLS", implicit);
    }

    public DotTerminatedMessageByteWriter sendByteMessageData() throws IOException {
        if (SMTPReply.isPositiveIntermediate(data())) {
            writer = new BufferedStreamByteWriter(_socket_.getOutputStream());
            return new DotTerminatedMessageByteWriter(writer);
        } else {
            return null;
        }
    }
}
