/*
 * Tests Content's static rules on inline JSON and HTML: issue parsing with overrides, banners and
 * pickups; merging duplicate releases; edition validity against a fixed clock; playlists scraped
 * from a select element; podcast shows; and the HTTPS filter. The parsers signal rejected input
 * with JSONException, while the URL filter returns null.
 */
package jp.soldeza.ftzine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;

/** The rules of the magazine's content: parsing, deduplication, editions and links. */
public class ContentTest {
  /**
   * Album 100001 with a storefront and a slug; deduplicate treats its ?l=en form as the same
   * album.
   */
  private static final String ALBUM = "https://music.apple.com/jp/album/x/100001";

  /**
   * Every release gets the artist "Artist", so by name the releases differ only in title and date.
   */
  private static Content.Release release(String id, String title, String date, Map<String, String> links) {
    return new Content.Release(id, title, "Artist", date, null, links, Collections.emptyList(), Collections.emptyList());
  }

  @Test public void issueTakesOverridesBannersPickupsAndRejectsDuplicates() throws Exception {
    Content.Issue issue = Content.parseIssue("{\"schemaVersion\":1,\"articles\":["
        + "{\"id\":\" a \",\"sourceTitle\":\"REPORT | Live | Name、more\",\"sourceSummary\":\"s\",\"category\":\"NEWS\","
        + "\"releaseUrl\":\"" + ALBUM + "\",\"sourceUrl\":\"https://www.label.example/a\"},"
        + "{\"id\":\"b\",\"sourceTitle\":\"B\",\"sourceUrl\":\"https://elsewhere.example/b\"}],"
        + "\"overrides\":{\"b\":{\"headline\":\"Over\",\"dek\":\"Dek\",\"badge\":\"INTERVIEW\",\"dspLinks\":{\"spotify\":\"https://open.spotify.com/album/x\"}}},"
        + "\"sections\":[{\"id\":\"pickup\",\"articleIds\":[\"b\",\"zz\"]},{\"id\":\"other\",\"articleIds\":[\"a\"]}],"
        + "\"homeBanners\":[{\"id\":\"1\",\"articleId\":\"a\",\"actionUrl\":\"https://x.example/1\"},"
        + "{\"id\":\"2\",\"articleId\":\"b\",\"actionUrl\":\"https://x.example/2\"},{\"id\":\"3\",\"actionUrl\":\"https://x.example/3\"}]}");
    Content.Article a = issue.articles.get(0), b = issue.articles.get(1);
    assertEquals("a", a.id);
    // The id " a " is trimmed to "a", and from the title "REPORT | Live | Name、more" the artist
    // comes out as Name.
    assertEquals("Name", a.artist);
    // The body falls back to the summary; the release URL stands in for missing service links.
    assertEquals("s", a.body);
    // With no service links, the release URL stands alone under the label 配信サービス.
    assertEquals(Collections.singletonMap("配信サービス", ALBUM), a.links);
    // The override for b replaces headline, body and badge, and its spotify key is shown as
    // Spotify.
    assertEquals(Arrays.asList("Over", "Dek", "INTERVIEW"), Arrays.asList(b.title, b.body, b.badge));
    assertEquals(Collections.singletonMap("Spotify", "https://open.spotify.com/album/x"), b.links);
    // Only the magazine's own pages are article URLs.
    assertNull(b.url);
    // Pickup ids stay as listed, including zz, which names no article.
    assertEquals(Arrays.asList("b", "zz"), issue.pickupIds);
    assertEquals("https://www.label.example/a", issue.banners.get(0).url);
    // Banner 1 takes article a's label-site URL over its action URL. Banner 2's article has no
    // URL, so the banner has none either. Banner 3 has no article and keeps its action URL.
    assertNull(issue.banners.get(1).url);
    assertEquals("https://x.example/3", issue.banners.get(2).url);
    // "a" and "a " are the same id once trimmed, so the issue is refused, as is schema version 0.
    assertThrows(JSONException.class, () -> Content.parseIssue(
        "{\"schemaVersion\":1,\"articles\":[{\"id\":\"a\"},{\"id\":\"a \"}]}"));
    assertThrows(JSONException.class, () -> Content.parseIssue("{\"schemaVersion\":0,\"articles\":[]}"));
  }

