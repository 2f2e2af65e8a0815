/*
 * A Runnable that pairs a WebView with a string and passes both to one of four MainActivity calls
 * chosen by opcode: linked-folder, pedal-key, general or media-command JavaScript.
 */
package com.meltevex.stagepro;

import android.webkit.WebView;

public final class WebViewStringTask implements Runnable {
    public final WebView webView;
    public final String text;
    public final int opcode;

    /**
     * The two-argument form fixes opcode 0, the linked-folder call.
     */
    public WebViewStringTask(WebView webView, String text) {
        this.opcode = 0;
        this.text = text;
        this.webView = webView;
    }

    public WebViewStringTask(WebView webView, String text, int opcode) {
        this.opcode = opcode;
        this.webView = webView;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                MainActivity.runLinkedFolderJs(this.webView, this.text);
                return;
            case 1:
                MainActivity.runPedalKeyJs(this.webView, this.text);
                return;
            case 2:
                MainActivity.runWebViewJs(this.webView, this.text);
                return;
            // Opcodes above 2, or below 0, reach the media-command call.
            default:
                MainActivity.runMediaCommandJs(this.webView, this.text);
                return;
        }
    }
}
