/*
 * Tests MusicService, MusicAccess and the podcast service directly, without an activity. play
 * sends a target through MusicService's static play or enqueue, then waits until loading ends with
 * either an error or the expected queue size. ids lists entry ids in queue order, so order checks
 * do not depend on titles, which can repeat. Track ends and expiries are reached by moving the
 * clock with Host.later, and the amounts chosen reveal the track lengths the tests rely on.
 */
package jp.soldeza.ftzine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.apple.android.sdk.authentication.SignIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicService;
import jp.soldeza.music.MusicTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The playback and session rules: the queue, repeat and shuffle, failures, sign-in, episodes. */
@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {
  private Host host;
  private MusicService music;

  @Before public void start() {
    host = new Host();
    music = host.music;
  }

  /** Plays or enqueues the target and waits until the queue holds that many entries. */
  private void play(String type, String id, int index, boolean next, boolean enqueue, int queued) {
    // Each target gets the fixed title "T"; the titles asserted later come from the catalog, not
    // from here.
    MusicTarget target = new MusicTarget(type, id, false, "T", "", null);
    if (enqueue) MusicService.enqueue(host.app, target, next); else MusicService.play(host.app, target, index);
    host.services();
    // Also stopping on an error lets a failing load return instead of waiting for a queue size
    // that never comes; the failure test passes 0.
    Host.until(() -> !host.tune.loading && (host.tune.error != null || host.tune.queue.size() == queued));
  }

  /**
   * Ids are unique per entry even when the same track appears twice, as enqueueStarts… asserts.
   */
  private List<Long> ids() {
    List<Long> ids = new ArrayList<>();
    for (MusicService.QueueEntry entry : host.tune.queue) ids.add(entry.id);
    return ids;
  }

  @Test public void theEndOfATrackFollowsRepeatAndShuffleKeepsTheCurrentEntry() {
    // Index 2 starts the album at its third track, Paper Moon.
    play("albums", "100001", 2, false, false, 3);
    assertEquals("Paper Moon", host.tune.title);
    assertEquals("https://music.apple.com/album/100001", host.tune.queue.get(0).albumUrl);
    assertEquals("900001", host.tune.queue.get(0).artistId);
    // 243 s takes Paper Moon past its end; with repeat off, nothing follows the last track, so
    // playback stops and the title stays.
    Host.later(243_000);
    // Off: playback stops at the start of the last track.
    assertFalse(host.tune.playing);
    assertEquals("Paper Moon", host.tune.title);
    // Repeat 2 lets next wrap from the last track back to the first.
    music.repeat(2);
    music.next();
    assertEquals("Morning Light", host.tune.title);
    // Repeat 1 replays the same track, so 215.5 s later it is still Morning Light and still
    // playing.
    music.repeat(1);
    Host.later(215_500);
    assertEquals("Morning Light", host.tune.title);
    assertTrue(host.tune.playing);
    Host.later(5_000);
    // Five seconds into the track, previous goes back to its start rather than to the track before
    // it.
    music.previous();
    assertEquals("Morning Light", host.tune.title);
    assertTrue(host.tune.positionMs < 1_000);
    List<Long> order = ids();
    music.next();
    long current = host.tune.currentEntryId;
    // Shuffling must keep the current entry current, the first id first and the same set of ids;
    // turning shuffle off restores the exact earlier order.
    music.shuffle(true);
    assertEquals(current, host.tune.currentEntryId);
    assertEquals(order.get(0), ids().get(0));
    assertEquals(order.size(), ids().size());
    assertTrue(ids().containsAll(order));
    music.shuffle(false);
    assertEquals(order, ids());
  }

  @Test public void enqueueStartsAnEmptyQueueAndTheCurrentEntryCantBeRemoved() {
    // Enqueueing into an empty queue starts playback instead of only adding.
    play("songs", "200006", 0, false, true, 1);
    assertEquals("Blue Hour", host.tune.title);
    assertTrue(host.tune.playing);
    play("albums", "100004", 0, true, true, 3);
    // The titles show this second play-next insert landing after the first insert's tracks, not
    // directly after the current entry.
    play("songs", "200001", 0, true, true, 4);
    List<String> titles = new ArrayList<>();
    for (MusicService.QueueEntry entry : host.tune.queue) titles.add(entry.title);
    assertEquals(List.of("Blue Hour", "Morning Light", "Blue Hour", "Quiet Rain"), titles);
    assertNotEquals(ids().get(0), ids().get(2));
    // Removing the current entry is refused, so the size stays 4.
    music.remove(host.tune.currentEntryId);
    assertEquals(4, ids().size());
    List<Long> before = ids();
    // A move under shuffle keeps its place once shuffle is off.
    music.shuffle(true);
    music.move(before.get(1), before.get(3));
    music.shuffle(false);
    // With ids [a, b, c, d], moving b after d gives [a, c, d, b], and that order survives turning
    // shuffle off.
    assertEquals(List.of(before.get(0), before.get(2), before.get(3), before.get(1)), ids());
    music.remove(before.get(2));
    // Removing c from [a, c, d, b] leaves [a, d, b].
    assertEquals(List.of(before.get(0), before.get(3), before.get(1)), ids());
  }

  @Test public void aFailedLoadLeavesAnErrorThatPlayRetriesAndStopEmptiesTheSnapshot() {
    MusicAccess access = MusicAccess.get(host.app);
    String token = ReflectionHelpers.getField(access, "developerToken");
    // A wrong developer token makes the catalog load fail; the real token is kept to put back
    // later.
    ReflectionHelpers.setField(access, "developerToken", "wrong-token");
    play("albums", "100001", 0, false, false, 0);
    assertEquals("曲を読み込めませんでした。接続状態を確認して再試行してください。", host.tune.error);
    assertTrue(host.tune.queue.isEmpty());
    // Once the catalog answers, 再生 loads the target again.
    ReflectionHelpers.setField(access, "developerToken", token);
    // With an error and no queue, toggle loads the same target again.
    music.toggle();
    Host.until(() -> host.tune.playing);
    assertEquals("Morning Light", host.tune.title);
    // stop clears both the target and the error.
    music.stop();
    assertNull(host.tune.target);
    assertNull(host.tune.error);
  }

  @Test public void signInFailuresChangeOnlyTheMessageAndASessionChangeRaisesTheGeneration() throws Exception {
    MusicAccess access = MusicAccess.get(host.app);
    assertTrue(access.status().configured);
    MusicAccess.Status before = access.status();
    // A sign-in answered with an error extra changes the message only: still not connected,
    // generation still 0, yet a new Status object, so anyone comparing instances sees a change.
    access.handleAuthResult(Activity.RESULT_OK, new Intent().putExtra(SignIn.EXTRA_ERROR, "denied"));
    assertEquals("Apple Musicに接続できませんでした。もう一度お試しください。", access.status().message);
    assertFalse(access.status().connected);
    assertEquals(0, access.sessionGeneration());
    assertTrue(before != access.status());
    // A user token connects and raises the session generation to 1.
    access.handleAuthResult(Activity.RESULT_OK, new Intent().putExtra(SignIn.EXTRA_USER_TOKEN, "u"));
    Host.until(() -> access.status().connected);
    assertEquals(1, access.sessionGeneration());
    // The user token outlives a restart of the app's process.
    ReflectionHelpers.setStaticField(MusicAccess.class, "instance", null);
    assertTrue(MusicAccess.get(host.app).status().connected);
    // After disconnecting, the generation read from the singleton is still 1.
    MusicAccess.get(host.app).disconnect();
    assertEquals(1, MusicAccess.get(host.app).sessionGeneration());
    assertFalse(MusicAccess.get(host.app).status().connected);
    // A query of only spaces is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> CatalogItem.search(access, "   "));
  }

  @Test public void aNewEpisodeReplacesThePlayingOneAndAnUnplayableOneLeavesAnError() {
    // The shadow player fails to prepare this one URL with an IOException.
    ShadowMediaPlayer.addException(DataSource.toDataSource("https://a.example/broken.mp3"), new IOException("unplayable"));
    // Both starts carry a 30 s position; the second episode replaces the first and starts at that
    // position.
    for (String url : new String[] {"https://a.example/1.mp3", "https://a.example/2.mp3"}) {
      host.podcast.onStartCommand(new Intent("jp.soldeza.ftzine.PODCAST_PLAY").putExtra("title", url)
          .putExtra("url", url).putExtra("positionMs", 30_000L), 0, 1);
    }
    Host.idle();
    assertEquals("https://a.example/2.mp3", host.podcast.snapshot().url);
    assertEquals(30_000, host.podcast.snapshot().positionMs);
    assertTrue(host.podcast.snapshot().playing);
    // A seek past the end is clamped to 600_000 ms, the length the shadow player reports here.
    host.podcast.seek(700_000);
    Host.idle();
    assertEquals(600_000, host.podcast.snapshot().positionMs);
    // A stream error keeps the place; a seek loads the episode again there.
    shadowOf((MediaPlayer) ReflectionHelpers.getField(host.podcast, "player")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertEquals(600_000, host.podcast.snapshot().positionMs);
    host.podcast.seek(120_000);
    Host.idle();
    assertTrue(host.podcast.snapshot().playing);
    assertEquals(120_000, host.podcast.snapshot().positionMs);
    // The broken URL leaves an error message and playback stopped.
    host.podcast.onStartCommand(new Intent("jp.soldeza.ftzine.PODCAST_PLAY").putExtra("url", "https://a.example/broken.mp3")
        .putExtra("positionMs", 30_000L), 0, 1);
    assertEquals("Podcastを再生できませんでした。接続を確認してください。", host.podcast.snapshot().error);
    assertFalse(host.podcast.snapshot().playing);
    // Once the URL serves, 再生 loads the episode again from where it was.
    ShadowMediaPlayer.resetStaticState();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    host.podcast.toggle();
    Host.idle();
    assertTrue(host.podcast.snapshot().playing);
    assertEquals(30_000, host.podcast.snapshot().positionMs);
  }
}
