/*
 * Plays catalog songs through MusicKit's Player in a foreground service. play and enqueue send the
 * target as intent extras; onStartCommand rebuilds it, and load fetches its songs on a single
 * network thread. received then applies them to the queue on the main thread and drops any result
 * that a stop() has outdated. The queue, an optional unshuffled copy and the current entry are
 * changed by received and the public controls, and each change ends in publish(), which sends a
 * fresh Snapshot to each listener and repeats each second while playing. When a track ends,
 * ended() advances by the repeat mode.
 */
package jp.soldeza.music;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.apple.android.music.playback.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.soldeza.ftzine.Content;
import jp.soldeza.ftzine.PodcastService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app playback of catalog songs: a queue built from a song, album or playlist, played through
 * the MusicKit player. Listeners hear every change on the main thread.
 */
public final class MusicService extends Service {
  private static final String PLAY = "jp.soldeza.music.PLAY", ENQUEUE = "jp.soldeza.music.ENQUEUE";

  public interface Listener { void changed(Snapshot snapshot); }

  public static final class QueueEntry {
    /** Unique for each entry, so one song can stand in the queue twice. */
    public final long id;
    public final String title, subtitle, artworkUrl, albumUrl, artistId, songUrl;
    /**
     * Package-private: songId and durationMs go only to player.load.
     */
    final String songId;
    final long durationMs;

    QueueEntry(long id, String title, String subtitle, String artworkUrl, String albumUrl, String artistId,
        String songId, long durationMs) {
      this.id = id;
      this.title = title;
      this.subtitle = subtitle;
      this.artworkUrl = artworkUrl;
      this.albumUrl = albumUrl;
      this.artistId = artistId;
      this.songUrl = "https://music.apple.com/song/" + songId;
      this.songId = songId;
      this.durationMs = durationMs;
    }
  }

  public static final class Snapshot {
    public final MusicTarget target;
    public final String title, subtitle, artworkUrl, error;
    public final boolean playing, loading, canSeek, shuffle;
    public final long positionMs, durationMs, currentEntryId;
    /** 0 off, 1 one track, 2 all. */
    public final int repeat;
    public final List<QueueEntry> queue;

    /**
     * Title, subtitle and artwork come from the current entry, else from the target being loaded,
     * else empty; the queue is copied, so later edits don't change a snapshot.
     */
    Snapshot(MusicService service) {
      QueueEntry current = service.current;
      target = service.target;
      title = current != null ? current.title : target != null ? target.title : "";
      subtitle = current != null ? current.subtitle : target != null ? target.subtitle : "";
      artworkUrl = current != null ? current.artworkUrl : target != null ? target.artworkUrl : null;
      error = service.error;
      playing = service.player.playing();
      loading = service.loading;
      canSeek = current != null;
      // Shuffle is on exactly while an unshuffled copy exists.
      shuffle = service.unshuffled != null;
      positionMs = service.player.position();
      durationMs = service.player.duration();
      currentEntryId = current == null ? -1 : current.id;
      repeat = service.repeat;
      queue = Collections.unmodifiableList(new ArrayList<>(service.queue));
    }
  }

  public final class LocalBinder extends Binder {
    public MusicService service() { return MusicService.this; }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final List<Listener> listeners = new ArrayList<>();
  /**
   * The Player is given ended() to call when a track finishes.
   */
  private final Player player = new Player(this::ended);
  private final Runnable tick = this::publish;
  private final Random random = new Random();
  private List<QueueEntry> queue = new ArrayList<>();
  /** The queue in its own order while shuffle is on; null while it is off. */
  private List<QueueEntry> unshuffled;
  private QueueEntry current;
  private MusicTarget target;
  private String error;
  private boolean loading;
  /**
   * stops counts stop() calls; a load remembers it, and received() drops the load's result if it
   * has changed.
   */
  private int repeat, stops;
  /** Losing audio focus to another player pauses. */
  private final AudioFocusRequest focus = PodcastService.focusRequest(change -> {
    if (change < 0 && player.playing()) toggle();
  });
  /** Used on the network thread only. */
  private long nextId = 1;

  /** Whether MusicKit's native player runs on this device. */
  public static boolean nativePlaybackAvailable() { return Player.supports(Build.SUPPORTED_ABIS); }

