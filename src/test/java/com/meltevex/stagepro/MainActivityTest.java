/*
 * Runs MainActivity under Robolectric and drives it the way its page and the system would. Input
 * arrives through the JavaScript bridge object the activity registers on its WebView, and through
 * service intents, broadcasts, key events and an added display. Each check reads the last script
 * the activity evaluated in the WebView, after the main looper has run its posted work. Setup
 * builds the activity through its full lifecycle before every test, and teardown destroys it
 * unless the test already did.
 */
package com.meltevex.stagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.StageProNativeBridge bridge;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge is taken from the WebView as registered under BRIDGE_NAME, so tests call its
        // methods directly, as the page's JavaScript would.
        bridge = (MainActivity.StageProNativeBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    @After
    public void stop() {
        // The first test destroys the activity itself, so a second destroy is skipped.
        if (!activity.isDestroyed()) controller.destroy();
    }

    /** What the page was last handed, once the posted work has run. */
    private String page() {
        // Only the most recent evaluated script is kept, so reading it right after one action
        // checks that action alone.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    static String jpegBase64() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 blank bitmap as JPEG at quality 90, in Base64 without line breaks; ServersTest
        // uses it too.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void startShowsBundledPageFullScreenAndDestroyUndoesIt() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        try (InputStream html = activity.getAssets().open("index.html")) {
            // The bundled page must define the onMediaCommand handler that the activity calls.
            assertTrue(new String(html.readAllBytes()).contains("onMediaCommand"));
        }
        assertNotNull(bridge);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue(activity.streamServer.isAlive());

        controller.destroy();
        assertTrue(activity.streamServer.serverSocket.isClosed());
        MainActivity.dispatchMediaCommand("play");
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no script was evaluated at all in this test, so the command sent after
        // destroy never reached the page.
        assertEquals(null, shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationActionsMediaSessionAndNoisyAudioReachPage() {
        Intent next = new Intent(activity, StageProPlaybackService.class).setAction(StageProPlaybackService.ACTION_NEXT);
        // startCommand(0, 1) hands the intent to onStartCommand with flags 0 and start id 1.
        StageProPlaybackService service = Robolectric.buildService(StageProPlaybackService.class, next)
                .create().startCommand(0, 1).get();
        // Each script checks for the page handler first, so a page without that handler is
        // unaffected.
        assertEquals("window.onMediaCommand && window.onMediaCommand(\"next\")", page());

        // Robolectric's MediaController does not reach the session, so the service's callback is
        // called as the session would call it.
        new MediaSessionCallback().onSeekTo(15000);
        assertTrue(page().contains("\"seek:15000\""));

        // The service is told that playback is on before the noisy-audio broadcast, which must
        // then pause the page.
        service.onStartCommand(new Intent(StageProPlaybackService.ACTION_UPDATE).putExtra("playing", true), 0, 2);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(page().contains("\"pause\""));
    }

    @Test
    public void nowPlayingFromPageReachesForegroundNotification() {
        bridge.updateNowPlaying("Bohemian", "Queen", true, 1000L, 354000L);
        // Robolectric records started services but does not run them, so the intent the bridge
        // sent is taken and fed to a service built by hand.
        Intent update = shadowOf(activity.getApplication()).getNextStartedService();
        StageProPlaybackService service = Robolectric.buildService(StageProPlaybackService.class, update)
                .create().startCommand(0, 1).get();
        // The notification must be posted with id 4711 by a media-playback foreground service,
        // titled with the song the page gave.
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bohemian", notification.extras.getString(Notification.EXTRA_TITLE));
        // With playback on, the title of the second action is pinned.
        assertEquals("Pausa", notification.actions[1].title.toString());
        // The app icon, decoded as a bitmap.
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void tvDisplayShowsNewestFrameAndIdleText() throws Exception {
        String displayQualifiers = "w800dp-h480dp";
        // Adding a second display of 800 by 480 dp must make the activity tell the page and show a
        // presentation on that display.
        int tv = ShadowDisplayManager.addDisplay(displayQualifiers);
        assertEquals("window.onTvDisplayChanged && window.onTvDisplayChanged(true)", page());
        assertTrue(MainActivity.getTvPresentation(activity).isShowing());

        bridge.setTvIdleText("Next: Queen");
        page();
        assertEquals("Next: Queen", MainActivity.getTvText(activity).getText().toString());

        // The frame is decoded on the tvDecoder executor; waiting for a no-op task queued after
        // it, then running the main looper, lets the bitmap reach the image view before the check.
        bridge.pushTvFrame("data:image/jpeg;base64," + jpegBase64());
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        activity.tvDecoder.execute(drained);
        drained.get();
        page();
        assertTrue(MainActivity.getTvImage(activity).getDrawable() instanceof BitmapDrawable);
        // The decoded frame's bytes are also kept as player-state artwork.
        assertNotNull(activity.playerState.artwork);

        ShadowDisplayManager.removeDisplay(tv);
        // Removing the display must tell the page and drop the presentation.
        assertEquals("window.onTvDisplayChanged && window.onTvDisplayChanged(false)", page());
        assertEquals(null, MainActivity.getTvPresentation(activity));
    }

    @Test
    public void pedalAndVolumeKeysGoToPage() {
        // A true result means the activity consumed the key instead of passing it on.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)));
        assertEquals("window.onPedalKey && window.onPedalKey(\"PageDown\")", page());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // One step takes the volume from 5 to 6, and the page gets the new level together with the
        // stream maximum.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("window.onVolumeChanged && window.onVolumeChanged(6,"
                + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ")", page());
    }

    @Test
    public void orientationCastSettingsAudioOutputAndSignature() throws Exception {
        bridge.setOrientationLock("landscape");
        page();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // "auto" clears the lock back to unspecified.
        bridge.setOrientationLock("auto");
        page();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // The page calls from the WebView's bridge thread while the UI thread runs.
        FutureTask<String> cast = new FutureTask<>(bridge::openCastSettings);
        // openCastSettings runs on another thread and waits on the UI thread, so the main looper
        // is run until the task is done; otherwise this test thread, which owns that looper, would
        // block it.
        new Thread(cast).start();
        while (!cast.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("opened", cast.get());
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        bridge.openAudioOutputSwitcher();
        page();
        // The switcher is opened by a broadcast with the system UI action, carrying this app's
        // package name.
        Intent output = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.systemui.action.LAUNCH_MEDIA_OUTPUT_DIALOG", output.getAction());
        assertEquals(activity.getPackageName(), output.getStringExtra("package_name"));

        // An all-zero signature in Android's Base64 must also be refused through the bridge.
        assertFalse(bridge.verifySignature("", "licence", Base64.encodeToString(new byte[64], Base64.NO_WRAP)));
    }
}
