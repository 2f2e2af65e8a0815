/*
 * A Runnable that runs one of two StageProNativeBridge actions: opcode 0 opens the local folder
 * picker, and any other value opens the audio output switcher.
 */
package com.meltevex.stagepro;

public final class NativeBridgeTask implements Runnable {
    public final MainActivity.StageProNativeBridge bridge;
    public final int opcode;

    public NativeBridgeTask(MainActivity.StageProNativeBridge bridge, int opcode) {
        this.opcode = opcode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                MainActivity.StageProNativeBridge.runOpenLocalFolderPicker(this.bridge);
                break;
            default:
                MainActivity.StageProNativeBridge.runOpenAudioOutputSwitcher(this.bridge);
        }
    }
}
