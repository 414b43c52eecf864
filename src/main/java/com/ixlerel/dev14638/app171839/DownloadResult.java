package com.ixlerel.dev14638.app171839;

/**
 * A radio station's status as its status page reports it.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult("");

    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String description;

    DownloadResult(String description) {
        this.description = description;
    }

    /** The stream title. */
    public String getDescription() {
        return description;
    }

    /** The one result that stands for "no status"; compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }
}
