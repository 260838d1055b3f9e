package jp.soldeza.ftzine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric: the two services registered for binding and handed
 * the intents that start them, MediaPlayer's media info, audio focus taken from its holder, and
 * the main looper idled while the app's threads work. Also reads and taps what the screen shows.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final PodcastService podcast;
  final MusicService music;
  /** What the music service last told its listeners. */
  MusicService.Snapshot tune;
  /** The request that holds audio focus. */
  private static AudioFocusRequest focus;

  Host() {
    focus = null;
    // One MusicAccess per app; each run has a new app.
    ReflectionHelpers.setStaticField(MusicAccess.class, "instance", null);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    podcast = Robolectric.setupService(PodcastService.class);
    music = Robolectric.setupService(MusicService.class);
    music.addListener(snapshot -> tune = snapshot);
    ShadowApplication shadow = shadowOf(app);
    for (Class<?> type : new Class<?>[] {PodcastService.class, MusicService.class}) {
      shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
          (type == PodcastService.class ? podcast : music).onBind(null));
    }
  }

  /** Runs the services that the app started. */
  void services() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
      if (intent.getComponent().getClassName().equals(PodcastService.class.getName())) podcast.onStartCommand(intent, 0, 1);
      else music.onStartCommand(intent, 0, 1);
    }
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    focus();
  }

  static void later(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    focus();
  }

  /** As the system does, a player that asks for audio focus takes it from the one that held it. */
  private static void focus() {
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    ShadowAudioManager.AudioFocusRequest last = shadowOf(audio).getLastAudioFocusRequest();
    if (last == null || last.audioFocusRequest == focus) return;
    if (focus != null) focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    focus = last.audioFocusRequest;
  }

  static void until(BooleanSupplier done) {
    long end = System.nanoTime() + 20_000_000_000L;
    while (true) {
      idle();
      if (done.getAsBoolean()) return;
      if (System.nanoTime() > end) fail("timed out");
      try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
    }
  }

  /** Every view on screen, with the rows of each list built from its adapter. */
  static List<View> views(Activity activity) { return views(activity.getWindow().getDecorView()); }

  static List<View> views(View root) {
    List<View> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View view, List<View> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    out.add(view);
    if (view instanceof AbsListView) {
      AbsListView list = (AbsListView) view;
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        // Laid out as the list would, so that views that show on layout do.
        View row = list.getAdapter().getView(i, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        collect(row, out);
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /**
   * The view with this text among those that the window itself lays out, not copies built from
   * an adapter: each list is scrolled row by row until one of its rows holds it.
   */
  static View laidOut(Activity activity, String label) {
    for (View view : views(activity)) {
      if (!(view instanceof AbsListView)) continue;
      for (int i = 0; i < ((AbsListView) view).getCount(); i++) {
        ((AbsListView) view).setSelection(i);
        idle();
        View found = inWindow(view, label);
        if (found != null) return found;
      }
    }
    throw new AssertionError("not laid out: " + label);
  }

  private static View inWindow(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = inWindow(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

  static String text(View root) {
    StringBuilder out = new StringBuilder();
    for (View view : views(root)) if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    return out.toString();
  }

  static void tap(Activity activity, String label) { tap(activity, label, 0); }

  /** Taps the view whose text is the given one, or the row that holds it, after skipping some. */
  static void tap(Activity activity, String label, int skip) {
    for (View view : views(activity)) {
      if (!(view instanceof TextView) || !((TextView) view).getText().toString().equals(label)) continue;
      for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
        if (at.hasOnClickListeners() && skip-- == 0) { at.performClick(); idle(); return; }
        if (at.hasOnClickListeners()) break;
      }
    }
    fail("nothing to tap: " + label + "\n" + text(activity));
  }

  /** How many article-view events the stub server has taken. */
  static int viewEvents() {
    try (InputStream input = new URL("https://editor.magazine.example/api/public/article-views").openStream()) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getInt("received");
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  static void type(Activity activity, String query) {
    for (View view : views(activity)) if (view instanceof EditText) ((EditText) view).setText(query);
  }

  static <T extends Activity> T launch(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static Intent started(Activity activity) {
    idle();
    return shadowOf(activity).getNextStartedActivity();
  }
}
