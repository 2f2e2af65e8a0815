/*
 * Holds the current playback details shared between threads. Every field is volatile, so readers
 * see the latest write, but a reader that takes several fields can mix values from two updates.
 */
package com.meltevex.stagepro;

public final class PlayerState {
    public volatile byte[] thumbnail;
    public volatile String uri;
    public volatile String title;
    public volatile byte[] artwork;
    public volatile int trackIndex;
    public volatile String artist;
    public volatile boolean playing;
    public volatile String album;
    public volatile int trackCount;
    public volatile boolean shuffle;
    public volatile boolean repeat;
    public volatile double rate;
    public volatile long position;
    public volatile double volume;
}
