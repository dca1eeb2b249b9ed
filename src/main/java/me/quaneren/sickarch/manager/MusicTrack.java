/*
 * Holds a track's name, file path and length in milliseconds, and formats that length as minutes
 * and seconds.
 */
package me.quaneren.sickarch.manager;

public class MusicTrack {
    private final String name;
    private final String filePath;
    private final long durationMs;

    public MusicTrack(String name, String filePath, long durationMs) {
        this.name = name;
        this.filePath = filePath;
        this.durationMs = durationMs;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Truncates to whole seconds first, so 125500 ms gives 125 s and prints "2:05"; minutes never
     * roll over into hours.
     */
    public String getFormattedDuration() {
        long seconds = (durationMs / 1000) % 60;
        long minutes = (durationMs / 1000) / 60;
        return String.format("%d:%02d", minutes, seconds);
    }
}
