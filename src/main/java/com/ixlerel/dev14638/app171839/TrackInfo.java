package com.ixlerel.dev14638.app171839;

/**
 * A track's tags; any of them is null when the track has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
