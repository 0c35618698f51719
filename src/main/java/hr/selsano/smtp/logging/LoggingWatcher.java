/*
 * Subclass of FileWatcher whose processFile hook discards the current log4j setup and re-reads
 * log4j.properties from the working directory, the same file main loads at startup.
 */
package hr.selsano.smtp.logging;

import hr.selsano.smtp.utils.FileWatcher;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingWatcher extends FileWatcher {
    
    private static final Logger log = LoggerFactory.getLogger(LoggingWatcher.class);

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public String getWatcherName() {
        return "LoggingWatcher";
    }

    @Override
    protected void processFile()  {
        LogManager.resetConfiguration();
        PropertyConfigurator.configure("log4j.properties");
    }  
}
