/*
 * Tests MainActivity's two HTTP servers over real loopback sockets. A test ContentProvider exposes
 * a temporary folder that holds one playlist and one image. Linking that folder through the
 * document-tree picker lets the page list its playlists with token-bearing stream-server URLs.
 * Those URLs are then fetched whole, by byte range, with a wrong token and for a missing file.
 * Other tests fill the stream server's worker pool and run the Wi-Fi TV server's page, frame,
 * state and stop paths.
 */
package com.meltevex.stagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * 43 bytes of ASCII, so its length is also its byte count; the range tests below count into
     * it.
     */
    private static final String SONG = "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.StageProNativeBridge bridge;

    @Before
    public void start() throws Exception {
        // dir is set before the provider is registered and the activity started, since the
        // provider reads it on every call.
        FolderProvider.dir = folder.getRoot();
        Files.write(new File(folder.getRoot(), "song.m3u8").toPath(), SONG.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getRoot(), "cover.jpg").toPath(), new byte[] {1, 2, 3});
        // This authority must match the one in the tree URI that linkFolder builds.
        Robolectric.setupContentProvider(FolderProvider.class, "test.folder");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MainActivity.StageProNativeBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Waits for the listing thread's answer to reach the page. */
    private String m3u8Answer() throws InterruptedException {
        bridge.listSavedM3u8Files();
        // Polls up to 100 times, 50 ms apart, for about five seconds in all; String.valueOf turns
        // a null script into text so that contains can run on it.
        for (int i = 0; i < 100 && !String.valueOf(page()).contains("onSavedM3u8Files("); i++) Thread.sleep(50);
        return page();
    }

    /** One request over a socket to 127.0.0.1; the whole response, as bytes read as ISO-8859-1. */
    static String get(int port, String path, String... headers) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // Each extra header must end in CRLF; the empty line after them ends the request.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: tv\r\n" + String.join("", headers) + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // readAllBytes returns only once the server closes the connection, so every response
            // must end with a close; one char per byte lets binary bodies be compared.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private void linkFolder() {
        bridge.openLocalFolderPicker();
        page();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folder", "root");
        // Delivers the tree URI as if the user had picked the folder.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void linkedFolderReachesPageAndListsM3u8Files() throws Exception {
        // With no folder linked yet, the listing answers null.
        assertEquals("window.onSavedM3u8Files && window.onSavedM3u8Files(null)", m3u8Answer());

        linkFolder();
        // The URI reaches the page JSON-escaped, with each slash written as \/, and its permission
        // must have been persisted.
        assertEquals("window.onLinkedFolder && window.onLinkedFolder(\"content:\\/\\/test.folder\\/tree\\/root\")", page());
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());

        String answer = m3u8Answer();
        assertTrue(answer, answer.contains("\"name\":\"song.m3u8\""));
        // cover.jpg is in the folder but is not a playlist, so it must be left out.
        assertTrue(answer, !answer.contains("cover.jpg"));
    }

    @Test
    public void streamServerServesFileAndRangesOnlyWithToken() throws Exception {
        linkFolder();
        // Matches the JSON-escaped URL in the listing: group 1 is the port and group 2 the path,
        // whose escaped slashes are undone below.
        Matcher url = Pattern.compile("http:\\\\/\\\\/127\\.0\\.0\\.1:(\\d+)(\\\\/[^\"]+)").matcher(m3u8Answer());
        assertTrue(url.find());
        int port = Integer.parseInt(url.group(1));
        String path = url.group(2).replace("\\/", "/");

        String whole = get(port, path);
        assertTrue(whole, whole.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(whole.contains("Content-Type: application/vnd.apple.mpegurl\r\n"));
        assertTrue(whole.contains("Content-Length: " + SONG.length() + "\r\n"));
        assertTrue(whole.endsWith("\r\n\r\n" + SONG));

        // The range 1-6 is inclusive: six bytes, indices 1 to 6 of SONG, which spell EXTM3U.
        String part = get(port, path, "Range: bytes=1-6\r\n");
        assertTrue(part, part.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(part.contains("Content-Range: bytes 1-6/" + SONG.length() + "\r\n"));
        assertTrue(part.endsWith("\r\n\r\nEXTM3U"));
        // An open range from 40 gives the last 3 of the 43 bytes, "ST\n".
        String tail = get(port, path, "Range: bytes=40-\r\n");
        assertTrue(tail.endsWith("\r\n\r\n" + SONG.substring(40)));

        // A well-formed but different token is refused with 403, while the right token with an
        // unknown name gives 404.
        String wrongToken = path.replace(activity.streamServer.token, "0123456789abcdef0123456789abcdef");
        assertTrue(get(port, wrongToken).startsWith("HTTP/1.1 403 "));
        assertTrue(get(port, "/" + activity.streamServer.token + "/gone.m3u8").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void fullPoolAnswers503() throws Exception {
        List<Socket> idle = new ArrayList<>();
        try {
            // Eight connections that send nothing hold all eight workers.
            for (int i = 0; i < 8; i++) idle.add(new Socket("127.0.0.1", activity.streamServer.port));
            // The ninth connection finds no worker free and must be answered 503 instead of
            // waiting.
            assertTrue(get(activity.streamServer.port, "/").startsWith("HTTP/1.1 503 "));
        } finally {
            // Closing the held sockets frees the workers before the activity is destroyed.
            for (Socket socket : idle) socket.close();
        }
    }

    @Test
    public void wifiTvServesPageFrameStateAndTellsThePage() throws Exception {
        String address = bridge.startWifiTv();
        Matcher port = Pattern.compile("^http://[0-9.]+:(\\d+)/$").matcher(address);
        assertTrue(address, port.find());
        int tv = Integer.parseInt(port.group(1));
        // A second start while the server runs returns the same address.
        assertEquals(address, bridge.startWifiTv());

        bridge.setPlayerState("{\"title\":\"Bohemian <Rhapsody>\",\"artist\":\"Queen\",\"playing\":true,\"position\":4200}");
        String html = get(tv, "/");
        assertTrue(html, html.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html"));
        // The title's angle brackets must be HTML-escaped; the bullet between title and artist is
        // sent as UTF-8, and its three bytes read back as three ISO-8859-1 chars.
        assertTrue(html.contains("Bohemian &lt;Rhapsody&gt; \u2022 Queen".replace("\u2022", "\u00e2\u0080\u00a2")));
        assertTrue(html.contains("<img src=\"/frame.jpg\""));
        // Serving the page must tell the activity's page that a TV client connected.
        assertEquals("window.onWifiTvClientConnected && window.onWifiTvClientConnected()", page());

        // No frame has been pushed yet, so there is nothing to serve.
        assertTrue(get(tv, "/frame.jpg").startsWith("HTTP/1.1 404 "));
        // This is plain Base64, without the data: prefix that MainActivityTest uses; the decode
        // runs off the test thread, so artwork is polled for up to about five seconds.
        bridge.pushTvFrame(MainActivityTest.jpegBase64());
        for (int i = 0; i < 100 && activity.playerState.artwork == null; i++) Thread.sleep(50);
        String frame = get(tv, "/frame.jpg");
        assertTrue(frame.startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n"));
        // The body must be exactly the artwork bytes.
        assertTrue(frame.endsWith(new String(activity.playerState.artwork, StandardCharsets.ISO_8859_1)));

        String state = get(tv, "/state");
        // /state returns the player state as JSON, where the title is not HTML-escaped.
        assertTrue(state, state.contains("\"title\":\"Bohemian <Rhapsody>\""));
        assertTrue(state.contains("\"playing\":true") && state.contains("\"position\":4200"));
        // An unknown path such as /admin gets 404.
        assertTrue(get(tv, "/admin").startsWith("HTTP/1.1 404 "));

        bridge.stopWifiTv();
        // After stopping, the server must no longer accept connections.
        assertTrue(!activity.wifiTvServer.isAccepting());
    }
}
