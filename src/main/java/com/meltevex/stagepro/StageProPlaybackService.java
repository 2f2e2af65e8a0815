/*
 * Runs a started, foreground playback service that mirrors the app's player state into a
 * MediaSession, a media-style notification and a partial wake lock. A start command either carries
 * a new title, subtitle, playing flag, position and duration (UPDATE), or forwards a transport
 * button to MainActivity.dispatchMediaCommand. State changes go through update, which posts
 * applyUpdate to the main thread; applyUpdate refreshes the session, takes or drops the wake lock,
 * and reposts the notification under the id used for startForeground. onCreate builds the channel,
 * session and wake lock; onDestroy and stopSelfSafely tear them down.
 */
package com.meltevex.stagepro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import receivers.DispatchingReceiver;

public class StageProPlaybackService extends Service {

    /**
     * Intent actions handled in onStartCommand. The notification buttons send the first four back
     * to this service through actionIntent.
     */
    public static final String ACTION_PREV = "com.example.stagepro.PREV";
    public static final String ACTION_NEXT = "com.example.stagepro.NEXT";
    public static final String ACTION_TOGGLE = "com.example.stagepro.TOGGLE";
    public static final String ACTION_STOP = "com.example.stagepro.STOP";
    public static final String ACTION_UPDATE = "com.example.stagepro.UPDATE";

    /**
     * Shared by startForeground and NotificationManager.notify, so each repost replaces the
     * foreground notification instead of adding a second one.
     */
    static final int NOTIF_ID = 4711;
    static final String CHANNEL_ID = "stagepro_playback";

    private static final String TAG = "JKarPlayback";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
     * volatile so other threads see the change.
     */
    public static volatile StageProPlaybackService instance = null;

    /**
     * applyUpdate always runs through this handler, so updates from any thread are applied one at
     * a time on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaSession session;

    private String title = "JOYKARAOKE Player";
    private String subtitle = "JKar Player \u2022 Listo para el show";
    private volatile boolean playing = false;
    private long positionMs = 0L;
    private long durationMs = 0L;
    private Bitmap largeIcon;

    /**
     * Made non-reference-counted in onCreate, so one release undoes any number of acquire calls.
     */
    private PowerManager.WakeLock wakeLock;
    private volatile boolean foregroundStarted = false;
    /**
     * Set only after registerReceiver succeeds, so onDestroy calls unregisterReceiver only for a
     * receiver that was actually registered.
     */
    private volatile boolean noisyReceiverRegistered = false;

    // Receptor registrado para ACTION_AUDIO_BECOMING_NOISY
    private final BroadcastReceiver becomingNoisyReceiver = new DispatchingReceiver(1, this);

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Servicio más "started" que bound
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, before any setup that might fail.
        instance = this;

        createChannel();

        // Registrar receiver (según versión)
        try {
            final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // RECEIVER_NOT_EXPORTED is available from API 33, so older levels use the overload
            // without flags.
            if (Build.VERSION.SDK_INT >= 33) { // API 33+
                registerReceiver(becomingNoisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(becomingNoisyReceiver, filter);
            }
            noisyReceiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo registrar ACTION_AUDIO_BECOMING_NOISY: " + e.getMessage());
        }

        // Intentar cargar icono grande
        try {
            // decodeResource returns null for an icon it cannot decode as a bitmap. largeIcon then
            // stays null, and the notification and session metadata skip the image.
            largeIcon = BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon);
        } catch (Exception ignore) {}

        // Crear MediaSession
        session = new MediaSession(this, "JKarPlayerCDG");
        session.setCallback(new MediaSessionCallback());
        try {
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        } catch (Exception ignore) {}
        session.setSessionActivity(buildOpenAppIntent());
        session.setActive(true);

