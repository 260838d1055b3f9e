/*
 * Runs podcast audio through one MediaPlayer inside a foreground service: a start command with a
 * URL loads and plays an episode, and bound screens call toggle, seek and stop through
 * LocalBinder. The playback state lives in the fields below and is read back as an immutable
 * Snapshot by snapshot(). Each change ends in publish(), which sends the snapshot to each listener
 * and, while audio plays, runs again a second later. A failure records an error and the last
 * position, so the next toggle or seek loads the episode again from there.
 */
package jp.soldeza.ftzine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one podcast episode at a time as a foreground media service. Listeners hear every change
 * and, while playing, the position about once a second, on the main thread.
 */
public final class PodcastService extends Service {
    private static final String CHANNEL = "podcast-playback";

    public interface Listener { void changed(Snapshot snapshot); }

    public static final class Snapshot {
        /** Null when nothing is loaded. */
        public final String url, title, showTitle, error;
        public final boolean playing, loading;
        public final long positionMs, durationMs;

        Snapshot(String url, String title, String showTitle, String error, boolean playing,
                 boolean loading, long positionMs, long durationMs) {
            this.url = url; this.title = title; this.showTitle = showTitle; this.error = error;
            this.playing = playing; this.loading = loading;
            this.positionMs = positionMs; this.durationMs = durationMs;
        }
    }

    public final class LocalBinder extends Binder {
        public PodcastService service() { return PodcastService.this; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Re-publishes; publish() posts it again while playing, which gives the once-a-second position
     * updates.
     */
    private final Runnable tick = this::publish;
    private MediaPlayer player;
    /**
     * prepared is true only from onPrepared until release(), and guards the player calls that need
     * a prepared player; loading is true from load() until the player is prepared or fails.
     */
    private boolean prepared, loading;
    private String url, title, showTitle, error;
    /**
     * The position to seek to once prepared, and the position snapshot() reports while nothing is
     * prepared; after a failure it holds where playback stopped.
     */
    private long startAt;
    /** Losing audio focus to another player pauses. */
    private final AudioFocusRequest focus = focusRequest(change -> {
        // Negative focus changes are the loss kinds, transient ones included; toggle() then pauses
        // because the player is playing.
        if (change < 0 && prepared && player.isPlaying()) toggle();
    });

    @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action is ignored, and START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        if (intent == null || !"jp.soldeza.ftzine.PODCAST_PLAY".equals(intent.getAction())) return START_NOT_STICKY;
        title = intent.getStringExtra("title");
        showTitle = intent.getStringExtra("showTitle");
        // Called before either branch, so each accepted command puts the service in the
        // foreground, with the new titles even when the same episode goes on.
        foreground(this, 1, CHANNEL, "Podcastの再生", title, showTitle);
        // Without positionMs, the episode already loaded keeps its place and plays on.
        if (!intent.hasExtra("positionMs") && url != null && url.equals(intent.getStringExtra("url"))) {
            if (!loading && !snapshot().playing) toggle();
            return START_NOT_STICKY;
        }
        url = intent.getStringExtra("url");
        // A missing position starts at 0, and a negative one is raised to 0.
        load(Math.max(0, intent.getLongExtra("positionMs", 0)));
        return START_NOT_STICKY;
    }

    /** Loads the episode at url and plays it from the position. */
    private void load(long position) {
        startAt = position;
        // A new episode replaces the one that plays.
        release();
        error = null;
        loading = true;
        MediaPlayer media = new MediaPlayer();
        player = media;
        media.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // On preparation the seek goes first and then play starts; the seek's own completion
        // publishes again.
        media.setOnPreparedListener(ready -> {
            prepared = true;
            loading = false;
            if (startAt > 0) ready.seekTo((int) startAt);
            play();
            publish();
        });
        media.setOnCompletionListener(done -> publish());
        media.setOnSeekCompleteListener(done -> publish());
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        media.setOnErrorListener((failed, what, extra) -> { fail(); return true; });
        // A data source that fails at once goes through fail(), like an error the listener reports
        // later.
        try {
            media.setDataSource(url);
            media.prepareAsync();
        } catch (IOException | RuntimeException invalid) {
            fail();
        }
        publish();
    }

    /** Runs the service in the foreground as media playback, its notification on its own channel. */
    public static void foreground(Service service, int id, String channel, String channelName, String title, String text) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not add another, so this can run on each
        // start; low importance keeps the notification silent.
        manager.createNotificationChannel(new NotificationChannel(channel, channelName,
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, channel)
                .setSmallIcon(R.drawable.ftz_mark).setContentTitle(title).setContentText(text)
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else service.startForeground(id, notification);
    }

    /** A media player's request for audio focus; the listener hears when another player takes it. */
    public static AudioFocusRequest focusRequest(AudioManager.OnAudioFocusChangeListener listener) {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setOnAudioFocusChangeListener(listener).build();
    }

    /** Plays the prepared episode, with audio focus. */
    private void play() {
        getSystemService(AudioManager.class).requestAudioFocus(focus);
        player.start();
    }

    public Snapshot snapshot() {
        // Before preparation the position is startAt and the duration 0, so a saved place shows
        // while loading.
        boolean ready = prepared && player != null;
        return new Snapshot(url, title, showTitle, error, ready && player.isPlaying(), loading,
                ready ? player.getCurrentPosition() : startAt, ready ? player.getDuration() : 0);
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** After a failed load, the episode loads again from where it was. */
    public void toggle() {
        // load() is asynchronous, so prepared is false afterwards and this returns; playback then
        // starts from the prepared callback.
        if (error != null) load(startAt);
        if (!prepared) return;
        if (player.isPlaying()) player.pause(); else play();
        publish();
    }

    /** After a failed load, the episode loads again at ms. */
    public void seek(long ms) {
        // load(ms) stores ms in startAt, so the prepared callback seeks there.
        if (error != null) load(ms);
        if (!prepared) return;
        // Clamped to the duration: with 60000 ms, a seek to 75000 goes to 60000 and one to -500
        // goes to 0.
        player.seekTo((int) Math.max(0, Math.min(player.getDuration(), ms)));
        publish();
    }

    public void stop() {
        getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
        release();
        url = null; title = null; showTitle = null; error = null; loading = false; startAt = 0;
        // Published before leaving the foreground, so listeners see the cleared state.
        publish();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        release();
        main.removeCallbacks(tick);
        super.onDestroy();
    }

    private void fail() {
        // A stream that fails while playing keeps the place where it stopped.
        if (prepared) startAt = player.getCurrentPosition();
        // Runs after the position is read, since release() drops the player and clears prepared.
        release();
        loading = false;
        error = "Podcastを再生できませんでした。接続を確認してください。";
        publish();
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private void publish() {
        // Removing first keeps at most one tick pending, however often publish() runs.
        main.removeCallbacks(tick);
        Snapshot snapshot = snapshot();
        if (snapshot.playing) main.postDelayed(tick, 1000);
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called.
        for (Listener listener : new ArrayList<>(listeners)) listener.changed(snapshot);
    }
}