  @Test public void deduplicateJoinsGroupsThroughAnySharedKeyAndSortsByDate() {
    List<Content.Release> merged = Content.deduplicate(Arrays.asList(
        release("1", "Song", "2024", Collections.singletonMap("Apple Music", ALBUM)),
        release("2", "Other", "2024-03-01", Collections.singletonMap("Spotify", "https://open.spotify.com/album/1AbCdEfGhIjKlMnOpQrStU")),
        release("3", "Undated", "", Collections.emptyMap()),
        // Shares the album with 1 and the Spotify album with 2, so all three become one.
        release("4", "Late", "2024", Map.of("Apple Music", ALBUM + "?l=en", "Spotify", "https://open.spotify.com/album/1AbCdEfGhIjKlMnOpQrStU")),
        release("5", "Same", "2024/3/1", Collections.emptyMap()),
        release("6", "same ", "2024-03-01", Collections.singletonMap("YouTube", "https://music.youtube.com/x"))));
    // Three groups remain: 1 with 2 and 4, 5 with 6, and 3 alone. The order 5, 1, 3 puts the group
    // dated 2024-03-01 first and the undated release last.
    assertEquals(Arrays.asList("5", "1", "3"), Arrays.asList(merged.get(0).id, merged.get(1).id, merged.get(2).id));
    assertEquals(3, merged.size());
    // The group seen first wins; later members only add the links that it lacks.
    assertEquals("Song", merged.get(1).title);
    assertEquals(ALBUM, merged.get(1).links.get("Apple Music"));
    // Release 1's Apple Music link is kept over 4's ?l=en form, and a Spotify link is added,
    // giving two links.
    assertEquals(2, merged.get(1).links.size());
    // Title and artist with a full date join the two spellings of one day.
    assertEquals("https://music.youtube.com/x", merged.get(0).links.get("YouTube"));
  }

  @Test public void editionIsTakenOnlyWithinItsFiveMinutesAndWithValidNotes() throws Exception {
    long now = Instant.parse("2026-12-01T00:00:00Z").toEpochMilli();
    String release = "{\"id\":\"r\",\"appleMusicUrl\":\"" + ALBUM + "\",\"tracks\":[{\"id\":\"t\",\"appleMusicId\":\"9\"}],"
        + "\"notes\":{\"id\":\"n\",\"body\":\"Body\",\"sources\":[{\"title\":\"S\",\"url\":\"https://s.example/\",\"kind\":\"%s\"}]}}";
    String edition = "{\"schemaVersion\":1,\"revision\":\"1\",\"publishedAt\":\"2026-11-30T23:59:00Z\",\"validUntil\":\"%s\",\"releases\":[%s]}";
    // A validUntil exactly five minutes after now is accepted, and track id 9 becomes a song URL.
    List<Content.Release> releases = Content.parseEdition(String.format(edition, "2026-12-01T00:05:00Z", String.format(release, "press")), now);
    assertEquals("https://music.apple.com/song/9", releases.get(0).tracks.get(0).appleMusicUrl);
    assertEquals("Body", releases.get(0).notesBody);
    // Each is refused: one millisecond past the five minutes, a validUntil equal to now, and text
    // that is not a time.
    for (String validUntil : new String[] {"2026-12-01T00:05:00.001Z", "2026-12-01T00:00:00Z", "later"}) {
      assertThrows(validUntil, JSONException.class,
          () -> Content.parseEdition(String.format(edition, validUntil, String.format(release, "press")), now));
    }
    // A source of kind blog is refused where kind press was accepted.
    assertThrows(JSONException.class,
        () -> Content.parseEdition(String.format(edition, "2026-12-01T00:05:00Z", String.format(release, "blog")), now));
    // An appleMusicUrl outside Apple Music is refused.
    assertThrows(JSONException.class, () -> Content.parseEdition(String.format(edition, "2026-12-01T00:05:00Z",
        "{\"id\":\"r\",\"appleMusicUrl\":\"https://open.spotify.com/album/x\",\"tracks\":[]}"), now));
  }

