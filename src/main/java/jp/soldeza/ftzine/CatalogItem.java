/*
 * Turns catalog JSON resources for songs, albums and playlists into immutable display models. It
 * also matches catalog IDs against the app's own releases, playlists and articles, and runs
 * catalog searches. parse checks the type and name, then builds a MusicTarget, a web URL, a
 * description, a labelled credits map, lists of artists and composers, and an album URL when it is
 * unambiguous. search validates the query, fetches through CatalogRepository and hands the
 * response to searchResults. searchResults parses up to 15 resources of each type and skips any
 * that fail to parse.
 */
package jp.soldeza.ftzine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicTarget;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogItem {
  static final class Person {
    final String id;
    final String name;
    Person(String id, String name) { this.id = id; this.name = name; }
  }

  final MusicTarget target;
  final String title;
  final String subtitle;
  final String artwork;
  final String url;
  /**
   * queueIndex is 0 unless a caller passes a value to the two-argument parse.
   */
  final int queueIndex;
  final String albumUrl;
  final String description;
  /**
   * The lists and credits are wrapped as unmodifiable views, so holders of the model cannot change
   * them through these fields.
   */
  final List<Person> artists;
  final List<Person> composers;
  final Map<String, String> credits;

  private CatalogItem(MusicTarget target, String url, int queueIndex, String albumUrl, String description,
      List<Person> artists, List<Person> composers, Map<String, String> credits) {
    this.target = target;
    this.url = url;
    this.queueIndex = queueIndex;
    this.albumUrl = albumUrl;
    this.description = description;
    this.artists = Collections.unmodifiableList(artists);
    this.composers = Collections.unmodifiableList(composers);
    this.credits = Collections.unmodifiableMap(credits);
    title = target.title;
    subtitle = target.subtitle;
    // The artwork URL is passed through Content.safeUrl once more here, even though parse already
    // applied it to the target's artwork URL.
    artwork = Content.safeUrl(target.artworkUrl);
  }

  static CatalogItem parse(JSONObject item) throws Exception { return parse(item, 0); }

  static CatalogItem parse(JSONObject item, int queueIndex) throws Exception {
    String type = item.getString("type");
    String id = item.getString("id");
    // Any other resource type is rejected with an exception, and searchResults catches it and
    // skips that entry.
    if (!type.equals("songs") && !type.equals("albums") && !type.equals("playlists")) throw new IllegalArgumentException("Unsupported resource");
    JSONObject attr = item.getJSONObject("attributes");
    String title = attr.getString("name");
    if (title.trim().isEmpty()) throw new IllegalArgumentException("Missing name");
    // artistName is used first, then curatorName (as playlists may have), and otherwise an empty
    // string.
    String owner = attr.optString("artistName", attr.optString("curatorName", ""));
    JSONObject art = attr.optJSONObject("artwork");
    // The artwork URL is a template, so replacing {w} and {h} asks for a 400x400 image.
    String artwork = art == null ? null : Content.safeUrl(art.optString("url", "").replace("{w}", "400").replace("{h}", "400"));
    MusicTarget target = new MusicTarget(type, id, false, title, owner, artwork);
    // The plural resource type becomes a singular path segment, for example albums becomes album,
    // followed by the id.
    String url = "https://music.apple.com/" + (type.equals("songs") ? "song" : type.equals("albums") ? "album" : "playlist") + "/" + id;
    JSONObject notes = attr.optJSONObject("editorialNotes");
    String description = notes == null ? "" : notes.optString("standard", "");
    // The short note is used only when the standard note is blank. A description over 100,000
    // characters is dropped entirely rather than cut.
    if (description.trim().isEmpty() && notes != null) description = notes.optString("short", "");
    description = description.length() > 100_000 ? "" : description;
    Map<String, String> credits = new LinkedHashMap<>();
    // Six label-and-attribute pairs are read. Each is kept only if it is non-blank and no longer
    // than 4000 characters, and LinkedHashMap keeps the pairs in the order listed.
    for (String[] pair : new String[][]{{"\u4f5c\u66f2", "composerName"}, {"\u30a2\u30eb\u30d0\u30e0", "albumName"}, {"ISRC", "isrc"}, {"\u767a\u58f2\u65e5", "releaseDate"}, {"\u30ec\u30fc\u30d9\u30eb", "recordLabel"}, {"\u8457\u4f5c\u6a29", "copyright"}}) {
      String value = attr.optString(pair[1], "");
      if (!value.trim().isEmpty() && value.length() <= 4000) credits.put(pair[0], value);
    }
    JSONArray genres = attr.optJSONArray("genreNames");
    // Only the first genre name is stored, under its own label.
    if (genres != null && genres.length() > 0) credits.put("\u30b8\u30e3\u30f3\u30eb", genres.optString(0));
    String album = type.equals("songs") ? albumRelationship(item) : null;
    return new CatalogItem(target, url, queueIndex, album, description, people(item, "artists"), people(item, "composers"), credits);
  }

  // Playlists linked from the app's own content are credited to FTZ instead of the catalog curator.
  String creator(List<Content.Playlist> playlists) {
    if (target.type.equals("playlists")) {
      for (Content.Playlist playlist : playlists) {
        MusicTarget linked = MusicTarget.fromUrl(playlist.appleMusicUrl);
        if (linked != null && linked.type.equals("playlists") && linked.id.equals(target.id)) return "FTZ";
      }
    }
    return subtitle;
  }

  private static List<Person> people(JSONObject item, String relation) {
    List<Person> result = new ArrayList<>();
    Set<String> seen = new LinkedHashSet<>();
    JSONObject relationship = item.optJSONObject("relationships");
    JSONObject node = relationship == null ? null : relationship.optJSONObject(relation);
    JSONArray data = node == null ? null : node.optJSONArray("data");
    if (data != null) {
      // At most 100 entries are read. Each must have type artists, even for the composers
      // relation, a numeric id of 1 to 30 digits, and a non-blank name up to 1000 characters. A
      // repeated id keeps only its first entry.
      for (int i = 0; i < Math.min(data.length(), 100); i++) {
        JSONObject entry = data.optJSONObject(i);
        JSONObject attr = entry == null ? null : entry.optJSONObject("attributes");
        String id = entry == null ? "" : entry.optString("id");
        String name = attr == null ? "" : attr.optString("name");
        if (entry != null && entry.optString("type").equals("artists") && id.matches("[0-9]{1,30}") && !name.trim().isEmpty() && name.length() <= 1000 && seen.add(id)) result.add(new Person(id, name));
      }
    }
    return result;
  }

  // Returns the album URL only when the song belongs to exactly one album.
  private static String albumRelationship(JSONObject song) {
    JSONObject relationship = song.optJSONObject("relationships");
    JSONObject albums = relationship == null ? null : relationship.optJSONObject("albums");
    JSONArray data = albums == null ? null : albums.optJSONArray("data");
    Set<String> urls = new LinkedHashSet<>();
    if (data != null) {
      for (int i = 0; i < Math.min(data.length(), 100); i++) {
        JSONObject item = data.optJSONObject(i);
        if (item != null && item.optString("type").equals("albums") && item.optString("id").matches("[0-9]{1,30}")) urls.add("https://music.apple.com/album/" + item.optString("id"));
      }
    }
    // Repeated references to the same album count once, while zero albums or two different albums
    // give null.
    return urls.size() == 1 ? urls.iterator().next() : null;
  }

  /**
   * Finds every release that contains the song and collects the album links of those releases. A
   * URL is returned only if exactly one distinct album results, so a song on two album releases
   * gives null.
   */
  static String ftzAlbumUrl(String songId, List<Content.Release> releases) {
    Set<String> matches = new LinkedHashSet<>();
    for (Content.Release release : releases) {
      for (Content.Track track : release.tracks) {
        MusicTarget target = MusicTarget.fromUrl(track.appleMusicUrl);
        if (target != null && target.type.equals("songs") && target.id.equals(songId)) {
          for (String value : release.links.values()) {
            MusicTarget album = MusicTarget.fromUrl(value);
            if (album != null && album.type.equals("albums")) matches.add("https://music.apple.com/album/" + album.id);
          }
        }
      }
    }
    return matches.size() == 1 ? matches.iterator().next() : null;
  }

  Content.Item saved() {
    // The id is the type and catalog id joined by a colon, the same form that ftzMusicIdentities
    // produces.
    return new Content.Item(target.type + ":" + target.id, title, subtitle, artwork, url, "music");
  }

  /**
   * Gathers the item's own URL and, for releases and articles, all their links. The result keeps
   * each type:id that MusicTarget.fromUrl can parse.
   */
  static Set<String> ftzMusicIdentities(Content.Item item) {
    List<String> values = new ArrayList<>();
    values.add(item.url);
    if (item instanceof Content.Release) values.addAll(((Content.Release) item).links.values());
    if (item instanceof Content.Article) values.addAll(((Content.Article) item).links.values());
    Set<String> result = new LinkedHashSet<>();
    for (String value : values) {
      MusicTarget target = MusicTarget.fromUrl(value);
      if (target != null) result.add(target.type + ":" + target.id);
    }
    return result;
  }

  static List<CatalogItem> search(MusicAccess music, String query) throws Exception {
    String storefront = music.status().storefront;
    // A missing or malformed storefront falls back to jp.
    if (storefront == null || !storefront.matches("[a-z]{2}")) storefront = "jp";
    // The length limit applies to the untrimmed query, while the request uses the trimmed one.
    if (query.trim().isEmpty() || query.length() > 300) throw new IllegalArgumentException("Invalid search term");
    JSONObject response = CatalogRepository.get(music, "/v1/catalog/" + storefront + "/search?term=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name()) + "&types=songs,albums,playlists&limit=15");
    return searchResults(response);
  }

  static List<CatalogItem> searchResults(JSONObject response) {
    List<CatalogItem> result = new ArrayList<>();
    JSONObject results = response.optJSONObject("results");
    if (results == null) return result;
    for (String type : new String[]{"songs", "albums", "playlists"}) {
      JSONObject category = results.optJSONObject(type);
      JSONArray data = category == null ? null : category.optJSONArray("data");
      if (data == null) continue;
      // Results come in the order songs, albums, playlists, with at most 15 of each and so at most
      // 45 in total.
      for (int i = 0; i < Math.min(data.length(), 15); i++) {
        try { result.add(parse(data.getJSONObject(i))); } catch (Exception ignored) {}
      }
    }
    return result;
  }
}
