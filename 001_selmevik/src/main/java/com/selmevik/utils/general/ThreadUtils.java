/*
 * Finds the threads tied to Selmevik code and logs the live ones with their stacks. A thread
 * qualifies if its name starts with "Selmevik" or if any stack frame's text contains "selmevik" in
 * any letter case. Results go into a set, so a thread that matches both tests, or matches in
 * several frames, is counted once.
 */
package com.selmevik.utils.general;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ThreadUtils {
    
    private final static Logger LOGGER = LogManager.getLogger(ThreadUtils.class);    
    
    public static Set<Thread> getSelmevikThreads() {
        Set<Thread> selmevikThreads = new HashSet<Thread>();
        
        // getAllStackTraces takes a snapshot of the threads; each thread's stack is fetched again
        // below, so the frames checked may differ from the snapshot.
        Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
        for (Thread thread : allThreads) {
            if (thread.getName().startsWith("Selmevik")) {
                selmevikThreads.add(thread);
            }
            for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
                if (stackTraceElement.toString().toLowerCase().contains("selmevik")) {
                    selmevikThreads.add(thread);
                }
            }
        }
        
        LOGGER.info("Detected " + selmevikThreads.size() + " Selmevik thread(s)");
        if (selmevikThreads.size() > 0) {
            LOGGER.info("Live Selmevik threads:");
            for (Thread selmevikThread : selmevikThreads) {
                // A thread that has ended since the scan is left out of this log but is still in
                // the returned set.
                if (selmevikThread.isAlive()) {
                    LOGGER.info("\t\"" + selmevikThread.getName() + "\"\tID=" + selmevikThread.getId());
                    // For the thread named "main", only the name and ID are logged, and an
                    // ellipsis stands in for its stack.
                    if (selmevikThread.getName().equals("main")) {
                        LOGGER.info("\t\t...");
                    } else {
                        for (StackTraceElement stackTraceElement : selmevikThread.getStackTrace()) {
                            LOGGER.info("\t\t" + stackTraceElement.toString());
                        }
                    }
                }
            }
        }
        return selmevikThreads;
    }
}
