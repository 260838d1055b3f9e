/*
 * Checks the catalog layer without a network. CatalogCache reads a clock that the test moves by
 * assigning now, and its loader counts its calls, so each answer "bodyN" shows which load produced
 * it. The CatalogItem tests cover parsing Apple Music JSON, links to FTZ releases and playlists,
 * and search results. The MusicTarget tests map Apple Music and TuneCore URLs to a type and an id.
 */
package jp.soldeza.ftzine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.soldeza.music.MusicTarget;

import org.json.JSONObject;
import org.junit.Test;

/** The catalog's cache, its items and the Apple Music links that the app reads. */
public class CatalogTest {
  private static final String PATH = "/v1/catalog/jp/songs/1";
  private long now = 1_000_000;
  private final AtomicInteger loads = new AtomicInteger();
  private final CatalogCache cache = new CatalogCache(() -> now);

  /**
   * Each loader call bumps the counter, so an answer served from the cache repeats an older body
   * and leaves loads unchanged.
   */
  private String get(String scope, String path) throws Exception {
    return cache.get(scope, path, () -> "body" + loads.incrementAndGet());
  }

  @Test public void cacheKeepsAnswersTwentyMinutesWithinOneScope() throws Exception {
    cache.scope("1:jp");
    assertEquals("body1", get("1:jp", PATH));
    // At 20 minutes less 1 ms the entry is still fresh; at exactly 1,200,000 ms after the load it
    // reloads and answers body2.
    now += 20 * 60_000 - 1;
    assertEquals("body1", get("1:jp", PATH));
    now += 1;
    assertEquals("body2", get("1:jp", PATH));
    // A clock that went back counts as expired.
    now -= 5;
    assertEquals("body3", get("1:jp", PATH));
    cache.scope("2:jp");
    // Once the scope moves to "2:jp", a request under the old scope throws. The next answer is
    // body4 rather than body5, so the failing call never ran the loader.
    assertThrows(IOException.class, () -> get("1:jp", PATH));
    assertEquals("body4", get("2:jp", PATH));
    assertThrows(IOException.class, () -> get("2:jp", "/v1/me/library"));
  }

  @Test public void cacheEvictsTheLeastRecentlyUsedPastSixtyFourEntries() throws Exception {
    // Sixty-four paths make 64 loads. Reading path 0 again marks it as recent, so adding path 64
    // (load 65) evicts path 1 instead. Path 0 then hits and path 1 reloads, giving 66.
    for (int i = 0; i < 64; i++) get("", PATH + i);
    get("", PATH + 0);
    get("", PATH + 64);
    assertEquals(65, loads.get());
    get("", PATH + 0);
    get("", PATH + 1);
    assertEquals(66, loads.get());
  }

  @Test public void itemsParseCreditsAlbumsPeopleAndSearchResults() throws Exception {
    CatalogItem song = CatalogItem.parse(new JSONObject("{\"type\":\"songs\",\"id\":\"7\",\"attributes\":{\"name\":\"S\","
        + "\"curatorName\":\"C\",\"artwork\":{\"url\":\"https://a.example/{w}x{h}.jpg\"},\"editorialNotes\":{\"standard\":\" \",\"short\":\"Short\"},"
        + "\"isrc\":\"X\",\"composerName\":\"K\",\"recordLabel\":\" \",\"genreNames\":[\"G1\",\"G2\"]},\"relationships\":{"
        + "\"albums\":{\"data\":[{\"type\":\"albums\",\"id\":\"5\"},{\"type\":\"albums\",\"id\":\"5\"}]},"
        + "\"artists\":{\"data\":[{\"type\":\"artists\",\"id\":\"1\",\"attributes\":{\"name\":\"A\"}},"
        + "{\"type\":\"artists\",\"id\":\"1\",\"attributes\":{\"name\":\"Again\"}},{\"type\":\"artists\",\"id\":\"x\",\"attributes\":{\"name\":\"Bad\"}}]}}}"), 4);
    // The subtitle comes from curatorName, the artwork template's {w}x{h} becomes 400x400, and the
    // blank standard note gives way to the short one.
    assertEquals("C", song.subtitle);
    assertEquals("https://a.example/400x400.jpg", song.artwork);
    assertEquals("Short", song.description);
    assertEquals("https://music.apple.com/album/5", song.albumUrl);
    // The blank record label gives no credit, and the genre credit holds only the first genre.
    assertEquals(Arrays.asList("作曲", "ISRC", "ジャンル"), List.copyOf(song.credits.keySet()));
    assertEquals("G1", song.credits.get("ジャンル"));
    // The repeat of artist id 1 and the artist with id x are both left out.
    assertEquals(1, song.artists.size());
    assertEquals(4, song.queueIndex);
    assertEquals("songs:7", song.saved().id);
    assertThrows(IllegalArgumentException.class, () -> CatalogItem.parse(new JSONObject(
        "{\"type\":\"artists\",\"id\":\"1\",\"attributes\":{\"name\":\"A\"}}")));
    List<CatalogItem> found = CatalogItem.searchResults(new JSONObject("{\"results\":{\"albums\":{\"data\":["
        + "{\"type\":\"albums\",\"id\":\"2\",\"attributes\":{\"name\":\" \"}},{\"type\":\"albums\",\"id\":\"3\",\"attributes\":{\"name\":\"B\"}}]},"
        + "\"songs\":{\"data\":[{\"type\":\"songs\",\"id\":\"1\",\"attributes\":{\"name\":\"A\"}}]}}}"));
    // The song comes first and album B second, so the untitled album does not sit between them.
    assertEquals(Arrays.asList("A", "B"), Arrays.asList(found.get(0).title, found.get(1).title));
  }

