/*
 * DropConnectionException that carries the upstream server's reply code and text. The no-argument
 * and message-only constructors leave the code at 0.
 */
package hr.selsano.smtp.mail;

import org.subethamail.smtp.DropConnectionException;

public class SmtpRelayException extends DropConnectionException {
    int code;
    public SmtpRelayException() {
    }
    public SmtpRelayException(int code, String message) {
        super(message);
        this.code = code;
    }
    public SmtpRelayException(String message) {
        super(message);
    }
    @Override
    public int getCode() {
        return this.code;
    }
    @Override
    public String getErrorResponse() {
        return this.getMessage();
    }
}
