package hr.selsano.smtp.mail.server;

import java.util.function.Function;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.UsernamePasswordValidator;

/**
 * Lets subethasmtp's handler of one mechanism speak it with the client and keeps the username and
 * password that the client sent as the identity. The relay checks no password; the upstream does.
 */
class AuthUserHandler implements AuthenticationHandler, UsernamePasswordValidator {
    private final AuthenticationHandler mechanism;
    private AuthUser authUser = null;

    AuthUserHandler(Function<UsernamePasswordValidator, AuthenticationHandlerFactory> mechanismFactory) {
        this.mechanism = mechanismFactory.apply(this).create();
    }

    public String auth(String clientInput) throws RejectException {
        return mechanism.auth(clientInput);
    }

    public void login(String username, String password) {
        authUser = new AuthUser();
        authUser.setUsername(username);
        authUser.setPassword(password);
    }

    public Object getIdentity() {
        return authUser;
    }
}
