/*
 * Holds the process-wide relay configuration, parsed from a HOCON file with Typesafe Config: the
 * listen address, the listen port (25 by default) and the upstream settings for each mail domain,
 * keyed by domain name. load records the file name and calls reload. ConfigWatcher later calls
 * reload on the same instance, and reload is synchronized, as is getConfiguration.
 */
package hr.selsano.smtp.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);
    protected String fileName = "smtp-relay.conf";
    /**
     * Created lazily by getConfiguration.
     */
    protected static AppConfig appConfig = null;
    /**
     * reload only puts entries into this map and never removes any, so a domain dropped from the
     * file keeps its old settings in memory.
     */
    protected  Map<String, MailDomain> mailDomains = new HashMap<String, MailDomain>(); 
    protected String listen = null;
    protected Integer port = 25;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppConfig getConfiguration() {
      if (appConfig == null) {
        appConfig = new AppConfig();
      }
      return appConfig;
    }
  
    /**
     * Re-parses the file named by fileName. port and listen change only when the file sets them,
     * so keys that are absent keep their current values. "domains" is read without a hasPath
     * check, so a file without it throws; the exception is logged and rethrown, and any port or
     * listen already applied stays changed.
     */
    public synchronized void reload() throws Exception {
      log.info("Load appConfig file " + fileName);
      try {
        Config hCfg = ConfigFactory.parseFile(new File(fileName));
        if (hCfg.hasPath("port")) 
          setPort(hCfg.getInt("port"));

        if (hCfg.hasPath("listen"))
          setListen(hCfg.getString("listen"));
   
        
        // Every entry needs "domain" and "server". All other keys are optional and, when absent,
        // leave MailDomain's own defaults in place.
        for (Config domainCfg : hCfg.getConfigList("domains")) {
          MailDomain domain = new MailDomain();

          domain.setDomain(domainCfg.getString("domain"));
          domain.setServer(domainCfg.getString("server"));
          if (domainCfg.hasPath("port"))
            domain.setPort(domainCfg.getInt("port"));

          if (domainCfg.hasPath("tls"))
            domain.setTls(domainCfg.getBoolean("tls"));

          if (domainCfg.hasPath("ssl"))
            domain.setSsl(domainCfg.getBoolean("ssl"));

          if (domainCfg.hasPath("username"))
            domain.setUsername(domainCfg.getString("username"));

          if (domainCfg.hasPath("password"))
            domain.setPassword(domainCfg.getString("password"));

          if (domainCfg.hasPath("connecttimeout"))
            domain.setConnectTimeout(domainCfg.getInt("connecttimeout"));

          if (domainCfg.hasPath("timeout"))
            domain.setTimeout(domainCfg.getInt("timeout"));

          // If two entries share a domain name, the later one replaces the earlier.
          mailDomains.put(domain.getDomain(), domain);
        }
        // The summary is built only when debug logging is enabled, and the password is shown only
        // as masked or NULL.
        if (log.isDebugEnabled()) {
          String debugStr="\n";
          if (getListen() != null) 
            debugStr += "Listen on " + getListen() + ":" + getPort().toString() + "\n";
          else
            debugStr += "Listen on :" + getPort().toString() + "\n";

          debugStr += "Mail domains:\n";
          for (Map.Entry<String, MailDomain> entry : getMailDomains().entrySet()) {
            MailDomain mailDomain = entry.getValue();
            debugStr += "\t" + entry.getKey() + "\n";
            debugStr += "\t\tServer " + mailDomain.getServer() + ":" + mailDomain.getPort().toString();
            // For example, ssl and tls both true give " (SSL,TLS)", only tls gives " (TLS)", and
            // neither gives nothing after the port.
            if (mailDomain.getSsl()) {
              debugStr += " (SSL";
              if (mailDomain.getTls())
                debugStr += ",TLS";
              debugStr += ")\n";
            }
            else if (mailDomain.getTls())
              debugStr += " (TLS)\n";
            else 
              debugStr += "\n";
            if (mailDomain.getUsername() != null) {
              debugStr += "\t\tUsername: " + mailDomain.getUsername() + "\n";
              if (mailDomain.getPassword()!= null)
              debugStr += "\t\tPassword: " + "****" + "\n";
              else 
              debugStr += "\t\tPassword: " + "NULL" + "\n";
            }
            else { 
              debugStr += "\t\tUsername: " + "NULL" + "\n";
            }
          }
          log.debug(debugStr);
        }
      } catch (Exception e) {
        log.error("Error in appConfig file " + fileName, e);
        throw(e);
      }
      
    }   


    public void load() throws Exception  {
        load("smtp-relay.conf");
      }
    
      /**
       * Has to run before the server starts, because startApp reads port and listen from this
       * object.
       */
      public void load(String fileName) throws Exception  {
        this.fileName = fileName;
        reload();
      }


      public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getListen() {
        return listen;
    }

    public void setListen(String listen) {
        this.listen = listen;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

 
    public Map<String, MailDomain> getMailDomains() {
        return mailDomains;
    }

    /**
     * Replaces the map; later reloads add their entries to the new map.
     */
    public void setMailDomains(Map<String, MailDomain> mailDomains) {
        this.mailDomains = mailDomains;
    }

}
