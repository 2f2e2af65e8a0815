package com.meltevex.stagepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hosts the bundled page in a full-screen WebView and gives it the native side through
 * StageProNativeBridge: media controls, the TV picture on a second display, the Wi-Fi TV server and
 * the linked folder streamed by LocalStreamServer.
 */
public class MainActivity extends Activity {
    /** The name under which the page reaches StageProNativeBridge: window.StageProNative. */
    public static final String BRIDGE_NAME = "StageProNative";
    public static final String PAGE_URL = "file:///android_asset/index.html";

    static final int REQUEST_LINK_FOLDER = 4201;
    static final String PREFS = "stagepro";
    static final String PREF_LINKED_FOLDER = "linked_folder";
    private static final String TAG = "JKarMain";

    /**
     * The running activity, so media commands from the service and receivers reach its WebView;
     * null when none is alive.
     */
    static volatile MainActivity current;

    final Handler ui = new Handler(Looper.getMainLooper());
    final PlayerState playerState = new PlayerState();
    /** Base64 frame waiting for the decoder; a newer frame replaces it, so stale ones are dropped. */
    final AtomicReference<String> pendingTvFrame = new AtomicReference<>();
    final AtomicReference<Bitmap> latestTvBitmap = new AtomicReference<>();
    final ExecutorService tvDecoder = Executors.newSingleThreadExecutor(new StageProThreadFactory());

