/*
 * Caches catalog response bodies in memory by request path, with a 20-minute lifetime,
 * least-recently-used eviction and merging of identical in-flight requests. Every entry and
 * pending load belongs to a scope string. Changing the scope empties the cache and fails every
 * waiting request. get checks the path and the caller's scope, returns a fresh entry, or joins or
 * starts one shared CompletableFuture for that path. The owner runs the loader, stores the body
 * within the count and byte limits, and completes the future, which every caller then waits on.
 */
package jp.soldeza.ftzine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.LongSupplier;

final class CatalogCache {
  private static final long TTL = 20 * 60_000L;

  interface Loader { String load() throws Exception; }

  private static final class Entry {
    final String body;
    final int bytes;
    final long created;
    Entry(String body, int bytes, long created) { this.body = body; this.bytes = bytes; this.created = created; }
  }

  private final LongSupplier clock;
  /**
   * Access order is true, so iteration starts at the least recently used entry, and a cache hit
   * through get moves an entry to the end.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<>(16, .75f, true);
  private final Map<String, CompletableFuture<String>> pending = new LinkedHashMap<>();
  private int bytes;
  private String scope = "";

  CatalogCache(LongSupplier clock) { this.clock = clock; }

  synchronized void scope(String value) {
    if (scope.equals(value)) return;
    scope = value;
    entries.clear();
    bytes = 0;
    // Waiters see this as an ExecutionException, which get rewraps with the cause.
    for (CompletableFuture<String> future : pending.values()) future.completeExceptionally(new IOException("Music connection changed"));
    pending.clear();
  }

  String get(String retained, String path, Loader loader) throws Exception {
    // Only paths of the form /v1/catalog/<two lowercase letters>/<rest without # or backslash>
    // pass. For example, /v1/catalog/jp/songs/1 is accepted and /v1/me/library is rejected.
    if (!path.matches("/v1/catalog/[a-z]{2}/[^#\\\\]+")) throw new IOException("Only public catalog metadata can be cached");
    boolean owner;
    CompletableFuture<String> future;
    synchronized (this) {
      if (!scope.equals(retained)) throw new IOException("Music connection changed");
      Entry entry = entries.get(path);
      // The created-not-after-now check treats an entry as stale if the clock moved backwards. An
      // entry aged 19 minutes is returned, while one aged 20 minutes is removed and reloaded.
      if (entry != null && clock.getAsLong() >= entry.created && clock.getAsLong() - entry.created < TTL) return entry.body;
      if (entry != null) {
        entries.remove(path);
        bytes -= entry.bytes;
      }
      // Concurrent requests for the same path share one load.
      future = pending.get(path);
      owner = future == null;
      if (owner) {
        // At most 64 distinct paths may load at once, so a 65th distinct path fails while a
        // duplicate path still joins.
        if (pending.size() >= 64) throw new IOException("Too many catalog requests");
        future = new CompletableFuture<>();
        pending.put(path, future);
      }
    }
    if (owner) {
      try {
        String body = loader.load();
        int size = body.getBytes(StandardCharsets.UTF_8).length;
        // The limit is 4 MiB measured as UTF-8 bytes, not as characters.
        if (size > 4_194_304) throw new IOException("Catalog response too large");
        synchronized (this) {
          // If a scope change ran during the load, it cleared pending, so a missing or replaced
          // future here means the body belongs to an old scope and is not stored.
          if (!scope.equals(retained) || pending.get(path) != future) throw new IOException("Music connection changed");
          entries.put(path, new Entry(body, size, clock.getAsLong()));
          bytes += size;
          // Evict least recently used entries until both limits hold.
          while (entries.size() > 64 || bytes > 16 * 1024 * 1024) {
            String first = entries.keySet().iterator().next();
            bytes -= entries.remove(first).bytes;
          }
          future.complete(body);
        }
      } catch (Exception error) {
        // If a scope change already failed this future, this call has no effect.
        future.completeExceptionally(error);
      } finally {
        // Only this owner's own future is removed, because after a scope change another owner may
        // have registered a new one for the same path.
        synchronized (this) { if (pending.get(path) == future) pending.remove(path); }
      }
    }
    try {
      return future.get();
    } catch (ExecutionException error) {
      // The loader's original exception is kept as the cause.
      throw new IOException("Catalog request failed", error.getCause());
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      throw new IOException("Catalog request cancelled", error);
    }
  }
}
