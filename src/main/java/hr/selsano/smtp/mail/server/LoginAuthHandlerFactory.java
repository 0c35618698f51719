package hr.selsano.smtp.mail.server;

import java.util.Collections;
import java.util.List;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;

/**
 * AUTH LOGIN from clients of the relay; the identity is the AuthUser that the client sent.
 */
public class LoginAuthHandlerFactory implements AuthenticationHandlerFactory {

    public List<String> getAuthenticationMechanisms() {
        return Collections.singletonList("LOGIN");
    }

    public AuthenticationHandler create() {
        return new AuthUserHandler(LoginAuthenticationHandlerFactory::new);
    }
}
