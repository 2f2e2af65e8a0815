/*
 * Keeps the external-display presentation in step with connected displays. An added display starts
 * the TV presentation, and a removed one closes it only if the presentation is on that display.
 * Both cases then signal a display change to the activity.
 */
package com.meltevex.stagepro;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final MainActivity activity;

    public DisplayChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        MainActivity.startTvPresentation(activity);
        MainActivity.triggerDisplayChange(activity);
    }

    @Override
    public final void onDisplayChanged(int displayId) {}

    @Override
    public final void onDisplayRemoved(int displayId) {
        // The presentation's display is checked for null before its id is compared, and removing
        // any other display leaves the presentation running.
        if (MainActivity.getTvPresentation(activity) != null) {
            if (MainActivity.getTvPresentation(activity).getDisplay() != null
                    && MainActivity.getTvPresentation(activity).getDisplay().getDisplayId() == displayId) {
                MainActivity.closeTvPresentation(activity);
            }
        }
        MainActivity.triggerDisplayChange(activity);
    }
}
