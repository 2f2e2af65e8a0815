package com.meltevex.stagepro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start (README), not a test: MainActivity under Robolectric as the Android host. Prints
 * the page, the bridge's name and both servers' addresses, then keeps the app running for
 * -Dseconds (60 unless given), printing what reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowWebView page = shadowOf(activity.webView);
        MainActivity.StageProNativeBridge bridge =
                (MainActivity.StageProNativeBridge) page.getJavascriptInterface(MainActivity.BRIDGE_NAME);
        System.out.println("Page loaded: " + page.getLastLoadedUrl());
        System.out.println("Bridge: window." + MainActivity.BRIDGE_NAME);
        System.out.println("Stream server (loopback): http://127.0.0.1:" + activity.streamServer.port + "/"
                + activity.streamServer.token + "/<document id>");
        // What the page's Wi-Fi TV button calls.
        System.out.println("Wi-Fi TV server: " + bridge.startWifiTv() + " (on this machine: http://127.0.0.1:"
                + activity.wifiTvServer.port + "/)");

        long end = System.currentTimeMillis() + Integer.getInteger("seconds", 60) * 1000L;
        String told = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = page.getLastEvaluatedJavascript();
            if (script != null && !script.equals(told)) System.out.println("To the page: " + (told = script));
            Thread.sleep(100);
        }
        controller.destroy();
        System.out.println("Stopped.");
    }
}
