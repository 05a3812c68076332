package com.example.record.utils;

/**
 * 录音时长的显示文字
 */
public class TimeParser {

    /**
     * Seconds as N", with the minutes in front where there are any: 75000 ms gives 1'15".
     */
    public static String formatDuration(long millis) {
        // Truncated, not rounded: 59999 ms gives 59".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        if (minutes > 0) {
            // Seconds are not padded: 65000 ms gives 1'5".
            return minutes + "'" + (seconds % 60) + "\"";
        }
        return seconds + "\"";
    }
}
