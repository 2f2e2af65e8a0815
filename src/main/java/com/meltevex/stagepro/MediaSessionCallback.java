/*
 * Turns media-session transport callbacks into short text commands for
 * MainActivity.dispatchMediaCommand: play, pause, next, prev, and seek: followed by the position
 * in milliseconds.
 */
package com.meltevex.stagepro;

import android.media.session.MediaSession;

public final class MediaSessionCallback extends MediaSession.Callback {
    @Override
    public final void onPause() {
        MainActivity.dispatchMediaCommand("pause");
    }

    @Override
    public final void onPlay() {
        MainActivity.dispatchMediaCommand("play");
    }

    @Override
    public final void onSeekTo(long position) {
        MainActivity.dispatchMediaCommand("seek:" + position);
    }

    @Override
    public final void onSkipToNext() {
        MainActivity.dispatchMediaCommand("next");
    }

    @Override
    public final void onSkipToPrevious() {
        MainActivity.dispatchMediaCommand("prev");
    }

    /**
     * Stop sends pause as well, so there is no separate stop command.
     */
    @Override
    public final void onStop() {
        MainActivity.dispatchMediaCommand("pause");
    }
}
