/*
 * Fetches catalog JSON for callers through one shared CatalogCache, whose scope combines the
 * session generation and the storefront. The first call for a given MusicAccess adds a listener
 * that rescopes the cache on every status change. Each request checks the generation before
 * scoping, inside the loader and after the cached body returns.
 */
package jp.soldeza.ftzine;

import java.io.IOException;

import jp.soldeza.music.MusicAccess;

import org.json.JSONObject;

final class CatalogRepository {
  private CatalogRepository() {}

  private static final CatalogCache cache = new CatalogCache(System::currentTimeMillis);
  private static MusicAccess observed;

  // Cached entries are only valid for one session and storefront.
  private static String scope(MusicAccess music) {
    return music.sessionGeneration() + ":" + music.status().storefront;
  }

  static JSONObject get(MusicAccess music, String path) throws Exception {
    synchronized (cache) {
      // A listener is added only when a different MusicAccess instance is seen.
      if (observed != music) {
        observed = music;
        music.addListener(status -> cache.scope(scope(music)));
      }
    }
    int generation = music.sessionGeneration();
    String scope = scope(music);
    synchronized (cache) {
      // The generation is re-read after the scope string is built, so a session change between the
      // two reads fails the call instead of applying a mismatched scope.
      if (generation != music.sessionGeneration()) throw new IOException("Music connection changed");
      cache.scope(scope);
    }
    String body = cache.get(scope, path, () -> {
      JSONObject response = music.get(path);
      if (generation != music.sessionGeneration()) throw new IOException("Music connection changed");
      return response.toString();
    });
    if (generation != music.sessionGeneration()) throw new IOException("Music connection changed");
    // A new JSONObject is parsed from the cached string on each call, so callers never share one
    // parsed object.
    return new JSONObject(body);
  }

}
