/*
 * Fetches four public feeds (an issue, podcast shows, a time-limited edition and an HTML playlist
 * page), parses each one, and keeps the raw body in a private cache directory so later reads can
 * fall back to it. load() calls loadFeed per feed; any transport or parse failure drops to
 * cachedFeed, which falls back to a bundled asset (issue feed only) and finally to an empty value,
 * each fallback attaching a user-facing message and a stale flag. Snapshot then merges the feeds,
 * letting unexpired edition releases overlay or extend the issue's releases and deduplicating all
 * items by key. The Transport and AssetSource interfaces let the package-private constructor
 * replace HTTP fetching and asset reading.
 */
package jp.soldeza.ftzine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Lightweight public editorial repository (no user identity or member entitlement). */
public final class ContentRepository {
    private static final String ISSUE_URL = "https://api.magazine.example/api/issue";
    private static final String EDITION_URL= "https://editor.magazine.example/api/public/app-edition";
    private static final String SHOWS_URL = "https://www.magazine.example/api/public/podcasts/shows";
    private static final String PLAYLISTS_URL = "https://www.magazine.example/";
    /**
     * Caps both downloaded and cached bodies: read() enforces it on the bytes actually received,
     * and download() also rejects a larger declared Content-Length before reading.
     */
    private static final int MAX_BYTES = 4_000_000;
    /**
     * Each feed is stored here under a fixed file name; write() creates the directory on the first
     * successful download.
     */
    private final File directory;
    private final AssetSource assets;
    private final Transport transport;

    /**
     * Holds the four feeds from one load() or cached() call; its query methods recompute the
     * merged views on every call rather than storing them.
     */
    public static final class Snapshot {
        public final Feed<Content.Issue> issue;
        public final Feed<List<Content.Show>> shows;
        public final Feed<List<Content.Release>> editorial;
        public final Feed<List<Content.Playlist>> playlists;

        public Snapshot(Feed<Content.Issue> issue, Feed<List<Content.Show>> shows,
                        Feed<List<Content.Release>> editorial, Feed<List<Content.Playlist>> playlists) {
            this.issue = issue;
            this.shows = shows;
            this.editorial = editorial;
            this.playlists = playlists;
        }

        /**
         * Edition entries count only while the edition feed's expiresAt is still ahead. A release
         * whose id matches an edition entry is enriched through withEditorialDetails, and
         * edition-only releases are appended after the issue order. Example: issue [a, b] with
         * edition [b, c] gives [a, b+details, c].
         */
        public List<Content.Release> allReleases() {
            Map<String, Content.Release> extra = new LinkedHashMap<>();
            if (editorial.expiresAt > System.currentTimeMillis()) {
                for (Content.Release release : editorial.value) extra.put(release.id, release);
            }
            List<Content.Release> releases = new ArrayList<>();
            for (Content.Release release : issue.value.releases) {
                // remove rather than get, so a matched edition release is not appended a second
                // time by the addAll below.
                Content.Release detail = extra.remove(release.id);
                releases.add(detail == null ? release : release.withEditorialDetails(detail));
            }
            releases.addAll(extra.values());
            return Collections.unmodifiableList(releases);
        }

        /**
         * Later groups overwrite earlier ones on a key collision, but the LinkedHashMap keeps the
         * position of the first insertion, so an episode sharing an article's key shows up in the
         * article's slot.
         */
        public List<Content.Item> allItems() {
            Map<String, Content.Item> items = new LinkedHashMap<>();
            for (Content.Article article : issue.value.articles) items.put(article.key(), article);
            for (Content.Release release : allReleases()) items.put(release.key(), release);
            for (Content.Playlist playlist : playlists.value) items.put(playlist.key(), playlist);
            for (Content.Show show : shows.value) for (Content.Episode episode : show.episodes) items.put(episode.key(), episode);
            return Collections.unmodifiableList(new ArrayList<>(items.values()));
        }

        /**
         * Rebuilds the full merge through allItems() on every call and scans it linearly; returns
         * null when no key matches.
         */
        public Content.Item find(String key) {
            for (Content.Item item : allItems()) if (item.key().equals(key)) return item;
            return null;
        }
    }

    /**
     * The production wiring caches under "published-content" in the app's files directory, seeds
     * the issue from the BootstrapIssue.json asset, and uses download() as the transport.
     */
    public ContentRepository(Context context) {
        this(new File(context.getFilesDir(), "published-content"), () ->
                context.getAssets().open("BootstrapIssue.json"), ContentRepository::download);
    }

    ContentRepository(File directory, AssetSource assets, Transport transport) {
        this.directory = directory;
        this.assets = assets;
        this.transport = transport;
    }