    WebView webView;
    StageProNativeBridge bridge;
    DisplayChangeListener displayListener;
    LocalStreamServer streamServer;
    WifiTvServer wifiTvServer;
    SecondaryDisplayPresentation tvPresentation;
    ImageView tvImage;
    TextView tvText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new StageProNativeBridge(this);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);

        displayListener = new DisplayChangeListener(this);
        getSystemService(DisplayManager.class).registerDisplayListener(displayListener, ui);
        try {
            streamServer = new LocalStreamServer(this);
            streamServer.start();
        } catch (IOException e) {
            Log.w(TAG, "LocalStreamServer failed: " + e.getMessage());
        }
        ui.post(new MainActivityTask(this, 1));
        // Shows the TV picture at once when a second display is already connected.
        startTvPresentation(this);
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        ui.removeCallbacksAndMessages(null);
        getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        runDismissTvPresentation(this);
        if (streamServer != null) {
            streamServer.running = false;
            try {
                streamServer.serverSocket.close();
            } catch (IOException ignore) {}
            streamServer.workers.shutdownNow();
        }
        bridge.stopWifiTv();
        tvDecoder.shutdownNow();
        webView.removeJavascriptInterface(BRIDGE_NAME);
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Page-turn pedals (page up, page down, arrows) go to the page and the volume keys set the
     * music volume; both are consumed, so the WebView neither scrolls nor sees them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        String pedal = pedalKeyName(keyCode);
        if (pedal != null) {
            if (down) ui.post(new WebViewStringTask(webView, pedal, 1));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (down) {
                getSystemService(AudioManager.class).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                ui.post(new MainActivityTask(this, 2));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** A pedal key's name as the page knows it (KeyboardEvent.key), or null for other keys. */
    static String pedalKeyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            default: return null;
        }
    }

    /**
     * The folder chosen in the picker: its read permission is kept across starts, and the page is
     * told which folder is linked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LINK_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri folder = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.w(TAG, "No persistable permission for " + folder + ": " + e.getMessage());
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PREF_LINKED_FOLDER, folder.toString()).apply();
        ui.post(new WebViewStringTask(webView, folder.toString()));
    }

    /** The linked folder's tree URI, or null when none is linked. */
    static Uri getLinkedFolder(Context context) {
        String folder = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_LINKED_FOLDER, null);
        return folder == null ? null : Uri.parse(folder);
    }

    // ---- Posted work (MainActivityTask) ----

    public static void runLatestTvBitmapUiUpdate(MainActivity activity) {
        Bitmap bitmap = activity.latestTvBitmap.getAndSet(null);
        if (bitmap != null && activity.tvImage != null) {
            activity.tvImage.setImageBitmap(bitmap);
        }
    }

    @SuppressWarnings("deprecation")
    public static void runApplySystemBars(MainActivity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void runVolumeDispatch(MainActivity activity) {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        callPage(activity.webView, "onVolumeChanged", audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + "," + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Runs on tvDecoder. Takes the newest frame, keeps its bytes for the Wi-Fi TV and hands the
     * bitmap to the UI; a task whose frame a later task already took does nothing.
     */
    public static void runTvFrameDecode(MainActivity activity) {
        String frame = activity.pendingTvFrame.getAndSet(null);
        if (frame == null) return;
        // A data URL's "data:image/jpeg;base64," prefix is skipped.
        byte[] jpeg = Base64.decode(frame.substring(frame.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) return;
        activity.playerState.artwork = jpeg;
        activity.latestTvBitmap.set(bitmap);
        activity.ui.post(new MainActivityTask(activity, 0));
    }

    public static void runDismissTvPresentation(MainActivity activity) {
        if (activity.tvPresentation != null) {
            activity.tvPresentation.dismiss();
            activity.tvPresentation = null;
        }
    }

    /** Shows the TV picture on the first display other than the default one, if there is one. */
    public static void runShowTvPresentation(MainActivity activity) {
        if (activity.tvPresentation != null) return;
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            SecondaryDisplayPresentation presentation = new SecondaryDisplayPresentation(activity, activity, display);
            try {
                presentation.show();
                activity.tvPresentation = presentation;
            } catch (WindowManager.InvalidDisplayException e) {
                Log.w(TAG, "TV display gone: " + e.getMessage());
            }
            return;
        }
    }

    // ---- The TV presentation ----

    public static void startTvPresentation(MainActivity activity) {
        activity.ui.post(new MainActivityTask(activity, 5));
    }

    public static void closeTvPresentation(MainActivity activity) {
        activity.ui.post(new MainActivityTask(activity, 4));
    }

    public static SecondaryDisplayPresentation getTvPresentation(MainActivity activity) {
        return activity.tvPresentation;
    }

    public static void triggerDisplayChange(MainActivity activity) {
        activity.ui.post(new WebViewTask(activity.webView, 1));
    }

    public static ImageView getTvImage(MainActivity activity) {
        return activity.tvImage;
    }

    public static void setTvImage(MainActivity activity, ImageView image) {
        activity.tvImage = image;
    }

    public static TextView getTvText(MainActivity activity) {
        return activity.tvText;
    }

    public static void setTvText(MainActivity activity, TextView text) {
        activity.tvText = text;
    }

    // ---- What the page is told (WebViewTask, WebViewStringTask) ----

    /** Calls window.function(args) in the page, when the page defines it. */
    static void callPage(WebView webView, String function, String args) {
        runWebViewJs(webView, "window." + function + " && window." + function + "(" + args + ")");
    }

    public static void runWebViewJs(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    public static void runLinkedFolderJs(WebView webView, String folder) {
        callPage(webView, "onLinkedFolder", JSONObject.quote(folder));
    }

    public static void runPedalKeyJs(WebView webView, String key) {
        callPage(webView, "onPedalKey", JSONObject.quote(key));
    }

    public static void runMediaCommandJs(WebView webView, String command) {
        callPage(webView, "onMediaCommand", JSONObject.quote(command));
    }

    public static void runWifiTvClientConnectedJs(WebView webView) {
        callPage(webView, "onWifiTvClientConnected", "");
    }

    public static void runDisplayChangeJs(WebView webView) {
        boolean tvPresent = webView.getContext().getSystemService(DisplayManager.class).getDisplays().length > 1;
        callPage(webView, "onTvDisplayChanged", String.valueOf(tvPresent));
    }

    /**
     * Hands a media command ("play", "pause", "next", "prev", "seek:ms") to the page of the running
     * activity; dropped when none runs.
     */
    public static void dispatchMediaCommand(String command) {
        MainActivity activity = current;
        if (activity != null) {
            activity.ui.post(new WebViewStringTask(activity.webView, command, 3));
        }
    }

    // ---- Threads and HTTP shared by the servers ----

    public static Thread newTvBitmapThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "JKarTvBitmap");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * threads daemon workers and no waiting line: a task beyond them is refused with
     * RejectedExecutionException.
     */
    public static ExecutorService createSmallHttpPool(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** extraHeaders is empty or whole header lines, each ending in CRLF. */
    public static void writeHttpHead(OutputStream out, String status, String contentType, long length, String extraHeaders) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + length
                + "\r\n" + extraHeaders + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void writeHttpResponse(OutputStream out, String status, String contentType, String extraHeaders, byte[] body) throws IOException {
        writeHttpHead(out, status, contentType, body.length, extraHeaders);
        out.write(body);
    }

    public static void sendServiceUnavailable(Socket socket) {
        try {
            writeHttpResponse(socket.getOutputStream(), "503 Service Unavailable", "text/plain", "",
                    "Busy, try again".getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {}
        }
    }

    /** The first IPv4 address of a network interface that is up, for the TV's browser. */
    static String networkIpv4() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (SocketException ignore) {}
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * What the page calls, as window.StageProNative. Calls arrive on the WebView's bridge thread;
     * UI work is posted to the main thread.
     */
    public static final class StageProNativeBridge {
        public final MainActivity activity;

        public StageProNativeBridge(MainActivity activity) {
            this.activity = activity;
        }

        /** Now playing: the service shows it in its notification and media session. */
        @JavascriptInterface
        public void updateNowPlaying(String title, String subtitle, boolean playing, long positionMs, long durationMs) {
            activity.startForegroundService(new Intent(activity, StageProPlaybackService.class)
                    .setAction(StageProPlaybackService.ACTION_UPDATE)
                    .putExtra("title", title)
                    .putExtra("subtitle", subtitle)
                    .putExtra("playing", playing)
                    .putExtra("pos", positionMs)
                    .putExtra("dur", durationMs));
        }

        /** A frame for the TV (base64 JPEG, a data URL too); decoded off the UI thread. */
        @JavascriptInterface
        public void pushTvFrame(String base64Jpeg) {
            activity.pendingTvFrame.set(base64Jpeg);
            activity.tvDecoder.execute(new MainActivityTask(activity, 3));
        }

        @JavascriptInterface
        public void setTvIdleText(String text) {
            activity.ui.post(new NativeBridgeStringTask(0, this, text));
        }

        /** "portrait" or "landscape" locks the screen that way; anything else unlocks it. */
        @JavascriptInterface
        public void setOrientationLock(String orientation) {
            activity.ui.post(new NativeBridgeStringTask(1, this, orientation));
        }

        /** Answers through window.onSavedM3u8Files: null with no folder linked, else [{name, url}]. */
        @JavascriptInterface
        public void listSavedM3u8Files() {
            Uri folder = getLinkedFolder(activity);
            new Thread(new NativeBridgeStringTask(2, this, folder == null ? null : folder.toString()), "JKarM3u8List").start();
        }

        @JavascriptInterface
        public void openLocalFolderPicker() {
            activity.ui.post(new NativeBridgeTask(this, 0));
        }

        @JavascriptInterface
        public void openAudioOutputSwitcher() {
            activity.ui.post(new NativeBridgeTask(this, 1));
        }

        /** "opened", or "error: " and why. */
        @JavascriptInterface
        public String openCastSettings() {
            String[] outcome = new String[1];
            String[] error = new String[1];
            CountDownLatch latch = new CountDownLatch(1);
            activity.ui.post(new BridgeCallTask(this, outcome, error, latch, 0));
            try {
                if (!latch.await(5, TimeUnit.SECONDS)) error[0] = "timeout";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                error[0] = "interrupted";
            }
            return error[0] != null ? "error: " + error[0] : outcome[0];
        }

        @JavascriptInterface
        public boolean verifySignature(String ksc, String rec, String signature) {
            return Ed25519Verifier.verifySignature(ksc, rec, signature);
        }

        /** Starts the Wi-Fi TV server unless it runs, and gives the address for the TV's browser. */
        @JavascriptInterface
        public synchronized String startWifiTv() {
            try {
                if (activity.wifiTvServer == null || !activity.wifiTvServer.isAccepting()) {
                    activity.wifiTvServer = new WifiTvServer(activity, activity.playerState);
                    activity.wifiTvServer.start();
                }
                return "http://" + networkIpv4() + ":" + activity.wifiTvServer.port + "/";
            } catch (IOException e) {
                return "error: " + e.getMessage();
            }
        }

        @JavascriptInterface
        public synchronized void stopWifiTv() {
            if (activity.wifiTvServer != null) activity.wifiTvServer.stopServer();
        }

        /** What the Wi-Fi TV shows: JSON with PlayerState's field names; absent fields stay. */
        @JavascriptInterface
        public void setPlayerState(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            PlayerState s = activity.playerState;
            s.uri = o.optString("uri", s.uri);
            s.title = o.optString("title", s.title);
            s.artist = o.optString("artist", s.artist);
            s.album = o.optString("album", s.album);
            s.trackIndex = o.optInt("trackIndex", s.trackIndex);
            s.trackCount = o.optInt("trackCount", s.trackCount);
            s.playing = o.optBoolean("playing", s.playing);
            s.shuffle = o.optBoolean("shuffle", s.shuffle);
            s.repeat = o.optBoolean("repeat", s.repeat);
            s.rate = o.optDouble("rate", s.rate);
            s.position = o.optLong("position", s.position);
            s.volume = o.optDouble("volume", s.volume);
        }

        // ---- Posted work (NativeBridgeTask, NativeBridgeStringTask, BridgeCallTask) ----

        public static void runSetTvIdleText(StageProNativeBridge bridge, String text) {
            if (bridge.activity.tvText != null) bridge.activity.tvText.setText(text);
        }

        public static void runSetOrientationLock(StageProNativeBridge bridge, String orientation) {
            int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if ("portrait".equals(orientation)) requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if ("landscape".equals(orientation)) requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            bridge.activity.setRequestedOrientation(requested);
        }

        /** Runs on its own thread: lists the linked folder's .m3u8 files with their stream addresses. */
        public static void runStartListSavedM3u8Files(StageProNativeBridge bridge, String folder) {
            MainActivity activity = bridge.activity;
            JSONArray files = new JSONArray();
            if (folder != null && activity.streamServer != null) {
                Uri tree = Uri.parse(folder);
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
                try (Cursor cursor = activity.getContentResolver().query(children, columns, null, null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        String name = cursor.getString(1);
                        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".m3u8")) continue;
                        files.put(new JSONObject().put("name", name).put("url", "http://127.0.0.1:" + activity.streamServer.port
                                + "/" + activity.streamServer.token + "/" + Uri.encode(cursor.getString(0), "/")));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Listing " + folder + " failed: " + e.getMessage());
                }
            }
            String answer = "window.onSavedM3u8Files && window.onSavedM3u8Files(" + (folder == null ? "null" : files) + ")";
            activity.ui.post(new WebViewStringTask(activity.webView, answer, 2));
        }

        public static void runOpenLocalFolderPicker(StageProNativeBridge bridge) {
            bridge.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                    REQUEST_LINK_FOLDER);
        }

        /** The system's media output dialog, where the user picks speaker, headphones or a cast device. */
        public static void runOpenAudioOutputSwitcher(StageProNativeBridge bridge) {
            bridge.activity.sendBroadcast(new Intent("com.android.systemui.action.LAUNCH_MEDIA_OUTPUT_DIALOG")
                    .setPackage("com.android.systemui")
                    .putExtra("package_name", bridge.activity.getPackageName()));
        }

        public static void runOpenCastSettings(StageProNativeBridge bridge, String[] outcome, String[] error, CountDownLatch latch) {
            try {
                bridge.activity.startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
                outcome[0] = "opened";
            } catch (Exception e) {
                error[0] = String.valueOf(e.getMessage());
            } finally {
                latch.countDown();
            }
        }
    }
}
