/*
 * Walks an exception's cause chain. One helper tests whether any link is an InterruptedException.
 * The other joins each link's message into one display string, cut to 1000 characters plus "...".
 */
package com.selmevik.utils.general;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ExceptionUtils {
	
	private static final Logger LOGGER = LogManager.getLogger(ExceptionUtils.class);
	
	/**
	 * Checks e itself first, then recurses into each cause in turn until the chain ends.
	 */
	public static boolean isCausedByInterrupt(Throwable e) {
		if (e instanceof InterruptedException) {
			return true;
		}
		Throwable cause = e.getCause();
		if (cause != null) {
			return isCausedByInterrupt(cause);
		}
		return false;
	}
	
	public static String getExceptionPrintableMessage(Throwable t) {
		String message = "";
		try {
			do {
				if (message.length() > 0) {
					message += ", ";
				}
				// A NullPointerException is reported as the class and method of its top stack
				// frame instead of its message; with no frames, the bare name is used.
				if (t == null || t instanceof NullPointerException) {
					StackTraceElement[] stackTrace = null;
					if (t != null) {
						stackTrace = t.getStackTrace();
					}
					if (stackTrace != null && stackTrace.length > 0) {
						message += "NullPointerException in " + stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "()";
					} else {
						message += "NullPointerException";
					}
				} else {
					String exceptionPrintableMessage = t.getLocalizedMessage();
					if (exceptionPrintableMessage != null) {
						message += exceptionPrintableMessage;
					} else {
						message += "null";
					}
				}
			} while ((t = t.getCause()) != null);
		} catch (Throwable ex) {
			LOGGER.error("Cannot get exception message", ex);
		}
		// For example, a 1200-character message returns its first 1000 characters followed by
		// "...", 1003 in all.
		if (message.length() > 1000) {
			return message.substring(0, 1000) + "...";
		}
		return message;
	}
	
}