  /** Opens the link in the Apple Music app, else in any viewer; false when nothing can. */
  public static boolean openInAppleMusic(Activity activity, String url) {
    String safe = Content.safeUrl(url);
    // A null from Content.safeUrl ends here with false.
    if (safe == null) return false;
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(safe));
    try {
      // The copy is pinned to the Apple Music package; if that app is missing, the plain intent
      // lets any viewer take it.
      activity.startActivity(new Intent(view).setPackage("com.apple.android.music"));
    } catch (ActivityNotFoundException notInstalled) {
      try { activity.startActivity(view); } catch (ActivityNotFoundException none) { return false; }
    }
    return true;
  }

  /** Plays the target's songs from index. */
  public static void play(Context context, MusicTarget target, int index) {
    // startForegroundService obliges the service to call startForeground soon; onStartCommand does
    // that through PodcastService.foreground.
    context.startForegroundService(intent(context, PLAY, target).putExtra("index", index));
  }

  /** Puts the target's songs after the current entry (next) or at the end. */
  public static void enqueue(Context context, MusicTarget target, boolean next) {
    context.startForegroundService(intent(context, ENQUEUE, target).putExtra("next", next));
  }

  private static Intent intent(Context context, String action, MusicTarget target) {
    return new Intent(context, MusicService.class).setAction(action)
        .putExtra("type", target.type).putExtra("id", target.id).putExtra("library", target.library)
        .putExtra("title", target.title).putExtra("subtitle", target.subtitle)
        .putExtra("artworkUrl", target.artworkUrl);
  }

