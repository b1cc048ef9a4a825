/*
 * Sends the program's log messages through one java.util.logging logger named for the package
 * root, at INFO, WARNING or SEVERE level; the error variant also records the throwable.
 */
package com.jalvezo.studio.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerUtil {

    private static final Logger LOGGER = Logger.getLogger("com.jalvezo.studio");

    private LoggerUtil() {}

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(String message, Throwable error) {
        LOGGER.log(Level.SEVERE, message, error);
    }
}
