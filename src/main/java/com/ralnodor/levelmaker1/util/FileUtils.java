package com.ralnodor.levelmaker1.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Provides shared preferences access and a method to read text content.
 */
public class FileUtils {

    private static SharedPreferences sharedPreferences;

    /**
     * The preferences from the first call's context are cached; later calls ignore their context
     * argument.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    /**
     * Reads file content into a string.
     * @param reader Input reader to read from.
     * @param logger Instance of logger to log read errors. May be null, then errors are not logged.
     * @param closeReader Determines if {@code reader} should be closed.
     * @return File content string (what was read before an error, if one occurred).
     */
    public static String readTextFileContent(InputStreamReader reader, Logger logger, boolean closeReader) {
        if (reader == null) {
            throw new IllegalArgumentException("reader cannot be null!");
        }

        StringBuilder result = new StringBuilder();
        char[] buffer = new char[512];
        int read;
        try {
            // Ends when read returns -1 at end of stream; each chunk holds at most 512 characters.
            while ((read = reader.read(buffer)) > 0) {
                result.append(String.copyValueOf(buffer, 0, read));
            }
        } catch (IOException e) {
            if (logger != null) logger.log(FileUtils.class.getName(), "Error reading from " + reader, e);
        } finally {
            // Runs after both success and a read error; a failure while closing is dropped and
            // leaves the returned text unchanged.
            if (closeReader) {
                try {
                    reader.close();
                } catch (IOException ignored) {}
            }
        }

        return result.toString();
    }
}
