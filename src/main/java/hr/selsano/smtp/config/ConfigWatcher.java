/*
 * Subclass of FileWatcher whose processFile hook reloads the shared AppConfig. Reload errors are
 * logged and not propagated, so settings applied before the failure stay in effect.
 */
package hr.selsano.smtp.config;

import hr.selsano.smtp.utils.FileWatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigWatcher extends FileWatcher {
    AppConfig appConfig = null;
    private static final Logger log = LoggerFactory.getLogger(ConfigWatcher.class);


    public ConfigWatcher(AppConfig appConfig) {
        super();
        this.appConfig = appConfig;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }


    @Override
    public String getWatcherName() {
        return "ConfigWatcher";
    }

     @Override
    protected void processFile()  {
        try {
            appConfig.reload();
        }
        catch(Exception e) {
            getLogger().error(getWatcherName()+" reload error",e);
        }
    }

}
