/*
 * Drives MainActivity end to end under Robolectric. Host sets up the podcast and music services,
 * runs the main looper and finds views by their text; until polls for up to 20 seconds, idling the
 * looper while the app's threads fetch. text joins the text of every visible TextView with
 * newlines, so a check such as "\n更新\n" matches a whole line. Screens are opened with tap and left
 * with onBackPressed, and Host.started returns the intent that a tap launched.
 */
package jp.soldeza.ftzine;

import static jp.soldeza.ftzine.Host.tap;
import static jp.soldeza.ftzine.Host.text;
import static jp.soldeza.ftzine.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicService;
import jp.soldeza.music.MusicTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Host host;
  private ActivityController<MainActivity> controller;
  /**
   * Reassigned after each recreate, so later taps reach the new instance.
   */
  private MainActivity activity;

  @Before public void start() {
    host = new Host();
    // The start: the manifest's launcher intent, and the four feeds loaded.
    Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage("jp.soldeza.ftzine");
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activity = controller.get();
    // Setup waits for the report title, which appears once the feeds have loaded.
    until(() -> text(activity).contains("REPORT | Live"));
  }

  @Test public void homeShowsTheFourFeedsAndReloads() {
    String home = text(activity);
    for (String shown : new String[] {"Sample Artist 冬のツアー・レポート", "NEW MUSIC", "First Light", "Harbor Lights",
        "FTZone!!", "FTZ records WORKS", "FTZone!! Winter & Snow", "PODCAST", "FTZ Radio", "PICK UP",
        "INTERVIEW | Sample Artist、バンドで録った冬のEP", "NEW ARTICLES", "REPORT | Live | Sample Artist、冬のツアー最終公演"}) {
      assertTrue(shown, home.contains(shown));
    }
    // There is no stale-content notice, since every feed came from the network.
    assertFalse(home.contains("保存済みの内容を表示しています"));
    // The header of the home screen holds the mark; the lists hold 更新.
    tap(activity, "NEWS");
    tap(activity, "更新");
    // During a reload the button reads 更新中; waiting for 更新 as its own line waits for the reload to
    // end.
    assertTrue(text(activity).contains("更新中"));
    until(() -> text(activity).contains("\n更新\n"));
    assertTrue(text(activity).contains("REPORT | Live"));
    // An edition refresh, as its expiry starts one, that a stop cuts short runs again on start.
    activity.onBackPressed();
    controller.pause();
    // Called by reflection while the activity is paused, as an expiry would start it. The stop,
    // restart and resume must run the refresh again, or the notice would never go away.
    ReflectionHelpers.callInstanceMethod(activity, "refreshEditorial");
    assertTrue(text(activity).contains("公開情報を更新しています。"));
    controller.stop().restart().resume();
    until(() -> !text(activity).contains("公開情報を更新しています。"));
  }

  @Test public void listsShowNewsReleasesPlaylistsAndShows() {
    tap(activity, "NEWS");
    assertTrue(text(activity).contains("Aoi Mizuno、新作『Blue Hour』を配信"));
    activity.onBackPressed();
    tap(activity, "RELEASE");
    String releases = text(activity);
    // Deduplicated: the distribution copy of First Light joins the release one.
    assertEquals(releases.indexOf("First Light\n"), releases.lastIndexOf("First Light\n"));
    assertTrue(releases.contains("Night Drive") && releases.contains("Harbor Lights") && releases.contains("Blue Hour"));
    activity.onBackPressed();
    tap(activity, "FTZone!! — プレイリスト");
    assertTrue(text(activity).contains("FTZone!! PLAYLIST\n") && text(activity).contains("FTZone!! Winter & Snow"));
    activity.onBackPressed();
    tap(activity, "PODCAST");
    assertTrue(text(activity).contains("FTZ Radio\nFTZ records"));
  }

  @Test public void anArticleOpenedWithTheSwitchOnSendsOneViewEvent() {
    tap(activity, "ライブラリ");
    tap(activity, "匿名の記事閲覧数の送信：オフ");
    // The switch lives in the dialog's own window, so the walk starts from the dialog's decor
    // view.
    for (View view : Host.views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())) {
      if (view instanceof Switch) ((Switch) view).setChecked(true);
    }
    assertTrue(text(activity).contains("匿名の記事閲覧数の送信：オン"));
    // The count is read from the stub server before the article opens, and the wait then needs
    // exactly one more event.
    int before = Host.viewEvents();
    tap(activity, "HOME");
    tap(activity, "REPORT | Live | Sample Artist、冬のツアー最終公演");
    assertTrue(text(activity).contains("全十八曲を演奏した。"));
    until(() -> Host.viewEvents() == before + 1);
  }

  @Test public void releaseDetailShowsLinksNotesTracksAndSources() {
    tap(activity, "First Light");
    String detail = text(activity);
    for (String shown : new String[] {"Spotify", "Apple Music", "YouTube", "Morning Light  ·  Sample Artist",
        "Paper Moon  ·  Sample Artist", "出典", "FTZ records プレスリリース"}) {
      assertTrue(shown, detail.contains(shown));
    }
    // The button as the real list lays it out, with a size that a finger can hit.
    View more = Host.laidOut(activity, "さらに表示");
    assertTrue(more.getWidth() > 0 && more.getHeight() > 0);
    more.performClick();
    AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
    String full = Host.text(notes.getWindow().getDecorView());
    assertTrue(full.contains("ほぼ一発録りで行われました。") && full.contains("FTZ インタビュー: Sample Artist"));
    notes.dismiss();
    tap(activity, "Morning Light  ·  Sample Artist");
    Intent listen = Host.started(activity);
    // Tapping a track goes to the Apple Music app by package name, with the song's own URL.
    assertEquals("com.apple.android.music", listen.getPackage());
    assertEquals("https://music.apple.com/song/200001", listen.getDataString());
    String[] extras = {"url", "artistLookup", "credits"};
    // The three items of the ⋯ menu each start MusicActivity with one extra, in the order url,
    // artistLookup, credits. The first item carries the album URL and the other two carry the song
    // URL.
    for (int item = 0; item < 3; item++) {
      tap(activity, "⋯");
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
      Intent music = Host.started(activity);
      assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
      assertTrue(music.hasExtra(extras[item]));
      assertEquals(item == 0 ? "https://music.apple.com/album/100001" : "https://music.apple.com/song/200001",
          music.getStringExtra("url"));
    }
    tap(activity, "FTZ records プレスリリース");
    assertEquals("https://www.label.example/press/first-light", Host.started(activity).getDataString());
  }

  @Test public void playlistDetailOpensAppleMusicAndSpotify() {
    tap(activity, "FTZ records WORKS");
    tap(activity, "Apple Musicで聴く");
    Intent music = Host.started(activity);
    assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
    // The playlist link reaches MusicActivity as it stands, slug included.
    assertEquals("https://music.apple.com/jp/playlist/ftz-records-works/pl.u-KVXBY7JuZkXDAdA", music.getStringExtra("url"));
    tap(activity, "Spotifyで聴く");
    Intent spotify = Host.started(activity);
    // Spotify opens through a plain view intent.
    assertEquals(Intent.ACTION_VIEW, spotify.getAction());
    assertEquals("https://open.spotify.com/playlist/62pnS2szMPE2Sv4C3e8lS9", spotify.getDataString());
  }

  @Test public void showEpisodesAndEpisodeDetail() {
    tap(activity, "PODCAST");
    tap(activity, "FTZ Radio");
    assertTrue(text(activity).contains("#2 音源準備中"));
    tap(activity, "#1 冬の新譜を聴く");
    String episode = text(activity);
    for (String shown : new String[] {"EP『First Light』を全曲紹介。", "再生", "オープニング", "First Lightの話", "TRANSCRIPT",
        "こんにちは、FTZ Radioです。"}) {
      assertTrue(shown, episode.contains(shown));
    }
    activity.onBackPressed();
    tap(activity, "#2 音源準備中");
    // Episode #2 has no audio, so its page shows a notice in place of the player.
    assertTrue(text(activity).contains("現在、このエピソードの音源は公開されていません。"));
  }

  @Test public void podcastPlayerPlaysSeeksPausesAndStops() {
    // An album starts first, and host.services delivers its start intent, so the episode below has
    // to take audio focus from it.
    MusicService.play(host.app, new MusicTarget("albums", "100001", false, "First Light", "", null), 0);
    host.services();
    until(() -> host.tune.playing);
    tap(activity, "PODCAST");
    tap(activity, "FTZ Radio");
    tap(activity, "#1 冬の新譜を聴く");
    tap(activity, "再生");
    // Delivers the podcast service's start intent and idles, so audio focus passes from the album
    // to the episode.
    host.services();
    // The episode takes audio focus from the album, so its bar shows alone.
    assertFalse(host.tune.playing);
    assertEquals("一時停止", miniToggle());
    // Five seconds of playback pass on the looper's clock.
    Host.later(5_000);
    tap(activity, "#1 冬の新譜を聴く");
    assertTrue(text(activity).contains("NOW PLAYING"));
    tap(activity, "15秒進む");
    // Five seconds played plus a 15-second skip gives 20,000 ms, which may be off by up to 1.1 s.
    assertEquals(20_000, host.podcast.snapshot().positionMs, 1_100);
    tap(activity, "15秒戻る");
    tap(activity, "再生／一時停止");
    assertFalse(host.podcast.snapshot().playing);
    // Going back 15 seconds returns to 0:05; 10:00 is the 600,000 ms duration that Host gives
    // every MediaPlayer source.
    assertTrue(text(activity), text(activity).contains("0:05 / 10:00"));
    tap(activity, "FTZ Radio");
    assertEquals("s-1", Host.started(activity).getStringExtra("showId"));
    // A swipe down closes the player.
    PlayerPanel panel = null;
    for (View view : Host.views(activity)) if (view instanceof PlayerPanel) panel = (PlayerPanel) view;
    // The finger goes down at y 100 and comes up at y 600 50 ms later, a 500-pixel drag downward.
    panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    panel.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 600, 0));
    assertFalse(text(activity).contains("NOW PLAYING"));
    tap(activity, "First Lightの話");
    // Tapping a chapter seeks the paused episode to that chapter's start.
    assertEquals(95_500, host.podcast.snapshot().positionMs);
    // 再生 on the page of the paused episode plays on from there.
    tap(activity, "再生");
    host.services();
    assertTrue(host.podcast.snapshot().playing);
    assertEquals(95_500, host.podcast.snapshot().positionMs, 100);
    tap(activity, "#1 冬の新譜を聴く");
    tap(activity, "再生を終了");
    // Ending playback clears the URL and takes the pause button off the mini bar.
    assertNull(host.podcast.snapshot().url);
    assertFalse(text(activity).contains("一時停止"));
  }

  @Test public void searchFindsFtzItemsAndAppleMusicOnesNotShownUnderFtz() {
    tap(activity, "検索");
    Host.type(activity, "blue hour");
    // The search waits out a delay, so the looper's clock moves 400 ms before the wait for Apple
    // Music results.
    Host.later(400);
    until(() -> !text(activity).contains("Apple Musicを検索中…"));
    String found = text(activity);
    // The FTZ section is the text between the FTZ header and the Apple Music header.
    String ftz = found.substring(found.indexOf("\nFTZ\n"), found.indexOf("\nApple Music\n"));
    assertTrue(ftz.contains("Aoi Mizuno、新作『Blue Hour』を配信") && ftz.contains("Blue Hour\nAoi Mizuno"));
    // The album is a link of the FTZ release, so only the song stays under Apple Music.
    String apple = appleMusic();
    // There is a single match, because the album form of Blue Hour is dropped from the Apple Music
    // section.
    assertEquals(apple.indexOf("Blue Hour\nAoi Mizuno"), apple.lastIndexOf("Blue Hour\nAoi Mizuno"));
    assertTrue(apple.contains("Blue Hour\nAoi Mizuno"));
    String token = ReflectionHelpers.getField(MusicAccess.get(activity), "developerToken");
    // A wrong developer token set by reflection makes the Apple Music request fail and brings up
    // the retry button; the real token is put back before the retry.
    ReflectionHelpers.setField(MusicAccess.get(activity), "developerToken", "wrong-token");
    Host.type(activity, "quiet rain");
    Host.later(400);
    until(() -> text(activity).contains("Apple Musicの検索を再試行"));
    ReflectionHelpers.setField(MusicAccess.get(activity), "developerToken", token);
    tap(activity, "Apple Musicの検索を再試行");
    Host.later(400);
    until(() -> text(activity).contains("Quiet Rain"));
    // Left within the delay: the search runs on the return.
    Host.type(activity, "night");
    // The query is typed and the activity stopped within the delay; the clock moves while it is
    // stopped, and after resume the search still runs.
    controller.pause().stop();
    Host.later(400);
    controller.restart().resume();
    Host.later(400);
    until(() -> appleMusic().contains("Night Drive\nSample Artist"));
  }

  @Test public void librarySavesItemsAndLinksThePrivacyPolicy() {
    tap(activity, "REPORT | Live | Sample Artist、冬のツアー最終公演");
    tap(activity, "保存");
    until(() -> text(activity).contains("保存を解除"));
    tap(activity, "ライブラリ");
    assertTrue(text(activity).contains("REPORT | Live | Sample Artist、冬のツアー最終公演"));
    tap(activity, "プライバシーポリシー");
    assertEquals("https://privacy.zine.example/policy.html", Host.started(activity).getDataString());
  }

  @Test public void officialPageShareAndServiceLinks() {
    tap(activity, "REPORT | Live | Sample Artist、冬のツアー最終公演");
    tap(activity, "公式ページを開く");
    assertEquals("https://www.label.example/news/a-101", Host.started(activity).getDataString());
    tap(activity, "共有");
    // The chooser wraps the send intent, whose text ends with the article URL on its own line.
    Intent share = Host.started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://www.label.example/news/a-101"));
    tap(activity, "配信サービス");
    // The article's service link opens MusicActivity with the album URL.
    assertEquals("https://music.apple.com/jp/album/first-light/100001", Host.started(activity).getStringExtra("url"));
    activity.onBackPressed();
    tap(activity, "Night Drive");
    tap(activity, "配信サービス");
    Intent tuneCore = Host.started(activity);
    assertEquals(MusicActivity.class.getName(), tuneCore.getComponent().getClassName());
    // Night Drive's TuneCore link reaches MusicActivity without being resolved.
    assertEquals("https://www.tunecore.co.jp/to/apple_music/1001", tuneCore.getStringExtra("url"));
  }

  @Test public void tabsBackOrderRestoredStateAndTheShowIdExtra() {
    tap(activity, "検索");
    Host.type(activity, "blue hour");
    Host.later(400);
    until(() -> appleMusic().contains("Blue Hour\nAoi Mizuno"));
    // The restored query is searched again.
    activity = controller.recreate().get();
    Host.later(400);
    until(() -> appleMusic().contains("Blue Hour\nAoi Mizuno"));
    tap(activity, "ライブラリ");
    assertTrue(text(activity).contains("保存した記事・音楽・Podcastを、この端末にまとめます。"));
    // Back from the library tab returns to home.
    activity.onBackPressed();
    assertTrue(text(activity).contains("NEW ARTICLES"));
    tap(activity, "NEWS");
    tap(activity, "Aoi Mizuno、新作『Blue Hour』を配信");
    activity = controller.recreate().get();
    // The article detail that was open before the recreate comes back with its body.
    until(() -> text(activity).contains("夕暮れをテーマにした二曲入り。"));
    activity.onBackPressed();
    assertTrue(text(activity).contains("NEWS\n更新"));
    // Back went from the article to the NEWS list; one more back returns home, and the last back
    // finishes the activity.
    activity.onBackPressed();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    // A showId extra opens that show directly, and a single back finishes the activity, since no
    // screen lies beneath it.
    MainActivity show = Host.launch(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("showId", "s-1"));
    until(() -> text(show).contains("#1 冬の新譜を聴く"));
    show.onBackPressed();
    assertTrue(show.isFinishing());
  }

  private String appleMusic() {
    String shown = text(activity);
    // Returns an empty string when the Apple Music header is missing, so a condition passed to
    // until stays false instead of throwing.
    return shown.contains("\nApple Music\n") ? shown.substring(shown.indexOf("\nApple Music\n")) : "";
  }

  private String miniToggle() {
    Host.idle();
    // Idles first, so pending UI updates are on screen before the text is read.
    return text(activity).contains("\n一時停止\n") ? "一時停止" : "";
  }
}
