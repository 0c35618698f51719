package hr.selsano.smtp.mail.server;

/**
 * The username and password that the relay logs in with upstream.
 */
public class AuthUser {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
