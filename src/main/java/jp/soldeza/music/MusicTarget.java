package jp.soldeza.music;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.soldeza.ftzine.Content;

/**
 * One song, album or playlist of the catalog, as the app plays, queues or opens it.
 */
public final class MusicTarget {
  private static final Pattern PLAYLIST =
      Pattern.compile("^/(?:[a-z]{2}/)?playlist/(?:[^/]+/)?(pl\\.[A-Za-z0-9.-]+)/?$");

  /** "songs", "albums" or "playlists". */
  public final String type;
  public final String id;
  /** True for an item of the user's own library rather than the catalog. */
  public final boolean library;
  public final String title;
  public final String subtitle;
  public final String artworkUrl;

  public MusicTarget(String type, String id, boolean library, String title, String subtitle, String artworkUrl) {
    this.type = type;
    this.id = id;
    this.library = library;
    this.title = title;
    this.subtitle = subtitle;
    this.artworkUrl = artworkUrl;
  }

  /**
   * The target that an Apple Music link names, with or without a storefront and name segment;
   * an album link with exactly one numeric "i" parameter names that song. Anything else is null.
   */
  public static MusicTarget fromUrl(String url) {
    String safe = Content.safeUrl(url);
    if (safe == null) return null;
    // Songs and albums take the app's own service identity, such as "apple:song:456".
    String resource = Content.serviceResource(safe);
    if (resource != null && resource.startsWith("apple:")) {
      String[] parts = resource.split(":");
      return new MusicTarget(parts[1] + "s", parts[2], false, "", "", null);
    }
    URI uri = URI.create(safe);
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    Matcher playlist = PLAYLIST.matcher(uri.getPath());
    if ((!host.equals("music.apple.com") && !host.equals("embed.music.apple.com")) || !playlist.matches()) return null;
    return new MusicTarget("playlists", playlist.group(1), false, "", "", null);
  }

  /** The target's https://music.apple.com link. */
  public String catalogUrl() {
    return "https://music.apple.com/" + type.substring(0, type.length() - 1) + "/" + id;
  }

  /**
   * fromUrl for an Apple Music link. A TuneCore Apple Music link is asked once for its redirect,
   * which is read, not followed, and must name an Apple Music item.
   */
  public static MusicTarget resolveTuneCore(String url) throws IOException {
    MusicTarget direct = fromUrl(url);
    if (direct != null) return direct;
    String safe = Content.safeUrl(url);
    if (safe == null || !safe.matches("https://(?:www\\.)?tunecore\\.co\\.jp/to/apple_music/[0-9]{1,30}/?")) {
      throw new IllegalArgumentException("Unsupported music link");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(safe).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    try {
      int code = connection.getResponseCode();
      MusicTarget target = code / 100 == 3 ? fromUrl(connection.getHeaderField("Location")) : null;
      if (target == null) throw new IOException("TuneCore link did not lead to Apple Music");
      return target;
    } finally {
      connection.disconnect();
    }
  }
}