  @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or one missing type or id, is ignored.
    if (intent == null || intent.getStringExtra("type") == null || intent.getStringExtra("id") == null) return START_NOT_STICKY;
    MusicTarget requested = new MusicTarget(intent.getStringExtra("type"), intent.getStringExtra("id"),
        intent.getBooleanExtra("library", false), intent.getStringExtra("title"),
        intent.getStringExtra("subtitle"), intent.getStringExtra("artworkUrl"));
    // In the foreground from its start until stop().
    PodcastService.foreground(this, 2, "music-playback", "音楽の再生", requested.title, requested.subtitle);
    // Any action other than PLAY enqueues; index and next default to 0 and false.
    load(requested, PLAY.equals(intent.getAction()), intent.getIntExtra("index", 0), intent.getBooleanExtra("next", false));
    return START_NOT_STICKY;
  }

  /** Plays the target's songs from index, or puts them after the current entry (next) or at the end. */
  private void load(MusicTarget requested, boolean play, int index, boolean next) {
    // Taken before the fetch, so received() can tell whether stop() ran meanwhile.
    int stamp = stops;
    if (play) {
      // Playing a new target clears the queue at once and shows it as loading until received()
      // runs.
      player.pause();
      target = requested;
      current = null;
      queue = new ArrayList<>();
      loading = true;
      error = null;
      publish();
    }
    MusicAccess access = MusicAccess.get(this);
    network.execute(() -> {
      List<QueueEntry> loaded;
      try {
        loaded = songs(access, requested);
      } catch (Exception failure) {
        // Any failure, including the page guard in songs(), yields an empty list, which received()
        // reports as an error.
        loaded = Collections.emptyList();
      }
      List<QueueEntry> result = loaded;
      // Queue state is touched only on the main thread.
      main.post(() -> received(stamp, play, requested, index, next, result));
    });
  }

  /** A song alone, or every page of an album's or a playlist's tracks. */
  private List<QueueEntry> songs(MusicAccess access, MusicTarget requested) throws Exception {
    String storefront = access.status().storefront;
    // A missing or malformed storefront falls back to jp.
    if (storefront == null || !storefront.matches("[a-z]{2}")) storefront = "jp";
    String path = "/v1/catalog/" + storefront + "/" + requested.type + "/" + requested.id;
    List<QueueEntry> entries = new ArrayList<>();
    if (requested.type.equals("songs")) {
      add(entries, access.get(path + "?include=albums,artists").getJSONArray("data"));
      return entries;
    }
    // Albums and playlists return their first tracks page in the resource's relationships; further
    // pages come from each page's next path.
    JSONObject resource = access.get(path + "?include=tracks&include[songs]=albums,artists")
        .getJSONArray("data").getJSONObject(0);
    JSONObject relationships = resource.optJSONObject("relationships");
    JSONObject page = relationships == null ? null : relationships.optJSONObject("tracks");
    Set<String> seen = new HashSet<>();
    while (page != null) {
      add(entries, page.optJSONArray("data"));
      String more = page.optString("next", "");
      if (more.isEmpty()) break;
      // Stops at 10,000 entries or when a next path repeats, so a looping or endless chain ends;
      // the exception becomes an empty result in load().
      if (entries.size() >= 10_000 || !seen.add(more)) throw new IllegalArgumentException("Invalid track pages");
      page = access.get(more);
    }
    return entries;
  }

  private void add(List<QueueEntry> entries, JSONArray data) {
    for (int i = 0; data != null && i < data.length(); i++) {
      JSONObject song = data.optJSONObject(i);
      JSONObject attributes = song == null ? null : song.optJSONObject("attributes");
      // Playlists may hold other kinds of items, which the player can't play.
      if (attributes == null || !song.optString("type").equals("songs")) continue;
      JSONObject art = attributes.optJSONObject("artwork");
      JSONArray albums = related(song, "albums"), artists = related(song, "artists");
      // The artwork template's {w} and {h} become 400; an album link is made only when exactly one
      // album is related, and the artist id is the first one listed.
      entries.add(new QueueEntry(nextId++, attributes.optString("name"), attributes.optString("artistName"),
          art == null ? null : Content.safeUrl(art.optString("url").replace("{w}", "400").replace("{h}", "400")),
          albums != null && albums.length() == 1 ? "https://music.apple.com/album/" + albums.optJSONObject(0).optString("id") : null,
          artists != null && artists.length() > 0 ? artists.optJSONObject(0).optString("id") : null,
          song.optString("id"), attributes.optLong("durationInMillis")));
    }
  }

  private static JSONArray related(JSONObject resource, String name) {
    JSONObject relationships = resource.optJSONObject("relationships");
    JSONObject relation = relationships == null ? null : relationships.optJSONObject(name);
    return relation == null ? null : relation.optJSONArray("data");
  }

  private void received(int stamp, boolean play, MusicTarget requested, int index, boolean next, List<QueueEntry> loaded) {
    // A stop() since the request drops its result.
    if (stamp != stops) return;
    if (play) loading = false;
    // Any non-empty result clears an earlier error.
    error = loaded.isEmpty() ? "曲を読み込めませんでした。接続状態を確認して再試行してください。" : null;
    if (loaded.isEmpty()) {
      // The queue stays as it was.
      publish();
      return;
    }
    // With nothing current, an enqueue also starts a fresh queue instead of appending.
    if (play || current == null) {
      target = requested;
      queue = new ArrayList<>(loaded);
      // The index is clamped: with 12 entries, 20 selects the last and -3 the first.
      current = queue.get(Math.max(0, Math.min(queue.size() - 1, index)));
      // A new queue is shuffled anew while shuffle is on.
      if (unshuffled != null) {
        unshuffled = null;
        reorder(true);
      }
      start(current);
    } else {
      // Next goes right after the current entry, else at the end; the unshuffled copy gets the
      // same insertion, so turning shuffle off keeps the new songs.
      queue.addAll(next ? queue.indexOf(current) + 1 : queue.size(), loaded);
      if (unshuffled != null) unshuffled.addAll(next ? unshuffled.indexOf(current) + 1 : unshuffled.size(), loaded);
    }
    publish();
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
    // A new listener hears the current state at once.
    listener.changed(new Snapshot(this));
  }

  public void removeListener(Listener listener) { listeners.remove(listener); }

  /** After a failed load, the target loads again and plays. */
  public void toggle() {
    // The reload starts from index 0; this call then returns, since current is still null until
    // received() runs.
    if (current == null && target != null && !loading) load(target, true, 0, false);
    if (current == null) return;
    if (player.playing()) player.pause(); else play();
    publish();
  }

  public void seek(long ms) {
    player.seekTo(ms);
    publish();
  }

  public void previous() {
    // A track that has played for a while starts again first.
    if (player.position() > 3_000) seek(0); else step(-1);
  }

  public void next() { step(1); }

  public void shuffle(boolean on) {
    reorder(on);
    publish();
  }

  /** Shuffle mixes the entries after the current one; turning it off restores their order. */
  private void reorder(boolean on) {
    if (on && unshuffled == null) {
      unshuffled = new ArrayList<>(queue);
      // Only entries after the current one are mixed, in place; with no current entry, indexOf
      // gives -1 and the whole queue is mixed.
      Collections.shuffle(queue.subList(queue.indexOf(current) + 1, queue.size()), random);
    } else if (!on && unshuffled != null) {
      // The copy has taken every add, remove and move since shuffle began, so it holds the same
      // entries.
      queue = unshuffled;
      unshuffled = null;
    }
  }

  public void repeat(int mode) {
    // Clamped to 0..2, so 5 becomes 2 (all) and -1 becomes 0.
    repeat = Math.max(0, Math.min(2, mode));
    publish();
  }

  public void jump(long entryId) {
    QueueEntry entry = find(entryId);
    // Only entries of the queue can be jumped to; an unknown id just republishes.
    if (entry != null) start(entry);
    publish();
  }

  /** The current entry stays. */
  public void remove(long entryId) {
    QueueEntry entry = find(entryId);
    if (entry == null || entry == current) return;
    queue.remove(entry);
    if (unshuffled != null) unshuffled.remove(entry);
    publish();
  }

  public void move(long entryId, long afterEntryId) {
    QueueEntry entry = find(entryId), after = find(afterEntryId);
    if (entry == null || after == null || entry == after) return;
    queue.remove(entry);
    // The index of after is taken once entry is out: [A, B, C, D] with A moved after C gives [B,
    // C, A, D].
    queue.add(queue.indexOf(after) + 1, entry);
    if (unshuffled != null) {
      unshuffled.remove(entry);
      unshuffled.add(unshuffled.indexOf(after) + 1, entry);
    }
    publish();
  }

  public void stop() {
    // Counted first, so any fetch already under way is discarded when it returns.
    stops++;
    getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
    player.release();
    queue = new ArrayList<>();
    // Shuffle stays on with an empty copy, so the next queue is shuffled too.
    if (unshuffled != null) unshuffled = new ArrayList<>();
    current = null;
    target = null;
    error = null;
    loading = false;
    // Published before leaving the foreground, so listeners see the empty state.
    publish();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public void onDestroy() {
    // shutdownNow interrupts a running fetch and drops queued ones.
    network.shutdownNow();
    player.release();
    main.removeCallbacks(tick);
    super.onDestroy();
  }

  private QueueEntry find(long entryId) {
    for (QueueEntry entry : queue) if (entry.id == entryId) return entry;
    return null;
  }

  private void start(QueueEntry entry) {
    current = entry;
    player.load(entry.songId, entry.durationMs);
    play();
  }

  /** Plays the loaded entry, with audio focus. */
  private void play() {
    getSystemService(AudioManager.class).requestAudioFocus(focus);
    player.play();
  }

  /** The next or previous entry; past either end it wraps under repeat all, else it stops. */
  private void step(int by) {
    if (current == null) return;
    int at = queue.indexOf(current) + by;
    // Under repeat all the index wraps: in 5 entries, one past the last gives 0 and one before the
    // first gives 4.
    if (repeat == 2) at = Math.floorMod(at, queue.size());
    if (at >= 0 && at < queue.size()) start(queue.get(at));
    else {
      // Past the end playback stops at the start of the last track.
      if (by > 0) player.pause();
      // A step back from the first entry does not pause; it restarts the current track from 0.
      player.seekTo(0);
    }
    publish();
  }

  private void ended() {
    // Repeat one restarts the same entry; the other modes step forward.
    if (repeat == 1) { start(current); publish(); } else step(1);
  }

  private void publish() {
    // At most one tick stays pending, and it repeats only while the player plays.
    main.removeCallbacks(tick);
    if (player.playing()) main.postDelayed(tick, 1000);
    Snapshot snapshot = new Snapshot(this);
    // A copy lets listeners remove themselves during the call.
    for (Listener listener : new ArrayList<>(listeners)) listener.changed(snapshot);
  }
}
