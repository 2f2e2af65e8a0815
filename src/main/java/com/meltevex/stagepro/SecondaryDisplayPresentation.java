/*
 * Builds the view shown on an external display: a black FrameLayout with a full-size image view
 * and a centred white bold text view layered on top of it. onCreate creates both views and stores
 * them on the owning MainActivity through its setters, so code holding the activity can reach them
 * after the presentation is created.
 */
package com.meltevex.stagepro;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class SecondaryDisplayPresentation extends Presentation {
    public final MainActivity activity;

    public SecondaryDisplayPresentation(MainActivity activity, Context context, Display display) {
        // The activity is kept alongside the context because the views are stored on it.
        super(context, display);
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this.getContext());
        layout.setBackgroundColor(Color.BLACK);
        // Each onCreate replaces the activity's image view with a new one.
        MainActivity.setTvImage(activity, new ImageView(this.getContext()));
        // FIT_CENTER scales the frame to fit while keeping its aspect ratio, leaving black bars
        // from the background.
        MainActivity.getTvImage(activity).setScaleType(ImageView.ScaleType.FIT_CENTER);
        MainActivity.getTvImage(activity).setAdjustViewBounds(false);
        layout.addView(MainActivity.getTvImage(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The text view is added after the image, so it draws over it.
        MainActivity.setTvText(activity, new TextView(this.getContext()));
        MainActivity.getTvText(activity).setTextColor(Color.WHITE);
        MainActivity.getTvText(activity).setTypeface(Typeface.DEFAULT_BOLD);
        MainActivity.getTvText(activity).setGravity(Gravity.CENTER);
        // The size is 34 sp, so it follows the display's font scaling. The padding of 48 is in
        // pixels.
        MainActivity.getTvText(activity).setTextSize(TypedValue.COMPLEX_UNIT_SP, 34.0F);
        MainActivity.getTvText(activity).setPadding(48, 48, 48, 48);
        MainActivity.getTvText(activity).setText("SINGALONG Player");
        layout.addView(MainActivity.getTvText(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.setContentView(layout);
        // getWindow can return null, so it is checked before the flag is added.
        if (this.getWindow() != null) {
            // The external display stays on during playback.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }
}