    /**
     * Makes four blocking network requests one after another, so on Android it has to run off the
     * main thread. Only the issue feed is seeded from the bundled asset when neither the network
     * nor the cache yields content. The edition parser is given the current time.
     */
    public Snapshot load() {
        return new Snapshot(loadFeed("issue-v1.json", ISSUE_URL,
                        "application/json", Content::parseIssue, Content.Issue.empty(), "記事・作品", true),
                loadFeed("shows-v1.json", SHOWS_URL,
                        "application/json", Content::parseShows, Collections.emptyList(), "Podcast", false),
                loadFeed("edition-v1.json", EDITION_URL,
                        "application/json", value -> Content.parseEdition(value, System.currentTimeMillis()),
                        Collections.emptyList(), "Magazineの編成", false),
                loadFeed("playlists-v1.html", PLAYLISTS_URL, "text/html", Content::parsePlaylists,
                        Collections.emptyList(), "Playlist", false));
    }

    /**
     * Reads the same four feeds from disk, the asset or the fallback without any network access,
     * so every feed it returns is marked stale and carries a message, even when the cache read
     * succeeds.
     */
    public Snapshot cached() {
        return new Snapshot(cachedFeed("issue-v1.json", Content::parseIssue,
                        Content.Issue.empty(), "記事・作品", true),
                cachedFeed("shows-v1.json", Content::parseShows, Collections.emptyList(), "Podcast", false),
                cachedFeed("edition-v1.json",
                        value -> Content.parseEdition(value, System.currentTimeMillis()),
                        Collections.emptyList(), "Magazineの編成", false),
                cachedFeed("playlists-v1.html", Content::parsePlaylists,
                        Collections.emptyList(), "Playlist", false));
    }

    /**
     * Reuses the cached edition only while it has a real modification time and its validUntil has
     * not passed. Asset and fallback results have updatedAt 0, so they always trigger a refetch.
     */
    Feed<List<Content.Release>> currentEditorial() {
        Feed<List<Content.Release>> cached = cachedFeed("edition-v1.json",
                value -> Content.parseEdition(value, System.currentTimeMillis()),
                Collections.emptyList(), "Magazineの編成", false);
        return cached.updatedAt > 0 && cached.expiresAt > System.currentTimeMillis()
                ? cached : refreshEditorial();
    }

    /**
     * Drops the stale flag and message and returns just the list, which is empty when the cache
     * cannot be read.
     */
    List<Content.Playlist> cachedPlaylists() {
        return cachedFeed("playlists-v1.html", Content::parsePlaylists,
                Collections.<Content.Playlist>emptyList(), "Playlist", false).value;
    }

    Feed<List<Content.Release>> refreshEditorial() {
        return loadFeed("edition-v1.json", EDITION_URL,
                "application/json", value -> Content.parseEdition(value, System.currentTimeMillis()),
                Collections.emptyList(), "Magazineの編成", false);
    }

    /**
     * The raw body is written to the cache only after both parsing and expiry extraction succeed,
     * so a malformed response never replaces a good cached copy. If the write fails, the fresh
     * value is still returned, but with a warning message.
     */
    private <T> Feed<T> loadFeed(String name, String url, String accept, Parser<T> parser,
                                 T fallback, String label, boolean seedOnAbsence) {
        String body;
        try {
            // InterruptedIOException is an IOException, so a cancelled refresh takes the same
            // cache fallback as a network error; the thread's interrupt flag is left set.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Content refresh cancelled");
            body = transport.get(url, accept);
        } catch (IOException | IllegalArgumentException ignored) {
            return cachedFeed(name, parser, fallback, label, seedOnAbsence);
        }
        try {
            T value = parser.parse(body);
            long updatedAt = System.currentTimeMillis();
            // For the edition feed, a body without validUntil makes getString throw JSONException
            // before the write, so that body is never cached.
            long expiresAt = expires(name, body);
            try {
                write(new File(directory, name), body);
            } catch (IOException writeFailure) {
                return new Feed<>(value, false,
                        label + "の最新情報は表示していますが、端末への保存に失敗しました。",
                        updatedAt, expiresAt);
            }
            return new Feed<>(value, false, null, updatedAt, expiresAt);
        } catch (JSONException | IllegalArgumentException ignored) {
            return cachedFeed(name, parser, fallback, label, seedOnAbsence);
        }
    }

    /**
     * Falls back in three steps: the cache file, then the bundled asset when seedOnAbsence is set,
     * then the supplied fallback. A cache hit keeps the file's modification time as updatedAt and
     * recomputes the expiry from the body. Asset and fallback results get updatedAt 0 and use the
     * four-argument Feed constructor, so they never expire.
     */
    private <T> Feed<T> cachedFeed(String name, Parser<T> parser, T fallback,
                                   String label, boolean seedOnAbsence) {
        File cached = new File(directory, name);
        try {
            // File.lastModified returns 0 for a missing file, which the check below turns into the
            // fallback path.
            long updatedAt = cached.lastModified();
            // Reject missing files and timestamps too far in the future.
            if (updatedAt <= 0 || updatedAt > System.currentTimeMillis() + 5 * 60_000L) {
                throw new IOException("Invalid cache date");
            }
            String body;
            try (InputStream input = new FileInputStream(cached)) { body = read(input, MAX_BYTES); }
            return new Feed<>(parser.parse(body), true,
                    label + "を更新できないため、保存済みの内容を表示しています。",
                    updatedAt, expires(name, body));
        } catch (IOException | JSONException | IllegalArgumentException ignored) {
            // Only the issue feed sets seedOnAbsence. An asset failure is swallowed, so the empty
            // fallback below is still returned.
            if (seedOnAbsence) {
                try (InputStream input = assets.open()) {
                    return new Feed<>(parser.parse(read(input, MAX_BYTES)), true,
                            label + "を更新できないため、アプリ同梱の作品を表示しています。再読み込みしてください。",
                            0);
                } catch (IOException | JSONException | IllegalArgumentException ignored2) { }
            }
            return new Feed<>(fallback, true,
                    label + "を読み込めませんでした。接続を確認して再読み込みしてください。",
                    0);
        }
    }

