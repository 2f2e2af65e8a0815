/*
 * A Runnable that carries one string to a StageProNativeBridge call chosen by opcode. Opcode 0
 * sets the TV idle text and 1 the orientation lock; any other value starts listing saved m3u8
 * files with the text as its argument.
 */
package com.meltevex.stagepro;

public final class NativeBridgeStringTask implements Runnable {
    public final MainActivity.StageProNativeBridge bridge;
    public final String text;
    public final int opcode;

    /**
     * Unlike NativeBridgeTask, the opcode comes first here.
     */
    public NativeBridgeStringTask(int opcode, MainActivity.StageProNativeBridge bridge, String text) {
        this.opcode = opcode;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                MainActivity.StageProNativeBridge.runSetTvIdleText(this.bridge, this.text);
                break;
            case 1:
                MainActivity.StageProNativeBridge.runSetOrientationLock(this.bridge, this.text);
                break;
            default:
                MainActivity.StageProNativeBridge.runStartListSavedM3u8Files(this.bridge, this.text);
        }
    }
}
