/*
 * Turns JSON feeds and one HTML page into immutable content objects: an issue with articles,
 * catalog releases, banners and pickup ids; editorial releases; podcast shows with episodes; and
 * playlists. Each public parse method reads its input top-down, rejects over-long arrays and bad
 * identifiers with JSONException, and filters every URL through https before storing it. Issue
 * releases from the two catalog lists are merged by deduplicate, which groups releases sharing any
 * identity key (id plus date, the 配信サービス link, a streaming resource, or artist, title and full
 * date) and sorts the groups newest first. The parsers share no state, so they can be called in
 * any order.
 */
package jp.soldeza.ftzine;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the nested content types and static parsers; the private constructor leaves no
 * instances to create.
 */
public final class Content {
    private Content() {}

    /**
     * One parsed issue; the list fields are defensive unmodifiable copies, so later changes to the
     * lists passed in do not show through.
     */
    public static final class Issue {
        public final List<Article> articles;
        public final List<Release> releases;
        public final List<Item> banners;
        public final List<String> pickupIds;
        public final String publishedAt;

        Issue(
                final List<Article> articles,
                final List<Release> releases,
                final List<Item> banners,
                final List<String> pickupIds,
                final String publishedAt) {
            this.articles = immutable(articles);
            this.releases = immutable(releases);
            this.banners = immutable(banners);
            this.pickupIds = immutable(pickupIds);
            this.publishedAt = publishedAt;
        }

        /**
         * Placeholder issue with no content and an empty publishedAt, built without any parsing.
         */
        public static Issue empty() {
            return new Issue(
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    "");
        }
    }

    /**
     * Copies first and then wraps, so callers of the constructors cannot change stored lists
     * through their own references.
     */
    private static <T> List<T> immutable(final List<T> source) {
        return Collections.unmodifiableList(new ArrayList<>(source));
    }

    /**
     * Base type shared by articles, releases, episodes, shows, playlists and banners; subclasses
     * choose the subtitle and link and set kind.
     */
    public static class Item {
        public final String id;
        public final String title;
        public final String subtitle;
        public final String imageUrl;
        public final String url;
        public final String kind;

        public Item(final String id, final String title, final String subtitle, final String imageUrl,
             final String url, final String kind) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            // Both URLs go through https, so a non-HTTPS, local or malformed value is stored as
            // null, not as the raw string.
            this.imageUrl = https(imageUrl);
            this.url = https(url);
            this.kind = kind;
        }

