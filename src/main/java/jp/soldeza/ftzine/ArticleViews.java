/*
 * Sends anonymous article-view events to a fixed HTTPS endpoint on a single worker thread, at most
 * once per valid visit id. opened checks consent and input, records the id and queues send with a
 * snapshot of the generation counter. send checks the server capability flag, which is cached,
 * then posts a small JSON body. Turning consent off, any change to the stored preference and close
 * all bump the generation. This makes queued and in-flight work fail the current check that send
 * and the transport poll between steps. The visit set, generation, cache time and closed flag are
 * guarded by the object's monitor.
 */
package jp.soldeza.ftzine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

// Posts one anonymous view event per visit id while the user has opted in and
// the server reports the feature as enabled (cached for five minutes).
final class ArticleViews implements AutoCloseable {
    private static final String PREF = "ftz.anonymous-article-views.v1";
    private static final int CACHE_MILLIS = 5 * 60_000;
    /**
     * When the set grows past this size, the oldest ids are dropped and could be sent again.
     */
    private static final int MAX_VISITS = 128;
    /**
     * The first character must be alphanumeric, followed by up to 127 of letters, digits,
     * underscore or hyphen (1 to 128 characters in all).
     */
    private static final String ARTICLE = "^[A-Za-z0-9][A-Za-z0-9_-]{0,127}$";
    interface Consent { boolean enabled(); void set(boolean value); }
    /**
     * Each call receives a supplier the transport should poll to stop early. cancel is a no-op
     * unless an implementation overrides it.
     */
    interface Transport { boolean enabled(BooleanSupplier current) throws IOException; void post(String body, BooleanSupplier current) throws IOException; default void cancel() {} }

    private final Consent consent;
    private final Transport transport;
    private final ExecutorService worker;
    private final LongSupplier clock;
    private final LinkedHashSet<String> visits = new LinkedHashSet<>();
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private int generation;
    /**
     * Clock time of the last positive capability answer, or -1 when none is cached.
     */
    private long capabilityAt = -1;
    private boolean closed;

