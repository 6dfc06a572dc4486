package com.ralnodor.levelmaker1.util;

/**
 * Interface to log data (used to show/print logs).
 */
public interface Logger {
    /**
     * Logs given message (with exception data if provided).
     * @param tag Tag for the logged message.
     * @param message Logged message.
     * @param e Exception to log.
     */
    void log(String tag, String message, Exception e);
}