  @Test public void playlistsComeFromTheSelectOptionsWithTheirArtwork() throws Exception {
    List<Content.Playlist> playlists = Content.parsePlaylists("<a class='brand x' aria-label='FTZ HOME'><img alt='FTZ records' src='/brand.png'></a>"
        + "<select id='playlist-player-select'>"
        + "<option data-apple='https://embed.music.apple.com/jp/playlist/n/pl.abc?x=1' data-spotify='https://open.spotify.com/embed/playlist/AAA'>One &amp; <b>Two</b></option>"
        + "<option data-spotify='https://open.spotify.com/playlist/AAA/'>Again</option>"
        + "<option data-apple='https://music.apple.com/playlist/pl.def'>FTZ records WORKS</option>"
        + "<option data-spotify='https://open.spotify.com/playlist/BBB' data-artwork='/b.png'>B</option>"
        + "<option data-spotify='http://open.spotify.com/playlist/CCC'>Insecure</option></select>"
        + "<a data-playlist-open href='https://open.spotify.com/playlist/AAA'><img src='/a.png'></a>");
    // Five options give three playlists: the second repeats playlist AAA with a trailing slash,
    // and the last uses plain http.
    assertEquals(3, playlists.size());
    Content.Playlist first = playlists.get(0);
    // The title loses its tag and decodes &amp;. The Spotify embed link becomes the plain playlist
    // URL that serves as the id, and the Apple Music link loses its embed host and query.
    assertEquals("One & Two", first.title);
    assertEquals("https://open.spotify.com/playlist/AAA", first.id);
    assertEquals("https://music.apple.com/jp/playlist/n/pl.abc", first.appleMusicUrl);
    assertEquals(first.appleMusicUrl, first.url);
    // Relative images resolve against the label site: the first playlist takes the image in the
    // link that opens AAA, the second the brand image, and the third its data-artwork.
    assertEquals("https://www.label.example/a.png", first.imageUrl);
    assertEquals("https://www.label.example/brand.png", playlists.get(1).imageUrl);
    assertEquals("https://www.label.example/b.png", playlists.get(2).imageUrl);
    assertThrows(JSONException.class, () -> Content.parsePlaylists("<select id='other'></select>"));
  }

  @Test public void showsKeepValidChaptersAndFallBackToTheCover() throws Exception {
    List<Content.Show> shows = Content.parseShows("[{\"id\":\"s\",\"title\":\"S\",\"slug\":\"s\",\"cover\":{\"url\":\"https://c.example/c.png\"},"
        + "\"episodes\":[{\"id\":\"e\",\"audio\":{\"url\":\"https://c.example/e.mp3\"},\"data\":{\"title\":\"E\",\"chapters\":["
        + "{\"title\":\"ok\",\"start\":1.5},{\"title\":\" \",\"start\":2},{\"title\":\"late\",\"start\":604801},{\"title\":\"none\"}]}}]}]");
    Content.Episode episode = shows.get(0).episodes.get(0);
    // Of four chapters only the first stays; the blank title, the start of 604,801 and the missing
    // start each drop theirs.
    assertEquals(1, episode.chapters.size());
    assertEquals(1.5, episode.chapters.get(0).start, 0);
    // The episode has no image of its own, so it takes the show's cover; two shows with one id are
    // refused.
    assertEquals("https://c.example/c.png", episode.imageUrl);
    assertEquals("https://www.label.example/podcast/shows/s", shows.get(0).url);
    assertThrows(JSONException.class, () -> Content.parseShows("[{\"id\":\"s\",\"episodes\":[]},{\"id\":\"s\",\"episodes\":[]}]"));
  }

  @Test public void onlyPublicHttpsUrlsAreKept() {
    // The URL is trimmed, and 日 becomes its UTF-8 percent-encoding.
    assertEquals("https://a.example/%E6%97%A5", Content.https(" https://a.example/日 "));
    // Refused: plain http, an explicit port, user info, a loopback address, a one-label host, a
    // .local host, IPv6 loopback and text that is not a URL.
    for (String refused : new String[] {"http://a.example/", "https://a.example:8443/", "https://user@a.example/",
        "https://127.0.0.1/", "https://host/", "https://printer.local/", "https://[::1]/", "not a url"}) {
      assertNull(refused, Content.https(refused));
    }
  }
}