        /**
         * Combines kind and id, e.g. kind "release" and id "42" give "release:42", so equal ids of
         * different kinds stay distinct.
         */
        public String key() {
            return kind + ":" + id;
        }
    }

    public static final class Article extends Item {
        public final String summary;
        public final String body;
        public final String date;
        public final String badge;
        public final String artist;
        public final Map<String, String> links;

        Article(final String id, final String title, final String summary, final String body,
                final String date, final String badge, final String artist, final String imageUrl,
                final String url, final Map<String, String> links) {
            // The subtitle is the badge, with the date appended only when present: badge "NEWS"
            // with date "2024-01-01" gives "NEWS / 2024-01-01", with an empty date just "NEWS".
            super(id, title, badge + (date.isEmpty() ? "" : " / " + date), imageUrl, url, "article");
            this.summary = summary;
            this.body = body;
            this.date = date;
            this.badge = badge;
            this.artist = artist;
            // Copying into a LinkedHashMap keeps the insertion order of the link titles for
            // display.
            this.links = Collections.unmodifiableMap(new LinkedHashMap<>(links));
        }
    }

    /**
     * A release from the catalog or the editorial edition; notes, tracks and sources are empty for
     * catalog entries.
     */
    public static final class Release extends Item {
        public final String artist;
        public final String date;
        public final Map<String, String> links;
        public final List<Track> tracks;
        public final List<Link> sources;
        public final String notesShort;
        public final String notesBody;

        Release(final String id, final String title, final String artist, final String date,
                final String imageUrl, final Map<String, String> links, final List<Track> tracks,
                final List<Link> sources) {
            this(id, title, artist, date, imageUrl, links, tracks, sources, "", "");
        }

        Release(final String id, final String title, final String artist, final String date,
                final String imageUrl, final Map<String, String> links, final List<Track> tracks,
                final List<Link> sources, final String notesShort, final String notesBody) {
            // The item link comes from firstLink, which prefers the 配信サービス link over Apple Music,
            // Spotify and YouTube, and is null when none are present.
            super(id, title, artist, imageUrl, firstLink(links), "release");
            this.artist = artist;
            this.date = date;
            this.links = Collections.unmodifiableMap(new LinkedHashMap<>(links));
            this.tracks = immutable(tracks);
            this.sources = immutable(sources);
            this.notesShort = notesShort;
            this.notesBody = notesBody;
        }

        /**
         * Merges a duplicate into this release: only links and a blank date are taken from the
         * duplicate, all other fields stay as they are.
         */
        Release fillingMissingLinks(final Release duplicate) {
            final Map<String, String> merged = new LinkedHashMap<>(duplicate.links);
            // Putting this release's links after the duplicate's means this release wins on a
            // shared title, while titles only the duplicate has are added; the order starts with
            // the duplicate's titles.
            merged.putAll(links);
            return new Release(id, title, artist, date.trim().isEmpty() ? duplicate.date : date,
                    imageUrl, merged, tracks, sources, notesShort, notesBody);
        }

        /**
         * Layers editorial data onto this release: tracks, sources, notes and a non-null image
         * come from the editorial copy, while this release's links win on shared titles and its
         * date is kept unless blank.
         */
        Release withEditorialDetails(final Release editorial) {
            final Map<String, String> merged = new LinkedHashMap<>(editorial.links);
            merged.putAll(links);
            return new Release(id, title, artist, date.trim().isEmpty() ? editorial.date : date,
                    editorial.imageUrl == null ? imageUrl : editorial.imageUrl, merged,
                    editorial.tracks, editorial.sources, editorial.notesShort, editorial.notesBody);
        }
    }

    /**
     * One track of an editorial release; appleMusicUrl is derived from the numeric id.
     */
    public static final class Track {
        public final String id;
        public final String title;
        public final String artist;
        public final String appleMusicUrl;

        Track(final String id, final String title, final String artist, final String appleMusicId) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            // Only an id of 1 to 30 digits yields a song URL; "123" gives the song path ending in
            // 123, while "", "abc" or a 31-digit id gives null.
            appleMusicUrl = appleMusicId.matches("[0-9]{1,30}") ? "https://music.apple.com/song/" + appleMusicId : null;
        }
    }

    /**
     * A titled source link for release notes; the URL is null unless it passes https.
     */
    public static final class Link {
        public final String title;
        public final String url;

        Link(final String title, final String url) {
            this.title = title;
            this.url = https(url);
        }
    }

    /**
     * A podcast episode carrying its show's id and title; the show title also serves as the item
     * subtitle.
     */
    public static final class Episode extends Item {
        public final String showId;
        public final String showTitle;
        public final String slug;
        public final String audioUrl;
        public final String summary;
        public final String transcript;
        public final List<Chapter> chapters;

        Episode(final String id, final String title, final String showId, final String showTitle,
                final String slug, final String imageUrl, final String url, final String audioUrl,
                final String summary, final String transcript, final List<Chapter> chapters) {
            super(id, title, showTitle, imageUrl, url, "episode");
            this.showId = showId;
            this.showTitle = showTitle;
            this.slug = slug;
            // The audio URL is filtered here, while imageUrl and url are filtered by the Item
            // constructor.
            this.audioUrl = https(audioUrl);
            this.summary = summary;
            this.transcript = transcript;
            this.chapters = immutable(chapters);
        }
    }

    /**
     * A chapter marker; start is in seconds, and parseShows only builds chapters with a start from
     * 0 to 604800.
     */
    public static final class Chapter {
        public final String title;
        public final double start;

        Chapter(final String title, final double start) {
            this.title = title;
            this.start = start;
        }
    }

    /**
     * A podcast show; exclusive is set by parseShows from the distributionMode value.
     */
    public static final class Show extends Item {
        public final String author;
        public final String slug;
        public final boolean exclusive;
        public final List<Episode> episodes;

        Show(final String id, final String title, final String author, final String slug,
             final String imageUrl, final boolean exclusive, final List<Episode> episodes) {
            // The show link is built from the slug, so an empty slug gives the shows index path
            // and https still accepts it.
            super(id, title, author, imageUrl, "https://www.label.example/podcast/shows/" + slug, "show");
            this.author = author;
            this.slug = slug;
            this.exclusive = exclusive;
            this.episodes = immutable(episodes);
        }
    }

    /**
     * A playlist with optional Apple Music and Spotify links, at least one of which parsePlaylists
     * guarantees.
     */
    public static final class Playlist extends Item {
        public final String appleMusicUrl;
        public final String spotifyUrl;

        Playlist(
                final String id,
                final String title,
                final String imageUrl,
                final String appleMusicUrl,
                final String spotifyUrl) {
            // The item link prefers the Apple Music URL and falls back to Spotify, while
            // parsePlaylists passes a Spotify-first id, so id and url can point to different
            // services.
            super(
                    id,
                    title,
                    "Sample Label",
                    imageUrl,
                    appleMusicUrl == null ? spotifyUrl : appleMusicUrl,
                    "playlist");
            this.appleMusicUrl = https(appleMusicUrl);
            this.spotifyUrl = https(spotifyUrl);
        }
    }

    /**
     * Parses an issue document: validates the schema, builds articles with per-id overrides,
     * merges catalog releases, collects pickup ids and resolves banner links. Each step after the
     * articles depends only on the root and on the article list.
     */
    public static Issue parseIssue(final String json) throws JSONException {
        final JSONObject root = new JSONObject(json);
        // A missing or non-integer schemaVersion makes getInt throw, so the version must be
        // present and at least 1.
        if (root.getInt("schemaVersion") < 1) {
            throw new JSONException("Unsupported issue schema");
        }
        final JSONArray articleSource = root.getJSONArray("articles");
        // Size caps are checked before looping, so an oversized array fails fast without partial
        // parsing.
        limit(articleSource, 10_000);
        final JSONObject overrides = root.optJSONObject("overrides");
        final List<Article> articles = new ArrayList<>();
        final Set<String> articleIDs = new LinkedHashSet<>();
        for (int index = 0; index < articleSource.length(); index++) {
            final JSONObject source = articleSource.getJSONObject(index);
            final String id = identifier(source, "id");
            // Set.add returns false on a repeat, so a second article with the same trimmed id
            // aborts the whole parse.
            if (!articleIDs.add(id)) {
                throw new JSONException("Duplicate article");
            }
            // Overrides are looked up by article id; a missing overrides object or entry gives
            // null, and text on null yields "", so every field falls back to the source.
            final JSONObject override = overrides == null ? null : overrides.optJSONObject(id);
            final String headline = nonEmpty(text(override, "headline"), text(source, "sourceTitle"));
            final String summary = nonEmpty(text(override, "dek"), text(source, "sourceSummary"));
            // Body falls back twice: the override body, then the source body, then the already
            // chosen summary.
            final String body = nonEmpty(text(override, "body"), nonEmpty(text(source, "sourceBody"), summary));
            final String badge = nonEmpty(text(override, "badge"), text(source, "category"));
            // Override streaming links replace the source entirely; only when none pass https is
            // the single releaseUrl tried under the 配信サービス title.
            final Map<String, String> links = serviceLinks(override == null ? null : override.optJSONObject("dspLinks"));
            if (links.isEmpty()) {
                addLink(links, "配信サービス", text(source, "releaseUrl"));
            }
            // The artist is guessed from the headline: drop "REPORT | ", keep the text before the
            // first "、", then take what follows the last "|". For example "REPORT | LIVE |
            // Band、tour" becomes "LIVE | Band", then " Band", then "Band".
            final String firstClause = headline.replace("REPORT | ", "").split("、", 2)[0];
            final int separator = firstClause.lastIndexOf('|');
            final String artist = (separator < 0 ? firstClause : firstClause.substring(separator + 1)).trim();
            articles.add(new Article(
                    id,
                    headline,
                    summary,
                    body,
                    text(source, "publishedAt"),
                    badge,
                    artist,
                    text(source, "imageUrl"),
                    publicFTZ(text(source, "sourceUrl")),
                    links));
        }

        // Releases from both catalog lists are gathered first and deduplicated together at the
        // end, so a release in both lists collapses into one entry.
        final List<Release> releases = new ArrayList<>();
        final JSONObject catalog = root.optJSONObject("catalog");
        if (catalog != null) {
            releases.addAll(parseCatalog(catalog.optJSONArray("release")));
            releases.addAll(parseCatalog(catalog.optJSONArray("distribution")));
        }
        final List<String> pickupIDs = new ArrayList<>();
        final JSONArray sections = root.optJSONArray("sections");
        if (sections != null) {
            limit(sections, 200);
            for (int index = 0; index < sections.length(); index++) {
                final JSONObject section = sections.getJSONObject(index);
                // Only sections whose id is exactly "pickup" contribute; their ids are not checked
                // against the article list and may repeat across sections.
                if (!"pickup".equals(text(section, "id"))) {
                    continue;
                }
                final JSONArray identifiers = section.optJSONArray("articleIds");
                if (identifiers == null) {
                    continue;
                }
                // At most the first 100 ids of each pickup section are read; getString throws if
                // an entry is not a string.
                for (int item = 0; item < Math.min(identifiers.length(), 100); item++) {
                    pickupIDs.add(identifiers.getString(item));
                }
            }
        }
        final List<Item> banners = new ArrayList<>();
        final JSONArray sourceBanners = root.optJSONArray("homeBanners");
        if (sourceBanners != null) {
            limit(sourceBanners, 200);
            for (int index = 0; index < sourceBanners.length(); index++) {
                final JSONObject banner = sourceBanners.getJSONObject(index);
                final String id = identifier(banner, "id");
                final String articleID = text(banner, "articleId");
                // Banner ids are validated but not checked for duplicates; the article lookup is a
                // linear scan over all parsed articles.
                Article article = null;
                for (final Article candidate : articles) {
                    if (candidate.id.equals(articleID)) {
                        article = candidate;
                        break;
                    }
                }
                // A banner pointing at a known article reuses that article's filtered URL;
                // otherwise actionUrl is used, which Item then passes through https.
                banners.add(new Item(
                        id,
                        text(banner, "headline"),
                        text(banner, "kicker"),
                        text(banner, "imageUrl"),
                        article == null ? text(banner, "actionUrl") : article.url,
                        "banner"));
            }
        }
        return new Issue(articles, deduplicate(releases), banners, pickupIDs, text(root, "publishedAt"));
    }

    /**
     * Builds catalog releases with empty tracks and sources; a missing array yields an empty list
     * rather than an error.
     */
    private static List<Release> parseCatalog(final JSONArray source) throws JSONException {
        final List<Release> releases = new ArrayList<>();
        if (source == null) {
            return releases;
        }
        limit(source, 5000);
        for (int index = 0; index < source.length(); index++) {
            final JSONObject release = source.getJSONObject(index);
            releases.add(new Release(
                    identifier(release, "id"),
                    text(release, "title"),
                    text(release, "artist"),
                    text(release, "date"),
                    text(release, "artworkUrl"),
                    serviceLinks(release.optJSONObject("dspLinks")),
                    Collections.emptyList(),
                    Collections.emptyList()));
        }
        return releases;
    }

    /**
     * Merges releases that share any identity key into groups, folding later members into the
     * earliest one, then sorts newest first. Each group's identity set grows with every merge, so
     * a release can join a group through a key added by an earlier member.
     */
    public static List<Release> deduplicate(final List<Release> inputReleases) {
        final List<Release> output = new ArrayList<>();
        // identities is parallel to output: entry i holds every key seen for output release i, and
        // both lists are changed together.
        final List<Set<String>> identities = new ArrayList<>();
        for (final Release release : inputReleases) {
            final Set<String> identity = identity(release);
            int match = -1;
            for (int index = 0; index < output.size(); index++) {
                // Groups with no key in common with this release are skipped.
                if (Collections.disjoint(identities.get(index), identity)) {
                    continue;
                }
                if (match < 0) {
                    match = index;
                    // The first overlapping group absorbs the new release, keeping its own fields
                    // and filling missing links and date.
                    output.set(index, output.get(index).fillingMissingLinks(release));
                    identities.get(index).addAll(identity);
                } else {
                    // The release links two earlier groups; fold the later group into the first match.
                    output.set(match, output.get(match).fillingMissingLinks(output.get(index)));
                    identities.get(match).addAll(identities.get(index));
                    output.remove(index);
                    identities.remove(index);
                    index--;
                }
            }
            // A release matching no group starts a new one at the end of the list.
            if (match < 0) {
                output.add(release);
                identities.add(identity);
            }
        }
        // Dates are compared as strings from sortDate, which orders correctly because it uses a
        // fixed zero-padded form; reversed puts the latest first and releases without a usable
        // date last.
        output.sort(Comparator.comparing(Content::sortDate).reversed());
        return immutable(output);
    }

    /**
     * Builds the keys under which two releases count as the same; each key carries a prefix so
     * keys of different kinds never collide.
     */
    private static Set<String> identity(final Release release) {
        final Set<String> identity = new LinkedHashSet<>();
        final String fullDate = fullDate(release.date);
        // The id key pairs the trimmed id with the full date when one parses, else with the
        // normalized raw date, so the same id with different dates stays apart.
        identity.add("id:" + release.id.trim() + "\u001f" + (fullDate == null ? normalized(release.date) : fullDate));
        // The 配信サービス link counts only in canonical form, so trailing slashes, host case and
        // fragments do not break a match.
        final String canonical = canonicalLink(release.links.get("配信サービス"));
        if (canonical != null) {
            identity.add("url:" + canonical);
        }
        // Each streaming link that resolves to a known album, song or track adds a key, so
        // releases sharing one such link merge even with different ids.
        for (final String rawLink : release.links.values()) {
            final String canonicalService = serviceResource(rawLink);
            if (canonicalService != null) {
                identity.add("dsp:" + canonicalService);
            }
        }
        // The metadata key needs a valid full date and a non-blank artist and title, keeping
        // partial data from merging unrelated releases.
        if (fullDate != null && !release.artist.trim().isEmpty() && !release.title.trim().isEmpty()) {
            identity.add("metadata:" + normalized(release.artist)
                    + "\u001f" + normalized(release.title)
                    + "\u001f" + fullDate);
        }
        return identity;
    }

    /**
     * Reduces an Apple Music or Spotify link to a service, type and id key, or null when the host
     * or path is not recognized.
     */
    public static String serviceResource(final String rawLink) {
        final String secure = https(rawLink);
        if (secure == null) {
            return null;
        }
        final URI uri = URI.create(secure);
        // https already rejected host-less values, so the URI here always has a host.
        final String host = uri.getHost().toLowerCase(Locale.ROOT);
        final String path = uri.getPath();
        if (host.equals("music.apple.com") || host.equals("embed.music.apple.com")) {
            // Accepts an optional two-letter storefront and an optional name segment:
            // "/jp/album/some-name/123" gives group 1 "album" and group 2 "123".
            final Matcher resource = Pattern.compile("^/(?:[a-z]{2}/)?(album|song)/(?:[^/]+/)?([0-9]{1,30})/?$").matcher(path);
            if (!resource.matches()) {
                return null;
            }
            String track = null;
            int trackParameters = 0;
            try {
                if (uri.getRawQuery() != null) {
                    for (final String parameter : uri.getRawQuery().split("&")) {
                        final String[] keyValue = parameter.split("=", 2);
                        // Counts every "i" parameter after decoding, so percent-encoded keys also
                        // count and repeats are detected.
                        if (URLDecoder.decode(keyValue[0], "UTF-8").equals("i")) {
                            trackParameters++;
                            track = keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
                        }
                    }
                }
            } catch (final IllegalArgumentException | UnsupportedEncodingException ignored) {
                // A query that cannot be decoded yields no service identity.
                return null;
            }
            // A track parameter turns an album link into a song key only when there is exactly one
            // numeric value on an album path: "/album/x/123?i=456" gives "apple:song:456", while
            // two "i" values or "i" on a song path give null.
            if (trackParameters > 0) {
                return trackParameters == 1
                        && resource.group(1).equals("album")
                        && track != null
                        && track.matches("[0-9]{1,30}")
                        ? "apple:song:" + track
                        : null;
            }
            // Without a track parameter the path decides, e.g. "/song/789" gives "apple:song:789".
            return "apple:" + resource.group(1) + ":" + resource.group(2);
        }
        if (host.equals("open.spotify.com")) {
            // Spotify ids must be exactly 22 alphanumeric characters; a locale prefix or other
            // path shape does not match.
            final Matcher resource = Pattern.compile("^/(album|track)/([A-Za-z0-9]{22})/?$").matcher(path);
            if (resource.matches()) {
                return "spotify:" + resource.group(1) + ":" + resource.group(2);
            }
        }
        return null;
    }

    /**
     * Normalizes a link for comparison: forces https, lowercases the host, drops port, fragment
     * and trailing slashes, and keeps path and query.
     */
    private static String canonicalLink(final String rawLink) {
        if (rawLink == null) {
            return null;
        }
        try {
            final URI uri = new URI(rawLink);
            String path = uri.getPath();
            // A bare host with no path or query is too generic to identify a release, so it yields
            // no key.
            if ((path == null || path.isEmpty() || "/".equals(path)) && uri.getQuery() == null) {
                return null;
            }
            // Every trailing slash is removed, so "/a/b//" and "/a/b" compare equal.
            while (path != null && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), -1, path, uri.getQuery(), null)
                    .toASCIIString();
        } catch (final URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Gives a sortable date key: a full date as yyyy-MM-dd, a year alone as "yyyy-00-00" so it
     * sorts before that year's dated releases, and "" otherwise.
     */
    private static String sortDate(final Release release) {
        final String fullDate = fullDate(release.date);
        if (fullDate != null) {
            return fullDate;
        }
        return release.date.matches("[0-9]{4}") ? release.date + "-00-00" : "";
    }

    /**
     * Accepts year, month and day joined by "-", "." or "/", with an optional time part, and
     * returns ISO form: "2024/3/5" gives "2024-03-05".
     */
    private static String fullDate(final String value) {
        final Matcher match = Pattern.compile("^([0-9]{4})[-./]([0-9]{1,2})[-./]([0-9]{1,2})(?:T.*)?$").matcher(value.trim());
        if (!match.matches()) {
            return null;
        }
        try {
            // LocalDate rejects impossible days, so "2024-02-30" ends in the catch and returns
            // null.
            return LocalDate.of(
                    Integer.parseInt(match.group(1)),
                    Integer.parseInt(match.group(2)),
                    Integer.parseInt(match.group(3))).toString();
        } catch (final DateTimeException ignored) {
            return null;
        }
    }

    /**
     * NFKC folds full-width and compatibility characters, then case and runs of whitespace are
     * unified, so "Ａｒｔｉｓｔ  Name" and "artist name" compare equal.
     */
    private static String normalized(final String source) {
        return Normalizer.normalize(source, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Parses an editorial edition that must be current against nowMillis; any invalid release,
     * track list or notes block aborts the whole edition.
     */
    public static List<Release> parseEdition(final String json, final long nowMillis) throws JSONException {
        final JSONObject root = new JSONObject(json);
        // Only version 1 with a non-empty revision string is accepted.
        if (root.getInt("schemaVersion") != 1 || text(root, "revision").isEmpty()) {
            throw new JSONException("Unsupported edition");
        }
        try {
            // Instant.parse needs ISO-8601 instants with a zone, such as a trailing Z; other forms
            // land in the catch below.
            final long validUntil = Instant.parse(root.getString("validUntil")).toEpochMilli();
            final long publishedAt = Instant.parse(root.getString("publishedAt")).toEpochMilli();
            // The edition must still be valid and expire within five minutes, and not be published
            // in the future: with now at 1_000_000, validUntil 1_200_000 passes, while 1_000_000
            // or 1_400_000 fails.
            if (validUntil <= nowMillis || validUntil > nowMillis + 300_000L || publishedAt > nowMillis) {
                throw new JSONException("Expired or future edition");
            }
        } catch (final DateTimeParseException invalid) {
            throw new JSONException("Invalid edition date");
        }
        final JSONArray source = root.getJSONArray("releases");
        limit(source, 5000);
        final List<Release> releases = new ArrayList<>();
        final Set<String> releaseIDs = new LinkedHashSet<>();
        for (int index = 0; index < source.length(); index++) {
            final JSONObject release = source.getJSONObject(index);
            final String id = identifier(release, "id");
            if (!releaseIDs.add(id)) {
                throw new JSONException("Duplicate editorial release");
            }
            final String appleMusicUrl = https(text(release, "appleMusicUrl"));
            // Every editorial release needs an Apple Music link on exactly that host; the embed
            // host is refused here.
            if (appleMusicUrl == null || !"music.apple.com".equals(URI.create(appleMusicUrl).getHost())) {
                throw new JSONException("Invalid Apple Music release");
            }
            final Map<String, String> links = new LinkedHashMap<>();
            links.put("Apple Music", appleMusicUrl);
            final List<Track> tracks = new ArrayList<>();
            // A missing tracks array throws, unlike the optional notes.
            final JSONArray trackSource = release.getJSONArray("tracks");
            limit(trackSource, 1000);
            for (int item = 0; item < trackSource.length(); item++) {
                final JSONObject track = trackSource.getJSONObject(item);
                tracks.add(new Track(
                        identifier(track, "id"),
                        text(track, "title"),
                        text(track, "artist"),
                        text(track, "appleMusicId")));
            }
            final List<Link> sources = new ArrayList<>();
            final JSONObject notes = release.optJSONObject("notes");
            // Notes and their sources are optional, but sources that are present must each be
            // valid.
            final JSONArray noteSources = notes == null ? null : notes.optJSONArray("sources");
            if (noteSources != null) {
                limit(noteSources, 1000);
                for (int item = 0; item < noteSources.length(); item++) {
                    final JSONObject sourceLink = noteSources.getJSONObject(item);
                    final String url = https(text(sourceLink, "url"));
                    final String kind = text(sourceLink, "kind");
                    // Each source needs an https URL and a non-blank title; kind may be absent,
                    // but if present it must be one of the three listed values.
                    if (url == null || text(sourceLink, "title").trim().isEmpty()
                            || (!kind.isEmpty()
                            && !Arrays.asList("article", "interview", "press").contains(kind))) {
                        throw new JSONException("Invalid published notes source");
                    }
                    sources.add(new Link(text(sourceLink, "title"), url));
                }
            }
            final String notesShort = text(notes, "short");
            final String body = text(notes, "body");
            // Present notes must carry an id, stay within the size limits and have at least one
            // source; absent notes leave short text and body as "".
            if (notes != null && (text(notes, "id").isEmpty()
                    || notesShort.length() > 4000
                    || body.length() > 100_000
                    || sources.isEmpty())) {
                throw new JSONException("Invalid published notes");
            }
            // The date is left empty on purpose, so when these releases are merged with
            // withEditorialDetails, a catalog date takes precedence.
            releases.add(new Release(
                    id,
                    text(release, "title"),
                    text(release, "artist"),
                    "",
                    text(release, "artworkUrl"),
                    links,
                    tracks,
                    sources,
                    notesShort,
                    body));
        }
        return immutable(releases);
    }

    /**
     * Parses a JSON array of shows, each with its episodes; duplicate show ids, or duplicate
     * episode ids within a show, abort the parse.
     */
    public static List<Show> parseShows(final String json) throws JSONException {
        final JSONArray source = new JSONArray(json);
        limit(source, 1000);
        final List<Show> shows = new ArrayList<>();
        final Set<String> showIDs = new LinkedHashSet<>();
        for (int showIndex = 0; showIndex < source.length(); showIndex++) {
            final JSONObject show = source.getJSONObject(showIndex);
            final String id = identifier(show, "id");
            final String title = text(show, "title");
            // The cover is null when the cover object or its URL is missing or fails https.
            final String cover = asset(show, "cover");
            if (!showIDs.add(id)) {
                throw new JSONException("Duplicate podcast show");
            }
            final String slug = text(show, "slug");
            final JSONArray episodeSource = show.getJSONArray("episodes");
            limit(episodeSource, 10_000);
            final List<Episode> episodes = new ArrayList<>();
            final Set<String> episodeIDs = new LinkedHashSet<>();
            for (int episodeIndex = 0; episodeIndex < episodeSource.length(); episodeIndex++) {
                final JSONObject episode = episodeSource.getJSONObject(episodeIndex);
                // Each episode needs a data object; getJSONObject throws when it is absent.
                final JSONObject data = episode.getJSONObject("data");
                final String episodeID = identifier(episode, "id");
                if (!episodeIDs.add(episodeID)) {
                    throw new JSONException("Duplicate podcast episode");
                }
                final List<Chapter> chapters = new ArrayList<>();
                final JSONArray chapterSource = data.optJSONArray("chapters");
                if (chapterSource != null) {
                    // Only the first 100 chapter entries are examined; invalid ones are skipped
                    // rather than failing the episode.
                    for (int item = 0; item < Math.min(100, chapterSource.length()); item++) {
                        final JSONObject chapter = chapterSource.getJSONObject(item);
                        // A missing or non-numeric start becomes -1 and is dropped by the range
                        // check, as are NaN, infinity and values past 604800 seconds.
                        final double start = chapter.optDouble("start", -1);
                        final String chapterTitle = text(chapter, "title");
                        if (!chapterTitle.trim().isEmpty()
                                && Double.isFinite(start) && start >= 0 && start <= 604_800) {
                            chapters.add(new Chapter(chapterTitle, start));
                        }
                    }
                }
                // An episode without a usable image falls back to the show cover.
                final String image = asset(episode, "image");
                String transcript = text(data, "transcript");
                // Over-long transcripts are cut to 500000 chars instead of rejected.
                if (transcript.length() > 500_000) {
                    transcript = transcript.substring(0, 500_000);
                }
                episodes.add(new Episode(
                        episodeID,
                        text(data, "title"),
                        id,
                        title,
                        text(data, "slug"),
                        image == null ? cover : image,
                        publicFTZ(text(episode, "url")),
                        asset(episode, "audio"),
                        text(data, "summary"),
                        transcript,
                        chapters));
            }
            // The show is marked exclusive only when distributionMode is exactly "ftz_only".
            shows.add(new Show(id, title, text(show, "author"), slug, cover,
                    "ftz_only".equals(text(show, "distributionMode")),
                    episodes));
        }
        return immutable(shows);
    }

    /**
     * Scrapes playlists from an HTML page with regular expressions: finds the player select,
     * collects brand and per-playlist images from anchors, then builds one playlist per option,
     * choosing artwork by fallback.
     */
    public static List<Playlist> parsePlaylists(final String document) throws JSONException {
        // The size cap bounds the regex scans over the whole page.
        if (document.length() > 4_000_000) {
            throw new JSONException("Playlist page too large");
        }
        String choices = null;
        String brandImage = null;
        // Only the first select whose id attribute matches is used; without it the page counts as
        // invalid.
        final Matcher select = pattern("<select\\b([^>]*)>([\\s\\S]*?)</select\\s*>").matcher(document);
        while (select.find()) {
            if ("playlist-player-select".equals(attribute(select.group(1), "id"))) {
                choices = select.group(2);
                break;
            }
        }
        if (choices == null) {
            throw new JSONException("Playlist choices not found");
        }
        final Map<String, String> openImages = new LinkedHashMap<>();
        // One pass over all anchors finds the brand image and the per-playlist images.
        final Matcher anchor = pattern("<a\\b([^>]*)>([\\s\\S]*?)</a\\s*>").matcher(document);
        while (anchor.find()) {
            final String anchorAttributes = anchor.group(1);
            final String className = attribute(anchorAttributes, "class");
            // The brand image is taken from the first anchor with that aria-label and a "brand"
            // class token whose image has the matching alt; data-source is preferred over src.
            if (brandImage == null
                    && "FTZ HOME".equals(attribute(anchorAttributes, "aria-label"))
                    && pattern("(?:^|\\s)brand(?:\\s|$)").matcher(className == null ? "" : className).find()) {
                final Matcher headerImage = pattern("<img\\b([^>]*)>").matcher(anchor.group(2));
                while (headerImage.find()) {
                    if ("FTZ records".equals(attribute(headerImage.group(1), "alt"))) {
                        brandImage = resolvedArtworkUrl(attribute(headerImage.group(1), "data-source"));
                        if (brandImage == null) {
                            brandImage = resolvedArtworkUrl(attribute(headerImage.group(1), "src"));
                        }
                        if (brandImage != null) {
                            break;
                        }
                    }
                }
            }
            // The flag attribute may appear bare or with a value; other anchors are skipped.
            if (!pattern("(?:^|\\s)data-playlist-open(?:\\s|=|$)").matcher(anchorAttributes).find()) {
                continue;
            }
            // Open images are keyed by the normalized Spotify URL, so the lookup matches the
            // normalized data-spotify value of an option.
            final String spotifyUrl = playlistUrl(attribute(anchorAttributes, "href"), false);
            final Matcher image = pattern("<img\\b([^>]*)>").matcher(anchor.group(2));
            if (spotifyUrl != null && image.find()) {
                final String source = attribute(image.group(1), "src");
                if (source != null) {
                    final String resolved = resolvedPublicUrl(source);
                    if (resolved != null) {
                        openImages.put(spotifyUrl, resolved);
                    }
                }
            }
        }
        final List<Playlist> playlists = new ArrayList<>();
        final Set<String> playableURLs = new LinkedHashSet<>();
        final Matcher option = pattern("<option\\b([^>]*)>([\\s\\S]*?)</option\\s*>").matcher(choices);
        int seen = 0;
        // Since find is evaluated before the counter, the loop stops after 100 options have been
        // processed.
        while (option.find() && seen++ < 100) {
            final String appleMusicUrl =
                    playlistUrl(attribute(option.group(1), "data-apple"), true);
            final String spotifyUrl =
                    playlistUrl(attribute(option.group(1), "data-spotify"), false);
            // Spotify is preferred for the playable URL, which also becomes the playlist id and
            // the duplicate key.
            final String playableURL = spotifyUrl != null ? spotifyUrl : appleMusicUrl;
            // Tags inside the option label are stripped before entities are decoded.
            final String title = entities(
                    option.group(2).replaceAll("<[^>]+>", "")).trim();
            // Artwork falls back in order: the option's data-artwork, the fixed image below, the
            // brand image for one title, and the anchor image for the same Spotify URL.
            final String artworkUrl = resolvedArtworkUrl(attribute(option.group(1), "data-artwork"));
            String trustedArtworkUrl = artworkUrl;
            if (trustedArtworkUrl == null
                    && ("https://open.spotify.com/playlist/62pnS2szMPE2Sv4C3e8lS9".equals(spotifyUrl)
                    || appleMusicUrl != null
                    && appleMusicUrl.endsWith("/pl.u-KVXBY7JuZkXDAdA"))) {
                // Fixed artwork for this one playlist when the page supplies none.
                trustedArtworkUrl =
                        "https://is1-ssl.mzstatic.com/image/thumb/SG-MQ-US-035-Image000001/v4/"
                                + "fb/63/0a/fb630a56-82ff-005e-fcb7-aa344247ddd4/"
                                + "image/610x610bb.webp";
            }
            if (trustedArtworkUrl == null && title.equals("FTZ records WORKS")) {
                trustedArtworkUrl = brandImage;
            }
            if (trustedArtworkUrl == null) {
                trustedArtworkUrl = openImages.get(spotifyUrl);
            }
            // Options without any playable link or title, or repeating an earlier playable URL,
            // are skipped after the counter has advanced.
            if (playableURL == null || title.isEmpty() || !playableURLs.add(playableURL)) {
                continue;
            }
            playlists.add(
                    new Playlist(playableURL, title, trustedArtworkUrl,
                            appleMusicUrl, spotifyUrl));
        }
        return immutable(playlists);
    }

    /**
     * Normalizes a playlist link for one service, returning https on the canonical host with no
     * query or trailing slash, or null.
     */
    private static String playlistUrl(final String source, final boolean appleMusic) {
        final String secure = https(source);
        if (secure == null) {
            return null;
        }
        final URI uri = URI.create(secure);
        String path = uri.getPath();
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (appleMusic) {
            // Apple playlist ids start with "pl." and may follow a storefront and name segment;
            // the embed host is rewritten to the main host.
            if (!(host.equals("music.apple.com") || host.equals("embed.music.apple.com"))
                    || !path.matches("/(?:[a-z]{2}/)?playlist/(?:[^/]+/)?pl\\.[A-Za-z0-9.-]+/?")) {
                return null;
            }
            host = "music.apple.com";
        } else {
            // A Spotify embed path is turned into the plain playlist path before checking, so both
            // forms normalize to the same URL.
            path = path.replaceFirst("^/embed/", "/");
            if (!host.equals("open.spotify.com") || !path.matches("/playlist/[A-Za-z0-9]+/?")) {
                return null;
            }
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        try {
            // Rebuilding the URI drops port, user info, query and fragment.
            return new URI("https", null, host, -1, path, null, null).toASCIIString();
        } catch (final URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Public entry to the same filter the parsers use.
     */
    public static String safeUrl(final String value) {
        return https(value);
    }

    /**
     * Keeps only https URLs on the two label hosts, returning null for any other host.
     */
    private static String publicFTZ(final String value) {
        final String secure = https(value);
        if (secure == null) {
            return null;
        }
        final String host = URI.create(secure).getHost().toLowerCase(Locale.ROOT);
        return host.equals("www.label.example") || host.equals("label.example") ? secure : null;
    }

    private static String resolvedPublicUrl(final String value) {
        try {
            // Relative values are resolved against the label site; URI.create throws
            // IllegalArgumentException on bad syntax, caught below.
            return https(URI.create("https://www.label.example/").resolve(value).toString());
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Blank or over-2048-char values are dropped before resolving.
     */
    private static String resolvedArtworkUrl(final String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 2048) {
            return null;
        }
        return resolvedPublicUrl(value.trim());
    }

    /**
     * Case-insensitive, so tag and attribute names match in any case.
     */
    private static Pattern pattern(final String expression) {
        return Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Reads a quoted attribute value preceded by start or whitespace and decodes its entities;
     * unquoted values are not matched and give null.
     */
    private static String attribute(final String source, final String name) {
        final Matcher match = pattern("(?:^|\\s)" + Pattern.quote(name)
                + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(source);
        if (!match.find()) {
            return null;
        }
        // Group 1 holds a double-quoted value and group 2 a single-quoted one.
        return entities(match.group(match.group(1) == null ? 2 : 1));
    }

    /**
     * Decodes numeric character references, then a fixed set of named entities.
     */
    private static String entities(final String source) {
        final Matcher numeric = pattern("&#(x[0-9a-f]+|[0-9]+);").matcher(source);
        final StringBuffer converted = new StringBuffer();
        while (numeric.find()) {
            final String number = numeric.group(1);
            String replacement = numeric.group();
            try {
                final int radix = number.charAt(0) == 'x' || number.charAt(0) == 'X' ? 16 : 10;
                final int code = Integer.parseInt(radix == 16 ? number.substring(1) : number, radix);
                // Invalid code points and lone surrogate values are left as the original reference
                // text.
                if (Character.isValidCodePoint(code)
                        && (code < Character.MIN_SURROGATE || code > Character.MAX_SURROGATE)) {
                    replacement = new String(Character.toChars(code));
                }
            } catch (final NumberFormatException ignored) {
                replacement = numeric.group();
            }
            numeric.appendReplacement(converted,
                    Matcher.quoteReplacement(replacement));
        }
        numeric.appendTail(converted);
        // "&amp;" is replaced last, so "&amp;lt;" decodes to the literal "&lt;" and not to "<".
        return converted.toString()
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    /**
     * Reads a nested object's url and filters it; a missing object or url gives null.
     */
    private static String asset(final JSONObject source, final String key) {
        final JSONObject value = source.optJSONObject(key);
        return value == null ? null : https(text(value, "url"));
    }

    /**
     * getString throws when the key is missing; the trimmed value must be 1 to 500 chars.
     */
    private static String identifier(final JSONObject source, final String key) throws JSONException {
        final String value = source.getString(key).trim();
        if (value.isEmpty() || value.length() > 500) {
            throw new JSONException("Invalid content identifier");
        }
        return value;
    }

    /**
     * Throws when the array exceeds the maximum; an array of exactly the maximum passes.
     */
    private static void limit(final JSONArray source, final int maximum) throws JSONException {
        if (source.length() > maximum) {
            throw new JSONException("Content count exceeds limit");
        }
    }

    /**
     * Non-string values such as numbers or null give "", as does a null source object.
     */
    private static String text(final JSONObject source, final String key) {
        return source != null && source.opt(key) instanceof String
                ? source.optString(key, "") : "";
    }

    /**
     * A blank value (spaces only) also falls back.
     */
    private static String nonEmpty(final String value, final String fallback) {
        return value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Collects the four service links in fixed order under display titles; entries failing https
     * are omitted.
     */
    private static Map<String, String> serviceLinks(final JSONObject source) {
        final LinkedHashMap<String, String> links = new LinkedHashMap<>();
        addLink(links, "Spotify", text(source, "spotify"));
        addLink(links, "Apple Music", text(source, "appleMusic"));
        addLink(links, "YouTube", text(source, "youtubeMusic"));
        addLink(links, "配信サービス", text(source, "all"));
        return links;
    }

    private static void addLink(final Map<String, String> links, final String title, final String value) {
        final String safe = https(value);
        if (safe != null) {
            links.put(title, safe);
        }
    }

    /**
     * Returns the first present title in priority order, or null when none exist.
     */
    private static String firstLink(final Map<String, String> links) {
        for (final String title : Arrays.asList("配信サービス", "Apple Music", "Spotify", "YouTube")) {
            if (links.containsKey(title)) {
                return links.get(title);
            }
        }
        return null;
    }

    /**
     * Accepts only absolute https URLs to a named public host and returns them in ASCII form, or
     * null.
     */
    public static String https(final String value) {
        if (value == null || value.length() > 4_000) {
            return null;
        }
        try {
            final URI uri = new URI(value.trim());
            final String host = uri.getHost();
            // The port must be absent or 443, and user info is not allowed.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return null;
            }
            final String lowerHost = host.toLowerCase(Locale.ROOT);
            if (!lowerHost.contains(".") || lowerHost.endsWith(".local")
                    || lowerHost.endsWith(".localhost")
                    || lowerHost.matches("[0-9.]+") || lowerHost.contains(":")) {
                return null;
            }
            // toASCIIString percent-encodes non-ASCII characters, so equal inputs give identical
            // output strings.
            return uri.toASCIIString();
        } catch (final URISyntaxException invalid) {
            return null;
        }
    }
}
