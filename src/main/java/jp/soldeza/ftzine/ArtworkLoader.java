/*
 * Loads remote images into ImageViews through a memory cache shared by all loaders, capped by
 * bitmap bytes, and a three-thread download pool for each loader. load clears the view and tags it
 * with the URL. It then either shows a cached bitmap at once or downloads on a worker, caches the
 * result and posts it to the main thread. The static session method clears the cache whenever the
 * generation changes, and results fetched under an older generation are discarded. close stops the
 * workers and drops pending posts.
 */
package jp.soldeza.ftzine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ArtworkLoader {
  /**
   * sizeOf reports bytes, so the 16 MiB limit counts bitmap memory rather than the number of
   * entries.
   */
  private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };
  /**
   * Starting at Integer.MIN_VALUE means the first call to session with any other value clears the
   * cache.
   */
  private static volatile int sessionGeneration = Integer.MIN_VALUE;
  private final ExecutorService workers = Executors.newFixedThreadPool(3);
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile boolean closed;

  // A new music session drops every cached bitmap from the previous one.
  static synchronized void session(int generation) {
    if (sessionGeneration != generation) {
      sessionGeneration = generation;
      cache.evictAll();
    }
  }

  void load(ImageView view, String url) {
    if (closed) return;
    // The generation is captured before any async work, so that later checks can tell whether a
    // session change happened during the download.
    int generation = sessionGeneration;
    view.setTag(url);
    // Clearing first keeps a reused view from showing its previous image while the new one loads
    // or when the URL is rejected.
    view.setImageDrawable(null);
    String safe = Content.safeUrl(url);
    if (safe == null) return;
    Bitmap hit = cache.get(safe);
    if (hit != null) {
      view.setImageBitmap(hit);
      return;
    }
    workers.execute(() -> {
      Bitmap bitmap = download(safe);
      if (bitmap == null) return;
      // This uses the same lock as the static synchronized session method, so the generation check
      // and the put cannot interleave with evictAll.
      synchronized (ArtworkLoader.class) {
        if (closed || generation != sessionGeneration) return;
        cache.put(safe, bitmap);
      }
      // Only apply the result if the view still shows the same image and session.
      main.post(() -> {
        if (!closed && generation == sessionGeneration && safe.equals(view.getTag())) {
          view.setImageBitmap(bitmap);
        }
      });
    });
  }

  private Bitmap download(String url) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setInstanceFollowRedirects(false);
      // Redirects are not followed, so a redirect status counts as a failure here. An unknown
      // length (-1) passes this check and is limited while reading instead.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > 8_000_000) return null;
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The interrupt check lets shutdownNow in close abort a download in progress.
          if (output.size() + read > 8_000_000 || Thread.currentThread().isInterrupted()) return null;
          output.write(buffer, 0, read);
        }
        byte[] bytes = output.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A bounds-only decode gives sizes without pixels, and a non-positive size means the bytes
        // are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // Downsample by powers of two until the longer side fits in 1000 pixels.
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1000) bounds.inSampleSize <<= 1;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      }
    } catch (IOException ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The closed flag covers tasks already running, while removeCallbacksAndMessages drops posts
   * still queued.
   */
  void close() {
    closed = true;
    workers.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }
}
