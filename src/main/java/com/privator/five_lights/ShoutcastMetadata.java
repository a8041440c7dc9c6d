/*
 * Holds one parsed server status line as plain fields, with a single shared empty instance that
 * stands for no data.
 */
package com.privator.five_lights;

/**
 * A Shoutcast server's status, as its 7.html page gives it.
 */
final class ShoutcastMetadata {
    /**
     * The screens compare against this by reference, so a separately built all-zero instance with
     * an empty title does not count as empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The raw stream status: 0 when the stream is offline. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The fields in the order of the 7.html status line; a null title becomes "".
     */
    ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Normalising here means getSongTitle never returns null, so callers need no null check.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * @return the one shared "no metadata" instance, which the screens compare by reference.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the current song's title, "" when the server gives none; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