        // WakeLock para mantener CPU viva durante reproducción en background
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JKarPlayer:Playback");
                // A timed acquire in applyUpdate followed by a release never leaves a leftover
                // hold count.
                wakeLock.setReferenceCounted(false);
            }
        } catch (Exception ignore) {}

        // Publishes the default title and a paused state before any UPDATE arrives.
        applySessionState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so only ensureForeground runs.
        final String action = intent != null ? intent.getAction() : null;

        // Fields are written here, before ensureForeground, so a first-time notification already
        // shows the new values. An empty title keeps the old one, while an empty subtitle replaces
        // it. A pos of -500 is stored as 0.
        if (ACTION_UPDATE.equals(action) && intent != null) {
            String t = intent.getStringExtra("title");
            String s = intent.getStringExtra("subtitle");
            if (t != null && !t.isEmpty()) title = t;
            if (s != null) subtitle = s;

            // A missing extra counts as not playing.
            playing = intent.getBooleanExtra("playing", false);
            long pos = intent.getLongExtra("pos", 0L);
            long dur = intent.getLongExtra("dur", 0L);

            positionMs = Math.max(0L, pos);
            durationMs = Math.max(0L, dur);
        }

        // Runs for every command, including null and STOP, before any action is dispatched.
        ensureForeground();

        if (ACTION_UPDATE.equals(action) && intent != null) {
            update(title, subtitle, playing, positionMs, durationMs);
        } else if (ACTION_TOGGLE.equals(action)) {
            // Chosen from the current flag: if playing is true the app is told "pause", otherwise
            // "play".
            MainActivity.dispatchMediaCommand(playing ? "pause" : "play");
        } else if (ACTION_NEXT.equals(action)) {
            MainActivity.dispatchMediaCommand("next");
        } else if (ACTION_PREV.equals(action)) {
            MainActivity.dispatchMediaCommand("prev");
        } else if (ACTION_STOP.equals(action)) {
            // STOP is also the notification's delete intent, so dismissing the notification pauses
            // playback and ends the service.
            MainActivity.dispatchMediaCommand("pause");
            stopSelfSafely();
        }

        // The system does not recreate the service after killing it; a new start command is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        foregroundStarted = false;
        playing = false;

        // Drops any applyUpdate still queued, so none runs against the released session after this
        // point.
        main.removeCallbacksAndMessages(null);

        if (noisyReceiverRegistered) {
            try { unregisterReceiver(becomingNoisyReceiver); } catch (Exception e) {
                Log.w(TAG, "unregisterReceiver error: " + e.getMessage());
            }
            noisyReceiverRegistered = false;
        }

        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Log.w(TAG, "onDestroy wakeLock release: " + e.getMessage());
        }

        try {
            if (session != null) {
                // The session is deactivated before release so controllers stop routing commands
                // to it.
                session.setActive(false);
                session.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "session release error: " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Each teardown step has its own try, so a failed wake-lock release still lets the
     * notification be removed and stopSelf run; onDestroy repeats the releases later.
     */
    public void stopSelfSafely() {
        playing = false;

        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Log.w(TAG, "stopSelfSafely wakeLock release: " + e.getMessage());
        }

        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.w(TAG, "stopForeground error: " + e.getMessage());
        }

        foregroundStarted = false;
        stopSelf();
    }

    public boolean isPlayingNow() { return playing; }
    public boolean hasAudioFocusNow() { return playing; }
    public boolean isForegroundStarted() { return foregroundStarted; }

    /**
     * Takes the service explicitly, for example the static instance; a null argument throws
     * NullPointerException.
     */
    public static boolean isPlaying(StageProPlaybackService service) {
        return service.playing;
    }

    public void update(String title, String subtitle, boolean playing, long positionMs, long durationMs) {
        // May be called from any thread; the values are captured in the lambda and applied later
        // on the main thread.
        main.post(() -> applyUpdate(title, subtitle, playing, positionMs, durationMs));
    }

    private void applyUpdate(String title, String subtitle, boolean playing, long positionMs, long durationMs) {
        // Applies the same rules as onStartCommand: empty titles are ignored, null subtitles are
        // ignored, and negative times are clamped to 0.
        if (title != null && !title.isEmpty()) this.title = title;
        if (subtitle != null) this.subtitle = subtitle;
        this.playing = playing;
        this.positionMs = Math.max(0L, positionMs);
        this.durationMs = Math.max(0L, durationMs);

        applySessionState();

        try {
            if (wakeLock != null) {
                if (this.playing && !wakeLock.isHeld()) {
                    // 21600000 ms is 6 hours; the timed acquire releases itself if no pause ever
                    // arrives.
                    wakeLock.acquire(21600000L);
                } else if (!this.playing && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "wakeLock error: " + e.getMessage());
        }

        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reposting under NOTIF_ID refreshes the play/pause icon and text on the existing
            // foreground notification.
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception e) {
            Log.w(TAG, "notify error: " + e.getMessage());
        }
    }

    private void ensureForeground() {
        // foregroundStarted stays false when startForeground throws, so the next start command
        // tries again.
        if (foregroundStarted) return;
        try {
            Notification notification = buildNotification();
            // The overload that declares the media-playback service type exists from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notification);
            }
            foregroundStarted = true;
        } catch (Exception e) {
            Log.w(TAG, "ensureForeground failed: " + e.getMessage());
        }
    }

    private Notification buildNotification() {
        // Built from the current fields on each call. setOngoing(playing) lets the user swipe the
        // notification away only while paused, which fires the STOP delete intent.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setSubText("JKar Player")
                .setContentIntent(buildOpenAppIntent())
                .setDeleteIntent(actionIntent(ACTION_STOP, 14))
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setPriority(Notification.PRIORITY_LOW);
        if (largeIcon != null) builder.setLargeIcon(largeIcon);

        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Anterior",
                actionIntent(ACTION_PREV, 11)).build());
        builder.addAction(new Notification.Action.Builder(
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pausa" : "Reproducir", actionIntent(ACTION_TOGGLE, 12)).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Siguiente",
                actionIntent(ACTION_NEXT, 13)).build());

        // Indices 0, 1 and 2 are the previous, toggle and next actions, in the order they were
        // added above.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        if (session != null) style.setMediaSession(session.getSessionToken());
        builder.setStyle(style);
        return builder.build();
    }

    /**
     * Each action has its own request code (11 to 14) and its own intent action, so the system
     * keeps four separate PendingIntents.
     */
    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, StageProPlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, requestCode, intent, piFlags());
    }

    private PendingIntent buildOpenAppIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity forward instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(this, 1, intent, piFlags());
    }

    private void createChannel() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if it is missing; the settings of an existing channel
            // are left unchanged.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Reproducci\u00f3n JKar Player", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Controles del show en la pantalla de bloqueo");
                channel.setShowBadge(false);
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }
        } catch (Exception ignore) {}
    }

    private void applySessionState() {
        if (session == null) return;
        try {
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "JOYKARAOKE Player")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
            if (largeIcon != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, largeIcon);
            session.setMetadata(metadata.build());

            // With speed 1.0 while playing, controllers advance the shown position from
            // positionMs; speed 0 freezes it while paused.
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            positionMs, playing ? 1.0f : 0.0f)
                    .build();
            session.setPlaybackState(state);
        } catch (Exception ignore) {}
    }

    /** Helper para PendingIntent seguro */
    private static int piFlags() {
        // FLAG_IMMUTABLE meets the API 31+ rule that every PendingIntent declare its mutability;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
