/*
 * Adapts a Callback to java.util.TimerTask so a java.util.Timer can schedule it. Each run simply
 * invokes the callback, which must not be null.
 */
package com.selmevik.utils.general;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TimerTask extends java.util.TimerTask {
    
    private final static Logger LOGGER = LogManager.getLogger(TimerTask.class);
    
    private Callback callback;

    public TimerTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.call();
    }

    public interface Callback {
        void call();
    }
}