    /**
     * Only the edition feed expires, at the ISO-8601 instant in its validUntil field. Every other
     * feed gets Long.MAX_VALUE, so it never counts as expired.
     */
    private static long expires(String name, String body) throws JSONException {
        if (name.equals("edition-v1.json")) {
            return Instant.parse(new JSONObject(body).getString("validUntil")).toEpochMilli();
        }
        return Long.MAX_VALUE;
    }

    /**
     * This is the default Transport. The URL must pass Content.safeUrl, and a null result is
     * rejected. The response must be exactly 200, and its media type must match the Accept value
     * case-insensitively.
     */
    private static String download(String url, String accept) throws IOException {
        String safeUrl = Content.safeUrl(url);
        if (safeUrl == null) throw new IOException("Invalid publication URL");
        HttpURLConnection connection = (HttpURLConnection) new URL(safeUrl).openConnection();
        // With redirects off, a 3xx status reaches the status check below and fails instead of
        // being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "MagazineAndroid/1.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Publication HTTP " + connection.getResponseCode());
            }
            String contentType = connection.getContentType();
            // Parameters after the first semicolon are dropped, so "text/html; charset=UTF-8"
            // becomes "text/html". A missing header becomes "", which never matches.
            String kind = contentType == null ? "" : contentType.split(";", 2)[0].trim();
            if (!kind.equalsIgnoreCase(accept)) throw new IOException("Unexpected content type");
            // getContentLengthLong returns -1 when the length is unknown, which passes this check;
            // read() still enforces the cap on the actual bytes.
            if (connection.getContentLengthLong() > MAX_BYTES) throw new IOException("Publication too large");
            try (InputStream input = connection.getInputStream()) { return read(input, MAX_BYTES); }
        } finally {
            // disconnect runs on both the success and the failure path, including the thrown
            // status and content-type errors.
            connection.disconnect();
        }
    }

    /**
     * Buffers the whole stream in memory and decodes it as UTF-8. It aborts with IOException when
     * the thread is interrupted, when 30 seconds have passed overall, or when the next chunk would
     * exceed maxBytes. The checks run only after each read returns, so one blocked read is bounded
     * only by the stream's own timeout. Example: with a 4,000,000 cap and 3,990,000 bytes
     * buffered, a 16,384-byte chunk is rejected whole.
     */
    public static String read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16_384];
        // 30,000,000,000 ns is 30 s; nanoTime is used because it is monotonic and unaffected by
        // wall-clock changes.
        long deadline = System.nanoTime() + 30_000_000_000L;
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Content read cancelled");
            if (System.nanoTime() > deadline) throw new IOException("Publication timed out");
            if (output.size() + count > maxBytes) throw new IOException("Publication too large");
            output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes to a temp file in the same directory, syncs it to disk, then atomically renames it
     * over the target, so readers see either the old body or the complete new one. After a
     * successful move the finally block finds nothing to delete; after a failure it removes the
     * partial temp file.
     */
    private static void write(File file, String body) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create content cache");
        File staged = File.createTempFile(file.getName(), ".tmp", parent);
        try {
            try (FileOutputStream output = new FileOutputStream(staged)) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(staged.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(staged.toPath());
        }
    }

    /**
     * stale is true for anything not fetched just now. error is a user-facing message, or null
     * after a clean fetch and save. updatedAt is the fetch time or the cache file's modification
     * time, and 0 for asset or fallback data.
     */
    public static final class Feed<T> {
        public final T value;
        public final boolean stale;
        public final String error;
        public final long updatedAt;
        public final long expiresAt;
        /**
         * The public constructor always yields a feed that never expires; only the repository can
         * set a real expiry through the private form.
         */
        public Feed(T value, boolean stale, String error, long updatedAt) {
            this(value, stale, error, updatedAt, Long.MAX_VALUE);
        }

        private Feed(T value, boolean stale, String error, long updatedAt, long expiresAt) {
            this.value = value;
            this.stale = stale;
            this.error = error;
            this.updatedAt = updatedAt;
            this.expiresAt = expiresAt;
        }
    }

    private interface Parser<T> { T parse(String body) throws JSONException; }
    interface AssetSource { InputStream open() throws IOException; }
    /**
     * A transport reports every failure as IOException, and loadFeed then turns it into a cache
     * fallback.
     */
    interface Transport { String get(String url, String accept) throws IOException; }
}
