/*
 * Holds the settings of one upstream route: the mail domain it serves, the server host and port to
 * send to, whether to use TLS or SSL, an optional login and two timeouts. It has plain getters and
 * setters only, and its fields are boxed types, so a setter can store null over a default.
 */
package hr.selsano.smtp.config;

/**
 * One upstream route of smtp-relay.conf. Keys left out of the file keep these defaults; the
 * timeouts are in seconds.
 */
public class MailDomain {
    /**
     * Name of the route; the tests look routes up by this value, including the name "default".
     */
    private String domain;
    private String server;
    private Integer port = 25;
    private Boolean tls = false;
    private Boolean ssl = false;
    /**
     * Null stands for a route with no login of its own, and AppConfigTest expects it to stay null
     * when the key is left out.
     */
    private String username = null;
    private String password = null;
    private Integer connectTimeout = 30;
    private Integer timeout = 60;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getTls() {
        return tls;
    }

    public void setTls(Boolean tls) {
        this.tls = tls;
    }

    public Boolean getSsl() {
        return ssl;
    }

    public void setSsl(Boolean ssl) {
        this.ssl = ssl;
    }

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

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
