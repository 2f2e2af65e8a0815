/*
 * A Runnable that runs one of two MainActivity scripts against a WebView: opcode 0 announces a
 * connected Wi-Fi TV client, and any other value a display change.
 */
package com.meltevex.stagepro;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final WebView webView;
    public final int opcode;

    public WebViewTask(WebView webView, int opcode) {
        this.opcode = opcode;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                MainActivity.runWifiTvClientConnectedJs(this.webView);
                return;
            default:
                MainActivity.runDisplayChangeJs(this.webView);
                return;
        }
    }
}
