/*
 * Runs ContentRepository against a temporary directory for its cache files, a seed stream and a
 * fake fetcher backed by bodies. A URL missing from that map throws IOException as if offline, and
 * every requested URL is logged in asked. A new repository over the same directory reads what an
 * earlier one stored, which is how the tests reach the cache fallback.
 */
package jp.soldeza.ftzine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The four feeds' fallbacks: network, then the cache file, then the seed (issue only), then empty. */
public class ContentRepositoryTest {
  private static final String ISSUE = "https://api.magazine.example/api/issue";
  private static final String EDITION = "https://editor.magazine.example/api/public/app-edition";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Map<String, String> bodies = new HashMap<>();
  private final List<String> asked = new ArrayList<>();
  /** Null for the seed that the app bundles. */
  private String seed;

  private ContentRepository repository(File directory) {
    // With seed null, the bundled asset is read through a path relative to the working directory,
    // so the tests must run from the module's root.
    return new ContentRepository(directory, () -> seed == null ? new FileInputStream("src/main/assets/BootstrapIssue.json")
        : new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8)),
        (url, accept) -> {
          asked.add(url);
          if (!bodies.containsKey(url)) throw new IOException("offline");
          return bodies.get(url);
        });
  }

  /**
   * publishedAt is a minute ago and validUntil lies validFor ms ahead, so a negative value gives
   * an expired edition. Release r1 shares its id with the issue's release, while "only" exists in
   * the edition alone.
   */
  private static String edition(long validFor) {
    return "{\"schemaVersion\":1,\"revision\":\"r\",\"publishedAt\":\"" + Instant.now().minusSeconds(60)
        + "\",\"validUntil\":\"" + Instant.now().plusMillis(validFor) + "\",\"releases\":[{\"id\":\"only\",\"title\":\"Only\","
        + "\"appleMusicUrl\":\"https://music.apple.com/album/1\",\"tracks\":[]},{\"id\":\"r1\",\"title\":\"Edition\","
        + "\"appleMusicUrl\":\"https://music.apple.com/album/2\",\"tracks\":[{\"id\":\"t\",\"title\":\"T\",\"appleMusicId\":\"3\"}]}]}";
  }

  @Test public void eachFeedFallsBackOnItsOwn() throws Exception {
    File directory = folder.newFolder();
    bodies.put(ISSUE, "{\"schemaVersion\":1,\"articles\":[{\"id\":\"a\",\"sourceTitle\":\"Net\"}],"
        + "\"catalog\":{\"release\":[{\"id\":\"r1\",\"title\":\"Issue\",\"date\":\"2026-01-01\"}]}}");
    // 240,000 ms is four minutes, which keeps validUntil within the window that an edition may
    // claim.
    bodies.put(EDITION, edition(240_000));
    ContentRepository.Snapshot fresh = repository(directory).load();
    assertFalse(fresh.issue.stale);
    assertNull(fresh.issue.error);
    // Issue releases take the edition's details; edition-only releases follow.
    List<Content.Release> releases = fresh.allReleases();
    assertEquals("Issue", releases.get(0).title);
    assertEquals("2026-01-01", releases.get(0).date);
    // The single track comes from the edition's r1, while the title and date stay the issue's.
    assertEquals(1, releases.get(0).tracks.size());
    assertEquals("Only", releases.get(1).title);
    // The shows feed has no body and no cached or seeded copy, so it carries an error while the
    // other feeds load.
    assertEquals("Podcastを読み込めませんでした。接続を確認して再読み込みしてください。", fresh.shows.error);
    // A body that doesn't parse leaves the cache as it was.
    bodies.put(ISSUE, "{");
    ContentRepository.Snapshot cached = repository(directory).load();
    assertTrue(cached.issue.stale);
    assertEquals("Net", cached.issue.value.articles.get(0).title);
    assertEquals("記事・作品を更新できないため、保存済みの内容を表示しています。", cached.issue.error);
    // A new folder has no cache file, so with the issue body still broken only the seed is left;
    // updatedAt 0 marks the seeded value.
    ContentRepository.Snapshot seeded = repository(folder.newFolder()).load();
    assertEquals("FTZについて", seeded.issue.value.articles.get(0).title);
    assertEquals("https://www.label.example/", seeded.issue.value.articles.get(0).url);
    assertEquals(0, seeded.issue.updatedAt);
    seed = "not json";
    // An unreadable seed leaves an empty issue that carries the load error.
    ContentRepository.Snapshot empty = repository(folder.newFolder()).cached();
    assertTrue(empty.issue.value.articles.isEmpty());
    assertEquals("記事・作品を読み込めませんでした。接続を確認して再読み込みしてください。", empty.issue.error);
  }

  @Test public void currentEditorialFetchesOnlyWhenTheCachedOneIsNoLongerValid() throws Exception {
    File directory = folder.newFolder();
    bodies.put(EDITION, edition(240_000));
    ContentRepository repository = repository(directory);
    repository.refreshEditorial();
    asked.clear();
    // The edition that refreshEditorial stored is still valid, so currentEditorial answers with
    // its two releases without making any request.
    assertEquals(2, repository.currentEditorial().value.size());
    assertTrue(asked.isEmpty());
    // Overwriting the stored file with an edition that expired a second ago makes the next call
    // fetch the edition exactly once.
    Files.writeString(new File(directory, "edition-v1.json").toPath(), edition(-1_000));
    assertFalse(repository.currentEditorial().stale);
    assertEquals(List.of(EDITION), asked);
  }
}
