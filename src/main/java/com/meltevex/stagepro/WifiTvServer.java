/*
 * Serves a viewer page, the current artwork image and the PlayerState as JSON over HTTP on all
 * interfaces, so other devices on the network can reach them. The constructor binds port 8899 or,
 * failing that, any free port. run hands each accepted socket to a ServerTask with opcode 9 on a
 * worker pool, and runServeRequest builds each reply from the shared state. stopServer clears
 * running, closes the socket so accept stops blocking, and stops the workers.
 */
package com.meltevex.stagepro;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.ServerTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WifiTvServer extends Thread {
    public final Context context;
    /**
     * Only read here; each request takes the values as they are at that moment.
     */
    public final PlayerState state;
    public final ServerSocket serverSocket;
    public final int port;
    public final ExecutorService workers;
    public volatile boolean running = true;
    /** Set by the first TV page served, which tells the app's page that a TV is watching. */
    public final AtomicBoolean clientAnnounced = new AtomicBoolean();
    /** What the TV shows changes all the time, so its browser keeps no copy. */
    private static final String NO_STORE = "Cache-Control: no-store\r\n";

    public WifiTvServer(Context context, PlayerState state) throws IOException  {
        this.context = context.getApplicationContext();
        this.state = state;
        ServerSocket socket;
        // Prefer the fixed port; fall back to any free port.
        try {
            // port holds whichever port was bound, so callers read it instead of assuming 8899.
            socket = new ServerSocket(8899, 32);
        } catch (Exception e) {
            socket = new ServerSocket(0, 32);
        }
        this.serverSocket = socket;
        this.port = this.serverSocket.getLocalPort();
        this.workers = MainActivity.createSmallHttpPool("JKarWifiTvWorker", 12);
        this.setDaemon(true);
        this.setName("JKarWifiTvServer");
    }

    /**
     * True only while running is set and the socket is open; stopServer makes it false at once.
     */
    public final boolean isAccepting() {
        return this.running && this.serverSocket != null && !this.serverSocket.isClosed();
    }

    public final void stopServer() {
        this.running = false;

        // Closing makes a blocked accept throw, and run then ends because running is already
        // false. An error from close is ignored.
        try {
            if (this.serverSocket != null && !this.serverSocket.isClosed()) {
                this.serverSocket.close();
            }
        } catch (Exception e) {}

        // shutdownNow tries to interrupt workers in progress, and later execute calls are
        // rejected.
        this.workers.shutdownNow();
    }

    @Override
    public final void run() {
        while(this.running) {
            final ServerSocket server = this.serverSocket;
            if (server == null || server.isClosed()) {
                return;
            }

            try {
                final Socket client = this.serverSocket.accept();
                try {
                    this.workers.execute(new ServerTask(this, 9, client));
                } catch (final RejectedExecutionException e) {
                    MainActivity.sendServiceUnavailable(client);
                }
            } catch (final Exception e) {
                // An error while running is skipped. Once stopServer has cleared running, the
                // thread ends.
                if (this.running) {
                    continue;
                }
                return;
            }
        }
    }

    /**
     * GET / is the TV page, /frame.jpg the newest frame, /state the PlayerState as JSON; any other
     * path 404.
     */
    public static void runServeRequest(WifiTvServer server, String path, OutputStream out) throws IOException, JSONException {
        PlayerState state = server.state;
        switch (path) {
            case "/":
                // compareAndSet lets only the first GET / across all threads post the notice, even
                // when requests race.
                if (server.clientAnnounced.compareAndSet(false, true)) {
                    MainActivity activity = MainActivity.current;
                    // The notice is posted to the UI handler because it touches the WebView. If no
                    // activity is current it is skipped, and the flag stays set anyway.
                    if (activity != null) activity.ui.post(new WebViewTask(activity.webView, 0));
                }
                // Title and artist are escaped before they go into the page. A null title gives an
                // empty string, and the bullet separator appears only when there is an artist.
                String nowPlaying = html(state.title) + (state.artist != null ? " \u2022 " + html(state.artist) : "");
                // The meta refresh reloads the page, and with it /frame.jpg, every second, so the
                // TV polls for new frames.
                MainActivity.writeHttpResponse(out, "200 OK", "text/html; charset=utf-8", NO_STORE, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta http-equiv=\"refresh\" content=\"1\"><title>StagePro TV</title><style>body{margin:0;"
                        + "background:#000;color:#fff;font:bold 5vh sans-serif;text-align:center}img{max-width:100%;"
                        + "max-height:85vh}</style></head><body><img src=\"/frame.jpg\" alt=\"\"><p>" + nowPlaying
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            case "/frame.jpg":
                // The body is state.artwork as stored. A null value breaks out of the switch to
                // the 404 below.
                byte[] frame = state.artwork;
                if (frame == null) break;
                MainActivity.writeHttpResponse(out, "200 OK", "image/jpeg", NO_STORE, frame);
                return;
            case "/state":
                // JSONObject.put removes a key whose value is null, so missing strings are absent
                // from the output. A NaN or infinite rate or volume makes put throw JSONException.
                JSONObject json = new JSONObject()
                        .put("uri", state.uri)
                        .put("title", state.title)
                        .put("artist", state.artist)
                        .put("album", state.album)
                        .put("trackIndex", state.trackIndex)
                        .put("trackCount", state.trackCount)
                        .put("playing", state.playing)
                        .put("shuffle", state.shuffle)
                        .put("repeat", state.repeat)
                        .put("rate", state.rate)
                        .put("position", state.position)
                        .put("volume", state.volume);
                MainActivity.writeHttpResponse(out, "200 OK", "application/json", NO_STORE, json.toString().getBytes(StandardCharsets.UTF_8));
                return;
        }
        // Reached by unknown paths and by /frame.jpg when there is no artwork.
        MainActivity.writeHttpResponse(out, "404 Not Found", "text/plain", "", new byte[0]);
    }

    /**
     * Escapes &, <, > and double quotes. & is replaced first so the entities added afterwards are
     * not escaped twice: "A & <B>" becomes "A &amp; &lt;B&gt;".
     */
    private static String html(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
