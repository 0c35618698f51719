/*
 * Watches one file's parent directory on its own thread and calls processFile when a create or
 * modify event names that file. start resolves the path to absolute, splits it into folder and
 * file name, and launches run on a new thread; stop and interrupt clear the running flag and
 * interrupt that thread to end the loop. The running and stopped flags are atomic because they are
 * set on the watcher thread and read by callers. Subclasses supply the logger, a display name and
 * the reload action.
 */
package hr.selsano.smtp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public abstract class FileWatcher implements Runnable {
	private Thread thread = null;

    /**
     * Both are set by start before the thread begins; run only reads them.
     */
    private String folder = "";
    private String file = "app.conf";

    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean stopped = new AtomicBoolean(true);

    abstract protected Logger getLogger();
    abstract public String getWatcherName(); 
    abstract protected void processFile();

    public void start(String fileName) {
        getLogger().debug("Starting ConfigWatcher for: " + fileName);
        
        File theFile = new File(fileName);
        // Making the path absolute keeps getParent from returning null for a bare name such as
        // "app.conf".
        theFile = new File(theFile.getAbsolutePath());
        folder = theFile.getParent();
    	file = theFile.getName();

        thread = new Thread(this);
    	thread.start();
    }

    public void stop() {
        interrupt();
    }


    public void interrupt() {
        getLogger().debug("Interrupting ConfigWatcher");
        // Clearing the flag ends the loop, and the interrupt wakes a pending sleep or take, whose
        // InterruptedException breaks out at once.
        running.set(false);
        if (thread != null)
            thread.interrupt();
    }

    boolean isRunning() {
    	return running.get();
    }

    boolean isStopped() {
        return stopped.get();
    }

    /**
     * A failed close is ignored, since the watcher stops in both cases.
     */
    private void closeWatchService(WatchService watchService) {
        try {
            if (watchService != null)
                watchService.close();
        } catch (IOException e) {
            // the watcher ends either way
        }
    }

    public void run() {
        WatchService watchService = null;
        Path path = null;

        try {
            watchService = FileSystems.getDefault().newWatchService();

            path = Paths.get(folder);

            // Only creation and modification are reported; deleting the file triggers nothing.
            path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);

        } catch (IOException e) {
            // NO WATCHING
        	getLogger().error(getWatcherName() + "  for: " + file + " has'nt been started", e);
        	e.printStackTrace();
        	closeWatchService(watchService);
        	// running is never set here, so isRunning stays false and isStopped true after a
        	// failed start.
        	stopped.set(true);
        	return;
        }

        running.set(true);
        stopped.set(false);

        getLogger().debug(getWatcherName() + "  for: " + file + " has been started");
        while (running.get()) {
            WatchKey wk = null;
            try {
                // delay for while to get entire content
                Thread.sleep(500);

                // take next queue key
                wk = watchService.take();

                // The event context is a name relative to the watched folder, compared
                // case-insensitively with the file name, so changes to other files in the folder
                // are ignored.
                for (WatchEvent<?> event : wk.pollEvents()) {
                    if (event.context().toString().compareToIgnoreCase(file) == 0) {
                    	if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY || event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
    	                    getLogger().info("Config file " + event.context() + " has been modified");
    	                    processFile();  // reload;
                    	}
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before leaving the loop so the thread still
                // reports being interrupted.
                Thread.currentThread().interrupt();

                break;
            }
            catch (Exception e) {
            	getLogger().warn(getWatcherName() + "  for: " + file + " exception", e);
            } finally {
                // Without reset the key stays signalled and no further events for the folder are
                // queued.
                if (wk != null) {
                    wk.reset();
                }
            }
        }

        // Reached only after the loop ends, by stop or by interruption.
        closeWatchService(watchService);
        running.set(false);
        stopped.set(true);
        getLogger().debug(getWatcherName() + "  on folder: " + folder + " has been stopped");        
    }
}
