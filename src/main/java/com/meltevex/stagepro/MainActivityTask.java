/*
 * A Runnable that calls one of six static MainActivity operations on the given activity, chosen by
 * opcode. The operations cover the latest TV bitmap, the system bars, volume dispatch, frame
 * decoding, and dismissing or showing the TV presentation.
 */
package com.meltevex.stagepro;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int opcode;

    public MainActivityTask(MainActivity activity, int opcode) {
        this.opcode = opcode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                MainActivity.runLatestTvBitmapUiUpdate(this.activity);
                return;
            case 1:
                MainActivity.runApplySystemBars(this.activity);
                return;
            case 2:
                MainActivity.runVolumeDispatch(this.activity);
                return;
            case 3:
                MainActivity.runTvFrameDecode(this.activity);
                return;
            case 4:
                MainActivity.runDismissTvPresentation(this.activity);
                return;
            // Opcodes above 4, and negative ones, all show the presentation.
            default:
                MainActivity.runShowTvPresentation(this.activity);
                return;
        }
    }
}