  @Test public void ftzLinksNameTheCatalogItems() throws Exception {
    Content.Release release = new Content.Release("r", "R", "A", "", null,
        Map.of("Apple Music", "https://music.apple.com/jp/album/r/5", "Spotify", "https://open.spotify.com/album/x"),
        Collections.singletonList(new Content.Track("t", "T", "A", "7")), Collections.emptyList());
    assertEquals(Collections.singleton("albums:5"), CatalogItem.ftzMusicIdentities(release));
    // Track id 7 is in the release, so its Apple Music album comes back without storefront or
    // slug; a track id that no release holds gives null.
    assertEquals("https://music.apple.com/album/5", CatalogItem.ftzAlbumUrl("7", List.of(release)));
    assertNull(CatalogItem.ftzAlbumUrl("8", List.of(release)));
    CatalogItem playlist = CatalogItem.parse(new JSONObject(
        "{\"type\":\"playlists\",\"id\":\"pl.abc\",\"attributes\":{\"name\":\"P\",\"curatorName\":\"Curator\"}}"));
    Content.Playlist published = Content.parsePlaylists("<select id='playlist-player-select'>"
        + "<option data-apple='https://embed.music.apple.com/jp/playlist/p/pl.abc'>P</option></select>").get(0);
    // The id pl.abc appears in a published playlist's link, so FTZ is named as the creator; with
    // no match the curator name is used.
    assertEquals("FTZ", playlist.creator(List.of(published)));
    assertEquals("Curator", playlist.creator(Collections.emptyList()));
  }

  @Test public void musicTargetsComeFromEveryAppleMusicLinkForm() throws Exception {
    // Each row is a URL, its type and its id. The embed link with i=56 names song 56 rather than
    // album 34.
    String[][] forms = {
        {"https://music.apple.com/song/12", "songs", "12"},
        {"https://music.apple.com/jp/album/some-name/34/", "albums", "34"},
        {"https://embed.music.apple.com/us/album/34?i=56", "songs", "56"},
        {"https://music.apple.com/playlist/pl.u-AbC.1", "playlists", "pl.u-AbC.1"},
        {"https://music.apple.com/jp/playlist/name/pl.u-AbC", "playlists", "pl.u-AbC"}};
    for (String[] form : forms) {
      MusicTarget target = MusicTarget.fromUrl(form[0]);
      assertEquals(form[0], form[1] + ":" + form[2], target.type + ":" + target.id);
    }
    assertEquals("https://music.apple.com/album/34", MusicTarget.fromUrl(forms[1][0]).catalogUrl());
    // Each of these gives null: plain http, a repeated i, an i on a song link, a playlist id
    // without pl., a non-Apple host, an artist link and null itself.
    for (String other : new String[] {"http://music.apple.com/song/12", "https://music.apple.com/album/34?i=5&i=6",
        "https://music.apple.com/song/12?i=5", "https://music.apple.com/playlist/123", "https://open.spotify.com/album/x",
        "https://music.apple.com/artist/12", null}) {
      assertNull(other, MusicTarget.fromUrl(other));
    }
    // An unknown TuneCore link throws IOException, and a host outside TuneCore throws
    // IllegalArgumentException.
    assertEquals("albums:100002", target(MusicTarget.resolveTuneCore("https://www.tunecore.co.jp/to/apple_music/1001")));
    assertThrows(IOException.class, () -> MusicTarget.resolveTuneCore("https://www.tunecore.co.jp/to/apple_music/9"));
    assertThrows(IllegalArgumentException.class, () -> MusicTarget.resolveTuneCore("https://www.label.example/a"));
  }

  private static String target(MusicTarget target) { return target.type + ":" + target.id; }
}