    ArticleViews(Context context) {
        // One worker thread with a 16-slot queue. Tasks beyond that are rejected and dropped in
        // opened.
        this(new PreferenceConsent(context), new HttpTransport(),
                new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16)),
                SystemClock::elapsedRealtime);
        // The cast holds because the delegated constructor was just given a PreferenceConsent.
        preferences = ((PreferenceConsent) consent).preferences;
        // Fires for writes made elsewhere as well, and for turning consent on, which only clears
        // the cache and queued work.
        preferenceListener = (changed, key) -> {
            if ("enabled".equals(key)) invalidate();
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    ArticleViews(Consent consent, Transport transport, ExecutorService worker, LongSupplier clock) {
        this.consent = consent;
        this.transport = transport;
        this.worker = worker;
        this.clock = clock;
    }

    boolean enabled() { return consent.enabled(); }
    void setEnabled(boolean value) { consent.set(value); if (!value) invalidate(); }
    /**
     * Bumps the generation so every queued or running send stops at its next check, clears the
     * capability cache and pending queue, and aborts the active request.
     */
    private synchronized void invalidate() {
        generation++;
        capabilityAt = -1;
        if (worker instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) worker).getQueue().clear();
        }
        transport.cancel();
    }

    void opened(String eventId, String articleId) {
        final int queuedGeneration;
        synchronized (this) {
            if (closed || !enabled() || !validVisit(eventId)
                    || articleId == null || !articleId.matches(ARTICLE) || !visits.add(eventId)) return;
            while (visits.size() > MAX_VISITS) visits.remove(visits.iterator().next());
            queuedGeneration = generation;
        }
        try { worker.execute(() -> send(queuedGeneration, eventId, articleId)); }
        catch (RejectedExecutionException ignored) { }
    }

    private boolean allowed(int queuedGeneration) {
        synchronized (this) { return !closed && queuedGeneration == generation && enabled(); }
    }

    private void send(int queuedGeneration, String eventId, String articleId) {
        BooleanSupplier current = () -> allowed(queuedGeneration);
        try {
            if (!current.getAsBoolean()) return;
            long now = clock.getAsLong();
            boolean cached;
            synchronized (this) {
                // now >= capabilityAt discards a cache time that lies in the future. With
                // capabilityAt 1000, a send at 200000 uses the cache, while one at 301000 (300000
                // apart) asks the server again.
                cached = capabilityAt >= 0 && now >= capabilityAt
                        && now - capabilityAt < CACHE_MILLIS;
            }
            if (!cached) {
                // A negative answer is not cached, so the next send asks again.
                if (!transport.enabled(current) || !current.getAsBoolean()) return;
                synchronized (this) {
                    // Rechecked under the lock, which invalidate also holds, so an invalidation
                    // during the request cannot be followed by storing a stale cache time.
                    if (!allowed(queuedGeneration)) return;
                    capabilityAt = clock.getAsLong();
                }
            }
            if (!current.getAsBoolean()) return;
            String body = new JSONObject().put("eventId", eventId)
                    .put("articleId", articleId).put("platform", "android").toString();
            transport.post(body, current);
        } catch (Exception ignored) { }
    }

    private static boolean validVisit(String value) {
        try {
            UUID id = UUID.fromString(value);
            // The string round-trip requires the canonical lowercase 36-character form, rejecting
            // shortened or uppercase input that fromString would accept.
            return id.version() == 4 && id.variant() == 2 && id.toString().equals(value);
        } catch (IllegalArgumentException | NullPointerException error) {
            return false;
        }
    }

    @Override public void close() {
        synchronized (this) {
            // Setting closed under the lock makes later opened calls and queued sends return at
            // once.
            closed = true;
            invalidate();
        }
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
        worker.shutdownNow();
    }

    private static final class PreferenceConsent implements Consent {
        final SharedPreferences preferences;
        PreferenceConsent(Context context) {
            // Uses the application context so no activity is held by the preferences.
            preferences = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        }
        /**
         * Opt-in: false until set.
         */
        @Override public boolean enabled() { return preferences.getBoolean("enabled", false); }
        @Override public void set(boolean value) {
            preferences.edit().putBoolean("enabled", value).apply();
        }
    }

    static final class HttpTransport implements Transport {
        interface Connections { HttpURLConnection open(URL url) throws IOException; }
        private final Connections connections;
        HttpTransport() { this(url -> (HttpURLConnection) url.openConnection()); }
        HttpTransport(Connections connections) { this.connections = connections; }

        /**
         * Volatile because cancel reads it from a thread other than the worker.
         */
        private volatile HttpURLConnection active;

        private HttpURLConnection open(String method, BooleanSupplier current) throws IOException {
            // Refuses to connect while a process-wide CookieHandler is installed, since
            // HttpURLConnection would consult it for cookies.
            if (!current.getAsBoolean() || CookieHandler.getDefault() != null) {
                throw new IOException("Request is not anonymous");
            }
            HttpURLConnection connection = connections.open(
                    new URL("https://editor.magazine.example/api/public/article-views"));
            active = connection;
            connection.setRequestMethod(method);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            // A redirect is not followed, so a 3xx answer is not 200 and enabled returns false.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Magazine-Android");
            // Checks again after setup so a cancellation during configuration disconnects before
            // any request is sent.
            if (!current.getAsBoolean()) {
                connection.disconnect();
                throw new IOException("Cancelled");
            }
            return connection;
        }

        @Override public boolean enabled(BooleanSupplier current) throws IOException {
            HttpURLConnection connection = open("GET", current);
            try {
                if (!current.getAsBoolean() || connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[256];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        // Caps the body at 1024 bytes. Exactly 1024 bytes is accepted, but any
                        // byte beyond that returns false.
                        if (output.size() + count > 1024 || !current.getAsBoolean()) return false;
                        output.write(buffer, 0, count);
                    }
                    // Only a JSON boolean true counts. A string "true" or the number 1 yields
                    // false.
                    return Boolean.TRUE.equals(new JSONObject(output.toString(StandardCharsets.UTF_8.name()))
                            .opt("enabled"));
                } catch (JSONException error) {
                    return false;
                }
            } finally {
                connection.disconnect();
                // Cleared only if it still refers to this connection, so cancel does not touch one
                // that has already finished.
                if (active == connection) active = null;
            }
        }

        @Override public void post(String body, BooleanSupplier current) throws IOException {
            HttpURLConnection connection = open("POST", current);
            try {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // Bodies over 1024 bytes are dropped without sending.
                if (data.length > 1024 || !current.getAsBoolean()) return;
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                if (!current.getAsBoolean()) return;
                try (OutputStream output = connection.getOutputStream()) {
                    if (!current.getAsBoolean()) return;
                    output.write(data);
                }
                // Reading the response code completes the exchange. The code itself is not used.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
                if (active == connection) active = null;
            }
        }

        /**
         * Disconnects the in-flight connection, if any, so the worker's blocking request ends
         * early. The resulting IOException is swallowed in send.
         */
        @Override public void cancel() {
            HttpURLConnection connection = active;
            if (connection != null) connection.disconnect();
        }
    }
}
