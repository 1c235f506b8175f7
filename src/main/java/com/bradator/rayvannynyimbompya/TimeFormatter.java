/*
 * Formats milliseconds as minutes and zero-padded seconds, truncating; 65000 gives "1:05" and
 * 3600000 gives "60:00".
 */
package com.bradator.rayvannynyimbompya;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
