/*
 * Runs the mail relay either from the command line or as a Windows service, and keeps it running
 * until it is told to stop. main and windowsService both call loadAndStart on the single static
 * instance. loadAndStart loads AppConfig, builds and starts the SubEthaSMTP server in startApp,
 * then starts watchers for the config file and log4j.properties. After that it polls the volatile
 * running flag every 100 ms. stopApp clears the flag and stops the server, and it can be reached
 * from the shutdown hook, from a service stop command or from the end of loadAndStart.
 */
package hr.selsano.smtp;

import hr.selsano.smtp.config.AppConfig;
import hr.selsano.smtp.config.ConfigWatcher;
import hr.selsano.smtp.logging.LoggingWatcher;
import hr.selsano.smtp.mail.server.LoginAuthHandlerFactory;
import hr.selsano.smtp.mail.server.PlainAuthHandlerFactory;
import hr.selsano.smtp.mail.server.RelaySmtpMessageFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.auth.MultipleAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

public class App {
    private final Logger log = LoggerFactory.getLogger(App.class);
    private SMTPServer smtpServer = null;
    private final String version = "1.0.4";
    /**
     * One shared instance, so a later service stop call reaches the same server and running flag
     * that the start call created.
     */
    private static App app = new App();
    public static String DEFAULT_CONF_FNAME = "smtp-relay.conf";
    /**
     * Volatile because stopApp writes it from other threads (the shutdown hook or the service stop
     * call) while the polling loop in loadAndStart reads it.
     */
    private volatile boolean running = true;

    public String getVersion() {
        return version;
    }

    private void loadConfig(String fileName) {
    }

    /**
     * No argument means "start", and any first argument other than "start" is treated as stop. The
     * start branch blocks inside loadAndStart until the relay stops, so it returns only after
     * shutdown.
     */
    public static void windowsService(String args[]) {
        String cmd = "start";
        if (args.length > 0) {
            cmd = args[0];
        }
        if ("start".equals(cmd)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S ");
                String strDate = formatter.format(new Date());
                System.out.println(strDate + " Starting I3 smtp relay service");
                app.loadAndStart(DEFAULT_CONF_FNAME);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            app.stopApp();
        }
    }

    private void setRunning(boolean run) {
        this.running = run;
    }

    private boolean getRunning() {
        return this.running;
    }

    /**
     * Reads the AppConfig that loadAndStart has already loaded. It returns false only when the
     * listen host cannot be resolved, and in that case the server has been created but is never
     * started.
     */
    private boolean startApp() {
        
        AppConfig appConfig = AppConfig.getConfiguration();


        MessageHandlerFactory msgFactory = new RelaySmtpMessageFactory();
   
        // Combining both factories lets clients authenticate with either LOGIN or PLAIN.
        MultipleAuthenticationHandlerFactory authFactory = new MultipleAuthenticationHandlerFactory();
        authFactory.addFactory(new LoginAuthHandlerFactory());
        authFactory.addFactory(new PlainAuthHandlerFactory());


        smtpServer = new SMTPServer(msgFactory, authFactory);
        smtpServer.setPort(appConfig.getPort());
        if (appConfig.getListen() != null) {
            try {
                InetAddress addr = InetAddress.getByName(appConfig.getListen());
                smtpServer.setBindAddress(addr);
            }
            catch (UnknownHostException e) {
                return false;
            }
        }
        smtpServer.setSoftwareName("I3SmtpRelay ver. " + version);
        // The flag is set before start so that the polling loop and the shutdown hook see the
        // relay as running.
        setRunning(true);
        smtpServer.start();
        return true;
    }

    private void loadAndStart(String confFileName) throws Exception {
        System.out.println("Selsano(c) smtp relay service " + getVersion());
        log.info("Selsano(c) smtp relay service " + getVersion());

        BufferedReader stdin = null;

        // Console input is read only when the class is loaded from outside a jar. When run from a
        // jar, stdin stays null and the loop ends only through the flag or an interrupt.
        if (!App.class.getResource("App.class").getProtocol().equalsIgnoreCase("jar")) {
            stdin = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("Enter \"quit\" to stop...");
        }

        // Attach shutdown handler to catch terminating signals
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // The check stops the hook from calling stopApp again after a normal stop has
                // already cleared the flag.
                if (getRunning()) {
                    stopApp();
                }
            }
        });

        // This is the same singleton that startApp and ConfigWatcher use, so whatever load fills
        // in is visible to both.
        AppConfig appConfig = AppConfig.getConfiguration();
        appConfig.load(confFileName);


        
        ConfigWatcher configWatcher = new ConfigWatcher(appConfig);
        LoggingWatcher loggingWatcher = new LoggingWatcher(); 

        // If startup fails, the loop is skipped and the method goes straight on to the stop calls
        // below.
        if (startApp()) {
            configWatcher.start(appConfig.getFileName());
            loggingWatcher.start("log4j.properties");
            while (getRunning()) {
                try {
                    Thread.sleep(100);
                    // Checking ready() first keeps readLine from blocking, so a change to running
                    // is noticed within about 100 ms.
                    if (null != stdin && stdin.ready()) {
                        if (stdin.readLine().compareToIgnoreCase("quit") == 0) {
                            break;
                        }
                    }
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
        configWatcher.stop();
        loggingWatcher.stop();
        stopApp();
    }

    private void stopApp() {
        // Cleared first so that the polling loop exits and the shutdown hook skips its own call.
        setRunning(false);
        System.out.println("Shutting down...");
        try {
            smtpServer.stop();
        }
        catch (Exception e) {
            e.printStackTrace();
            log.warn("Error at stopping service: " + e.getLocalizedMessage());
        }
        // Wakes any thread waiting on this App's monitor.
        synchronized (this) {
            notify();
        }
        System.out.println("Smtp relay service has been stopped");
        log.info("Smtp relay service has been stopped");
    }

    public static void main(String[] args) throws Exception {
        // Logging is configured from log4j.properties in the working directory before anything
        // logs. A first argument overrides the default config file name.
        PropertyConfigurator.configure("log4j.properties");
        if (args.length > 0) {
            app.loadAndStart(args[0]);    
        }
        else {
            app.loadAndStart(DEFAULT_CONF_FNAME);
        }
    }

}
