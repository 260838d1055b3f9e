/*
 * Holds one shared Apple Music connection state: the developer token from a string resource, the
 * user token and storefront kept in shared preferences, and a Status that listeners receive on
 * each change. get(path) sends authenticated catalog requests and can run on any thread, which is
 * why the token, status and generation are volatile. Sign-in goes through connect, then the
 * activity result reaches handleAuthResult, which checks the new token by fetching its storefront
 * on a background thread before it stores the token and raises the session generation.
 */
package jp.soldeza.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.sdk.authentication.SignIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.soldeza.ftzine.ContentRepository;
import jp.soldeza.ftzine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one connection to the Apple Music catalog: the developer token from the build, the
 * user token from sign-in, and the status that screens show.
 */
public final class MusicAccess {
  /**
   * Created lazily under the class lock in get(Context).
   */
  private static MusicAccess instance;

  public interface Listener { void changed(Status status); }

  /** Immutable; every change makes a new one. */
  public static final class Status {
    public final boolean configured;
    public final boolean connected;
    public final String storefront;
    public final String message;

    Status(boolean configured, boolean connected, String storefront, String message) {
      this.configured = configured;
      this.connected = connected;
      this.storefront = storefront;
      this.message = message;
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A copy-on-write list lets change() iterate while listeners add or remove themselves.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final SharedPreferences preferences;
  private final String developerToken;
  /**
   * Volatile because get(path) reads it on callers' network threads while sign-in sets it on the
   * main thread.
   */
  private volatile String userToken;
  private volatile Status status;
  private volatile int generation;

  private MusicAccess(Context context) {
    preferences = context.getSharedPreferences("jp.soldeza.music.access", Context.MODE_PRIVATE);
    // Trimmed, so a blank resource counts as unconfigured in configured().
    developerToken = context.getString(R.string.music_developer_token).trim();
    userToken = preferences.getString("userToken", null);
    // The storefront defaults to jp before any sign-in.
    String storefront = preferences.getString("storefront", "jp");
    status = !configured() ? new Status(false, false, storefront, "Apple Musicはこのアプリで設定されていません。")
        : userToken != null ? connected(storefront)
        : new Status(true, false, storefront, "Apple Musicに接続していません。「接続」から接続できます。");
  }

  public static synchronized MusicAccess get(Context context) {
    // Keeps the application context only, so the singleton holds no activity.
    if (instance == null) instance = new MusicAccess(context.getApplicationContext());
    return instance;
  }

  public Status status() { return status; }

  /** Rises at every change of the signed-in user. */
  public int sessionGeneration() { return generation; }

  public void addListener(Listener listener) { listeners.add(listener); }
  public void removeListener(Listener listener) { listeners.remove(listener); }

  /** GET https://api.music.apple.com + path, with the developer token and any user token. */
  public JSONObject get(String path) throws IOException, JSONException {
    return get(path, userToken);
  }

  private JSONObject get(String path, String user) throws IOException, JSONException {
    if (!configured()) throw new IOException("Apple Music is not configured");
    // Only paths under /v1/ are appended to the API host.
    if (!path.startsWith("/v1/")) throw new IOException("Not an Apple Music API path");
    HttpURLConnection connection = (HttpURLConnection) new URL("https://api.music.apple.com" + path).openConnection();
    // Redirects are not followed; a 3xx answer then fails the status check below, like any other
    // code but 200.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Authorization", "Bearer " + developerToken);
    if (user != null) connection.setRequestProperty("Music-User-Token", user);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Apple Music HTTP " + connection.getResponseCode());
      // The catalog cache keeps answers of up to 4 MiB.
      try (InputStream input = connection.getInputStream()) { return new JSONObject(ContentRepository.read(input, 4_194_304)); }
    } finally {
      // Runs on success and on every exception.
      connection.disconnect();
    }
  }

  /** Starts sign-in; the answer comes to handleAuthResult. */
  public void connect(Activity activity, int requestCode) {
    // An unconfigured app only republishes its current message.
    if (!configured()) { message(status.message); return; }
    try {
      activity.startActivityForResult(SignIn.intent(developerToken), requestCode);
    } catch (ActivityNotFoundException missing) {
      message("Apple Musicのサインインを開始できませんでした。");
    }
  }

  /** Keeps the user token of a successful sign-in once its storefront is known. */
  public void handleAuthResult(int resultCode, Intent data) {
    String token = SignIn.userToken(resultCode, data);
    if (token == null) {
      // A null token with no error from SignIn counts as a cancel.
      message(SignIn.error(data) == null ? "Apple Musicへの接続をキャンセルしました。"
          : "Apple Musicに接続できませんでした。もう一度お試しください。");
      return;
    }
    // The storefront lookup is network I/O, so it runs off the main thread and passes the new
    // token directly, since the token is not stored yet.
    new Thread(() -> {
      String storefront;
      try {
        JSONObject answer = get("/v1/me/storefront", token);
        storefront = answer.getJSONArray("data").getJSONObject(0).getString("id");
      } catch (IOException | JSONException failed) {
        storefront = null;
      }
      String found = storefront;
      main.post(() -> {
        // A token whose storefront can't be read, or isn't two lowercase letters, is not stored;
        // only the message changes.
        if (found == null || !found.matches("[a-z]{2}")) {
          message("Apple Musicに接続できませんでした。もう一度お試しください。");
          return;
        }
        // Applied on the main thread after the check, so a token is kept only together with a
        // valid storefront.
        userToken = token;
        preferences.edit().putString("userToken", token).putString("storefront", found).apply();
        generation++;
        change(connected(found));
      });
    }).start();
  }

  /** Forgets the user token. */
  public void disconnect() {
    userToken = null;
    // The stored storefront stays, and the status keeps it too.
    preferences.edit().remove("userToken").apply();
    generation++;
    change(new Status(configured(), false, status.storefront, "Apple Musicとの接続を解除しました。"));
  }

  private boolean configured() { return !developerToken.isEmpty(); }

  private static Status connected(String storefront) {
    return new Status(true, true, storefront, "Apple Musicに接続しています（ストア: " + storefront + "）。");
  }

  private void message(String text) {
    // Keeps configured, connected and storefront; only the text changes.
    change(new Status(status.configured, status.connected, status.storefront, text));
  }

  private void change(Status next) {
    status = next;
    // Listeners run on the calling thread.
    for (Listener listener : listeners) listener.changed(next);
  }
}
