/*
 * Robolectric tests drive MusicActivity, and MainActivity where both share state, through the Host
 * helper. Each test gets a fresh Host in start, opens screens with an intent extra, then taps
 * views by their label and asserts on the screen's joined text. connect runs the Apple Music
 * sign-in round trip, which in-app playback needs first. Playback checks read the service's state
 * from host.tune after host.services(). One test rewrites Build.SUPPORTED_ABIS, so device puts
 * back the value saved in abis after every test.
 */
package jp.soldeza.ftzine;

import static jp.soldeza.ftzine.Host.tap;
import static jp.soldeza.ftzine.Host.text;
import static jp.soldeza.ftzine.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.apple.android.sdk.authentication.SignIn;

import java.util.ArrayList;
import java.util.List;

import jp.soldeza.music.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
  private static final String ALBUM = "https://music.apple.com/jp/album/first-light/100001";
  private Host host;

  /**
   * Read when each test instance is built, so it holds the ABIs as they were before that test
   * changed anything.
   */
  private final String[] abis = Build.SUPPORTED_ABIS;

  @Before public void start() { host = new Host(); }

  /**
   * Without this, the arm64-v8a value set by inAppPlaybackQueueAndPlayer would stay in the static
   * field and change which playback path later tests take.
   */
  @After public void device() { ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis); }

  /**
   * A null extra gives a plain launch with no extra.
   */
  private MusicActivity open(String extra, String value) {
    Intent intent = new Intent(host.app, MusicActivity.class);
    if (extra != null) intent.putExtra(extra, value);
    MusicActivity music = Host.launch(MusicActivity.class, intent);
    // Waits for the loading text to go, so callers assert on loaded content rather than on the
    // placeholder.
    until(() -> !text(music).contains("読み込み中…"));
    return music;
  }

  /**
   * Taps 接続, checks that the activity started for a result is the SignIn action, answers it with
   * RESULT_OK and a user token, then waits for the connected status naming storefront jp.
   */
  private void connect(MusicActivity music) {
    tap(music, "接続");
    Intent signIn = shadowOf(music).getNextStartedActivityForResult().intent;
    assertEquals(SignIn.ACTION, signIn.getAction());
    shadowOf(music).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(SignIn.EXTRA_USER_TOKEN, "user-token-1"));
    until(() -> text(music).contains("Apple Musicに接続しています（ストア: jp）。"));
  }

  /**
   * Typing alone must not search; the results appear only after the clock moves on.
   */
  @Test public void searchRunsAfterAPauseInTyping() {
    MusicActivity music = open(null, null);
    Host.type(music, "sample");
    // Runs only what is due now; because the results are still missing afterwards, the search is
    // shown to be delayed rather than immediate.
    Host.idle();
    assertFalse(text(music).contains("Morning Light"));
    // Advancing 400 ms is enough for the delayed search to run.
    Host.later(400);
    until(() -> text(music).contains("Morning Light"));
    assertTrue(text(music).contains("First Light\nSample Artist"));
    // Recreated with the player open over the search or an artist: closing the player loads them.
    for (String[] screen : new String[][] {{"query", "sample", "Morning Light"}, {"artistId", "900001", "Night Drive"}}) {
      // Mimics saved state as if the activity had been recreated: the screen's key and value, plus
      // "player" set to true.
      Bundle saved = new Bundle();
      saved.putString(screen[0], screen[1]);
      saved.putBoolean("player", true);
      // setup(saved) hands the bundle to the recreated activity as its saved instance state.
      MusicActivity again = Robolectric.buildActivity(MusicActivity.class, new Intent(host.app, MusicActivity.class)).setup(saved).get();
      // Tapping ⌄ closes the player, and the screen under it must then load the title given in
      // screen[2].
      tap(again, "⌄");
      until(() -> text(again).contains(screen[2]));
    }
  }

  @Test public void detailOfAnAlbumSongPlaylistAndTuneCoreLink() {
    // The repository is loaded before the album opens; the assertions below expect the editorial
    // text on the page.
    new ContentRepository(host.app).load();
    MusicActivity album = open("url", ALBUM);
    String shown = text(album);
    // Every page of tracks, the editorial notes before the catalog's, the artist.
    for (String line : new String[] {"First Light", "Sample Artist ›", "Morning Light", "Tidal", "Paper Moon",
        "Sample Artistが初めてバンド編成で録音したEP。", "保存", "Apple Musicで聴く"}) {
      assertTrue(line, shown.contains(line));
    }
    // Saving flips the button's label to 保存を解除.
    tap(album, "保存");
    until(() -> text(album).contains("保存を解除"));
    // An edition refresh, as its expiry starts one, that a stop cuts short runs again on start.
    ActivityController<MusicActivity> notes = Robolectric.buildActivity(MusicActivity.class, new Intent(host.app, MusicActivity.class).putExtra("url", ALBUM)).setup();
    until(() -> text(notes.get()).contains("Sample Artistが初めてバンド編成で録音したEP。"));
    // The activity is paused before the refresh, so the refresh runs while the screen is not
    // active.
    notes.pause();
    // refreshEditorial is private, so it is called by reflection; right after the call the note is
    // gone from the screen.
    ReflectionHelpers.callInstanceMethod(notes.get(), "refreshEditorial");
    assertFalse(text(notes.get()).contains("Sample Artistが初めてバンド編成で録音したEP。"));
    // Stopping and starting again must rerun the interrupted refresh, which brings the note back.
    notes.stop().restart().resume();
    until(() -> text(notes.get()).contains("Sample Artistが初めてバンド編成で録音したEP。"));
    // The ?i= parameter picks one song out of the album; its artists are shown joined with " & ".
    MusicActivity song = open("url", ALBUM + "?i=200002");
    assertTrue(text(song).contains("Tidal\nSample Artist & Aoi Mizuno"));
    // The album button starts a new MusicActivity whose url extra carries the album link without
    // the storefront.
    tap(song, "アルバムを表示");
    assertEquals("https://music.apple.com/album/100001", Host.started(song).getStringExtra("url"));
    MusicActivity playlist = open("url", "https://music.apple.com/jp/playlist/ftz-records-works/pl.u-KVXBY7JuZkXDAdA");
    assertTrue(text(playlist).contains("FTZ records WORKS\nFTZ\n"));
    assertTrue(text(playlist).contains("FTZ recordsの作品をまとめたプレイリスト。"));
    // A TuneCore redirect link must resolve to the Apple Music song it points to.
    MusicActivity tuneCore = open("url", "https://www.tunecore.co.jp/to/apple_music/1001");
    assertTrue(text(tuneCore).contains("Night Drive\nSample Artist"));
  }

  /**
   * Beyond the plain artist page, two launch flags are covered: artistLookup, which only forwards
   * to the artist, and credits, which shows a song's details.
   */
  @Test public void artistPageLookupAndCredits() {
    MusicActivity artist = open("artistId", "900001");
    assertTrue(text(artist).contains("Harbor Lights") && text(artist).contains("Night Drive"));
    Intent lookup = new Intent(host.app, MusicActivity.class).putExtra("url", "https://music.apple.com/song/200001")
        .putExtra("artistLookup", true);
    MusicActivity lookingUp = Host.launch(MusicActivity.class, lookup);
    // The lookup screen finishes itself after starting the artist page, whose intent carries
    // artistId 900001.
    until(lookingUp::isFinishing);
    assertEquals("900001", Host.started(lookingUp).getStringExtra("artistId"));
    Intent credits = new Intent(host.app, MusicActivity.class).putExtra("url", "https://music.apple.com/song/200002")
        .putExtra("credits", true);
    MusicActivity credit = Host.launch(MusicActivity.class, credits);
    until(() -> text(credit).contains("Credits & Details"));
    for (String line : new String[] {"関連アーティスト · Sample Artist", "関連アーティスト · Aoi Mizuno", "作曲者 · Ken Tanaka",
        "ISRC\nJPFT02600002", "ジャンル\nJ-Pop"}) {
      assertTrue(line, text(credit).contains(line));
    }
  }

  @Test public void connectAndDisconnectChangeTheStatusOnBothScreens() {
    MainActivity main = Host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
    tap(main, "検索");
    Host.type(main, "blue");
    // While no account is connected, the search on the main screen shows this prompt.
    assertTrue(text(main).contains("Apple Musicの接続を確認"));
    MusicActivity music = open(null, null);
    tap(music, "接続");
    // A cancelled sign-in comes back with null data and only sets the cancel message.
    shadowOf(music).receiveResult(shadowOf(music).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(text(music).contains("Apple Musicへの接続をキャンセルしました。"));
    connect(music);
    assertFalse(text(main).contains("Apple Musicの接続を確認"));
    // When already connected, 接続 asks for confirmation; the positive button disconnects.
    tap(music, "接続");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets the disconnect reach both screens before their texts are read.
    Host.idle();
    assertTrue(text(music).contains("Apple Musicとの接続を解除しました。"));
    assertTrue(text(main).contains("Apple Musicの接続を確認"));
  }

  @Test public void inAppPlaybackQueueAndPlayer() {
    // Reports a 64-bit ARM device; withoutInAppPlaybackTheAppleMusicAppPlays keeps the default
    // ABIs and gets the external app instead.
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
    MusicActivity album = open("url", ALBUM);
    connect(album);
    until(() -> text(album).contains("Paper Moon"));
    // An episode is started first, so the album can be seen taking audio focus from it.
    host.podcast.onStartCommand(new Intent("jp.soldeza.ftzine.PODCAST_PLAY").putExtra("url", "https://a.example/1.mp3"), 0, 1);
    Host.idle();
    tap(album, "Tidal");
    host.services();
    until(() -> "Tidal".equals(host.tune.title) && host.tune.playing);
    // The album takes audio focus from the episode, and runs in the foreground.
    assertFalse(host.podcast.snapshot().playing);
    assertFalse(shadowOf(host.music).isForegroundStopped());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, host.music.getForegroundServiceType());
    tap(album, "最後に追加");
    host.services();
    // The album's three tracks are appended, so the queue grows from 3 to 6.
    until(() -> host.tune.queue.size() == 6);
    tap(album, "次に再生");
    host.services();
    // The three tracks go in after the current entry, which is Tidal at index 1, so the queue
    // grows to 9 and index 2 is Morning Light, the album's first track.
    until(() -> host.tune.queue.size() == 9);
    assertEquals("Morning Light", host.tune.queue.get(2).title);
    // The mini bar opens the player.
    tap(album, "Tidal", 1);
    String player = text(album);
    assertTrue(player.contains("NOW PLAYING") && player.contains("シャッフル：オフ") && player.contains("リピート：オフ"));
    tap(album, "次の曲");
    assertEquals("Morning Light", host.tune.title);
    tap(album, "前の曲");
    assertEquals("Tidal", host.tune.title);
    tap(album, "再生／一時停止");
    assertFalse(host.tune.playing);
    for (View view : Host.views(album)) {
      if (view instanceof SeekBar) {
        ((SeekBar) view).setProgress(60_000);
        shadowOf((SeekBar) view).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) view);
      }
    }
    assertEquals(60_000, host.tune.positionMs);
    // From off, one tap sets repeat to 1.
    tap(album, "リピート：オフ");
    assertEquals(1, host.tune.repeat);
    tap(album, "シャッフル：オフ");
    assertTrue(text(album).contains("シャッフル：オン"));
    tap(album, "シャッフル：オン");
    tap(album, "Paper Moon");
    assertEquals("Paper Moon", host.tune.title);
    // The last entry's menu: 削除; the first one's: 移動 after the second.
    List<MusicService.QueueEntry> queue = new ArrayList<>(host.tune.queue);
    tap(album, "⋯", queue.size() - 1);
    // Item 3 of the entry menu removes the entry, taking the queue from 9 to 8.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    assertEquals(8, host.tune.queue.size());
    tap(album, "⋯", 0);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // After the move, the entry that was first is expected at index 1.
    assertEquals(queue.get(0).id, host.tune.queue.get(1).id);
    // While something plays, the main screen lists it, and tapping that row opens MusicActivity
    // with the player extra set.
    MainActivity main = Host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
    assertTrue(text(main).contains("Paper Moon\n"));
    tap(main, "Paper Moon");
    assertTrue(Host.started(main).getBooleanExtra("player", false));
    // Ending playback clears the target, stops the foreground service, finishes the player's
    // activity and removes the row from the main screen.
    tap(album, "再生を終了");
    assertNull(host.tune.target);
    assertTrue(shadowOf(host.music).isForegroundStopped());
    assertTrue(album.isFinishing());
    assertFalse(text(main).contains("Paper Moon\n"));
  }

  /**
   * With the default ABIs, listening goes to the Apple Music app by package, with the album URL as
   * the intent's data.
   */
  @Test public void withoutInAppPlaybackTheAppleMusicAppPlays() {
    MusicActivity album = open("url", ALBUM);
    tap(album, "Apple Musicで聴く");
    Intent listen = Host.started(album);
    assertEquals("com.apple.android.music", listen.getPackage());
    assertEquals("https://music.apple.com/album/100001", listen.getDataString());
    // The player screen opened directly explains that music plays in the Apple Music app and
    // offers to open it.
    MusicActivity player = Host.launch(MusicActivity.class, new Intent(host.app, MusicActivity.class).putExtra("player", true));
    assertTrue(text(player).contains("音楽はApple Musicアプリで再生します。"));
    tap(player, "Apple Musicアプリで開く");
    assertEquals("com.apple.android.music", Host.started(player).getPackage());
  }
}
