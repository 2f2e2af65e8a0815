/*
 * A Runnable that holds four untyped arguments and an opcode, and when run casts them to the types
 * the chosen static call expects. Opcode 0 opens cast settings through the native bridge with two
 * string arrays and a latch. Any other opcode invokes a plugin method on a Capacitor Bridge.
 */
package com.meltevex.stagepro;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

public final class BridgeCallTask implements Runnable {
    public final Object fourth;
    public final Serializable third;
    public final Object second;
    public final Object first;
    public final int opcode;

    public BridgeCallTask(Object first, Object second, Serializable third, Object fourth, int opcode) {
        this.opcode = opcode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                // The fields are only cast here, so the constructor's caller must place the
                // arguments in the order this branch reads them, or run throws ClassCastException.
                MainActivity.StageProNativeBridge.runOpenCastSettings((MainActivity.StageProNativeBridge) this.first, (String[]) this.second, (String[]) this.third, (CountDownLatch) this.fourth);
                return;
            default:
                Bridge.invokePluginMethod((Bridge) this.first, (PluginHandle) this.second, (String) this.third, (PluginCall) this.fourth);
        }
    }
}
