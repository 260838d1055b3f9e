/*
 * Shows Apple Music catalog search, a detail page for one catalog URL (optionally with credits),
 * an artist page, or a now-playing player, all in one activity chosen by its intent extras and
 * saved state. render() rebuilds the whole view tree for the current mode, and fill() rebuilds the
 * flat rows list that the adapter draws, or copies into the player panel. load() and loadArtist()
 * fetch on a two-thread executor and post results to the main handler. The shared generation
 * counter is raised by every new request, screen change or session change, so a result whose
 * captured value no longer matches is dropped. Session changes from MusicAccess and playback
 * snapshots from the bound MusicService arrive through listeners that onStart registers and onStop
 * removes.
 */
package jp.soldeza.ftzine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicService;
import jp.soldeza.music.MusicTarget;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicActivity extends Activity {
    /**
     * Request code passed to access.connect; onActivityResult routes only this code to
     * access.handleAuthResult.
     */
    private static final int AUTH = 701;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Catalog loads, editorial refreshes, album lookups and library toggles all run on these two
     * threads; onDestroy shuts the pool down with shutdownNow.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    private final ArtworkLoader artwork = new ArtworkLoader();
    /**
     * Rebuilt from scratch by every fill(); the adapter and the player panel both read it, so it
     * must only be touched on the main thread.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Search hits for the current query; filled only by a load() that ran with no detailUrl.
     */
    private final List<CatalogItem> results = new ArrayList<>();
    /**
     * Tracks of the current detail, in catalog order across all fetched pages.
     */
    private final List<CatalogItem> tracks = new ArrayList<>();
    private MusicAccess access;
    private LibraryStore library;
    /**
     * A non-null detailUrl means detail mode, and a non-null artistId means artist mode, which
     * load() checks first; query is the raw search text, trimmed only when a request is built.
     */
    private String detailUrl, query = "", artistId, artistName = "", artistArtwork,
            error, queueSignature = "";
    /**
     * direct records whether the launching intent carried a url; in that case back finishes the
     * activity instead of returning to search.
     */
    private boolean direct, loading, playerOpen, foreground, bound, artistLookup,
            creditsOpen;
    /**
     * Read by worker threads to abandon work, hence volatile.
     */
    private volatile boolean destroyed;
    /**
     * Each async task captures this value and discards its result if it has changed; it is raised
     * by load, loadArtist, text edits, disconnect, back navigation, session changes and onDestroy.
     */
    private volatile int generation;
    /**
     * observedAccessGeneration is the last session generation this screen reacted to;
     * albumGeneration is the token that openAlbum lookups compare before acting.
     */
    private int observedAccessGeneration, albumGeneration;
    private CatalogItem detail;
    private final List<CatalogItem> artistAlbums = new ArrayList<>();
    /**
     * Editorial release notes, each feed carrying an expiresAt in epoch milliseconds; null while
     * missing or being refreshed.
     */
    private ContentRepository.Feed<List<Content.Release>> editorial;
    private final List<Content.Playlist> publishedPlaylists = new ArrayList<>();
    /**
     * True from the start of a refresh until its matching result arrives; it stays true when
     * onStop cancels a refresh, which is how onStart knows to retry.
     */
    private boolean refreshingEditorial;
    private int editorialRequest;
    private MusicService music;
    private MusicService.Snapshot playback;
    private LinearLayout root, mini, playerPanel;
    private ListView list;
    private TextView account, miniTitle, elapsed;
    private SeekBar seek;
    private Button miniToggle;
    private boolean seeking;
    /**
     * Posted with a 400 ms delay from the search box, so typing restarts the delay and only the
     * last pause triggers a load.
     */
    private final Runnable search = this::load;
    /**
     * Every status event passes the session generation to ArtworkLoader, cancels pending album
     * lookups and updates the account line. Loaded content is dropped only when the session
     * generation actually changed. In player mode the reload is deferred, and onBackPressed loads
     * the emptied screen when the player closes.
     */
    private final MusicAccess.Listener accessListener = status -> {
        ArtworkLoader.session(access.sessionGeneration());
        albumGeneration++;
        if (account != null) account.setText(status.message);
        if (observedAccessGeneration != access.sessionGeneration()) {
            observedAccessGeneration = access.sessionGeneration();
            generation++;
            loading = false;
            results.clear();
            tracks.clear();
            detail = null;
            artistAlbums.clear();
            if (!playerOpen) load();
        }
    };
    /**
     * Runs for each MusicService snapshot: the mini bar and seek bar update every time, while the
     * costly row rebuild is gated by the signature below.
     */
    private final MusicService.Listener playerListener = snapshot -> {
        playback = snapshot;
        updatePlayer();
        // Rebuild the player rows only when the visible playback state or queue changed.
        StringBuilder s = new StringBuilder().append(snapshot.currentEntryId).append(':')
                .append(snapshot.title).append(':').append(snapshot.subtitle).append(':')
                .append(snapshot.artworkUrl).append(':').append(snapshot.error).append(':')
                .append(snapshot.shuffle).append(':').append(snapshot.repeat);
        // Entries are appended in queue order, so a reorder, insertion or removal also changes the
        // signature.
        for (MusicService.QueueEntry entry : snapshot.queue) {
            s.append(':').append(entry.id).append(entry.title).append(':')
                    .append(entry.subtitle).append(':').append(entry.artworkUrl).append(':')
                    .append(entry.albumUrl).append(':').append(entry.artistId).append(':')
                    .append(entry.songUrl);
        }
        String signature = s.toString();
        // queueSignature only advances while the player is open; opening the player goes through
        // render(), which fills rows anyway, so a stale signature causes at most one extra
        // rebuild.
        if (playerOpen && !signature.equals(queueSignature)) {
            queueSignature = signature;
            fill();
        }
    };
    /**
     * Bound in onStart and unbound in onStop; the listener registered here is removed in onStop
     * before unbinding.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            music = ((MusicService.LocalBinder) binder).service();
            music.addListener(playerListener);
        }
        @Override public void onServiceDisconnected(ComponentName name) { music = null; }
    };
    /**
     * getView ignores the reused view and builds a fresh one each call; fill() also calls it
     * directly to populate the player panel, which is not a ListView.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            Row row = rows.get(position);
            // The suppliers are read lazily by AlbumDescriptionView. Catalog descriptions (no
            // release id) never expire (Long.MAX_VALUE) and link to the detail URL. Editorial rows
            // look their release up again in the current feed, so they return empty text and links
            // once the feed is cleared or expired, and can ask for a refresh.
            if (row.description) {
                return new AlbumDescriptionView(MusicActivity.this, row.title, row.subtitle,
                        () -> {
                            if (row.ftzReleaseId == null) return row.subtitle;
                            Content.Release item = currentNotes(row.ftzReleaseId);
                            return item == null ? "" : (item.notesBody.trim().isEmpty()
                                    ? item.notesShort : item.notesBody);
                        },
                        () -> {
                            if (row.ftzReleaseId == null)
                                return detail == null ? Collections.<Content.Link>emptyList()
                                        : Collections.singletonList(new Content.Link(
                                                "Apple Music", detail.url));
                            Content.Release item = currentNotes(row.ftzReleaseId);
                            return item == null ? Collections.<Content.Link>emptyList() : item.sources;
                        },
                        () -> row.ftzReleaseId == null ? Long.MAX_VALUE
                                : (editorial == null ? 0 : editorial.expiresAt),
                        () -> refreshEditorial());
            }
            // "@seek" is the sentinel row added by playerRows. Each call makes a new seek bar and
            // time label, stores them in fields for updatePlayer, and syncs them at once. The
            // seeking flag stops snapshots from moving the thumb while it is dragged.
            if (row.title.equals("@seek")) {
                LinearLayout box = column();
                elapsed = text("", 14);
                seek = new SeekBar(MusicActivity.this);
                seek.setContentDescription("音楽の再生位置");
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar b) { seeking = true; }
                    @Override public void onStopTrackingTouch(SeekBar b) { if (music != null) music.seek(b.getProgress()); seeking = false; }
                    @Override public void onProgressChanged(SeekBar b, int progress, boolean user) {}
                });
                box.addView(elapsed); box.addView(seek); updatePlayer();
                return box;
            }
            // Rows with only an action become plain buttons; notes have no action and fall through
            // to the text layout below.
            if (row.action != null && row.hold == null && row.artwork == null && row.subtitle.isEmpty())
                return button(row.title, row.action);
            // Hero rows stack vertically with large centred artwork; other rows are horizontal
            // with a 64 dp thumbnail.
            LinearLayout r = row.hero ? column() : row();
            r.setPadding(0, dp(12), 0, dp(12));
            if (row.artwork != null) {
                ImageView image = new ImageView(MusicActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Hero artwork is the screen width minus 32 dp, capped at 420 dp. For example, a
                // 1080 px screen at density 2.625 gives min(1080 − 84, 1103) = 996 px square.
                int size = row.hero ? Math.min(
                        getResources().getDisplayMetrics().widthPixels - dp(32), dp(420))
                        : dp(64);
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(size, size);
                if (row.hero) { p.gravity = Gravity.CENTER_HORIZONTAL; p.bottomMargin = dp(20); }
                r.addView(image, p);
                image.setContentDescription(row.hero ? row.title + "のアートワーク" : null);
                artwork.load(image, row.artwork);
            }
            LinearLayout column = column(); column.setPadding(row.hero ? 0 : dp(12), 0, 0, 0);
            column.addView(text(row.title, row.hero ? 28 : 17));
            if (!row.subtitle.isEmpty()) {
                TextView subtitle = text(row.subtitle, row.hero ? 16 : 13);
                // In detail mode a tap on the hero subtitle picks among the item's artists. In
                // player mode it opens the artist of the entry whose id matches currentEntryId,
                // and stays inert if that entry has no artistId.
                if (row.hero && !playerOpen && detail != null && !detail.artists.isEmpty()) {
                    subtitle.setOnClickListener(v -> chooseArtist(detail.artists, false));
                    subtitle.setMinimumHeight(dp(44));
                    subtitle.setContentDescription(row.subtitle + "、アーティストを表示");
                } else if (row.hero && playerOpen && playback != null) {
                    for (MusicService.QueueEntry entry : playback.queue)
                        if (entry.id == playback.currentEntryId && entry.artistId != null) {
                            subtitle.setOnClickListener(v -> artist(MusicActivity.this, entry.artistId));
                            subtitle.setMinimumHeight(dp(44));
                            break;
                        }
                }
                column.addView(subtitle);
            }
            // In horizontal rows the text column takes weight 1, so it fills the width left
            // between the thumbnail and the ⋯ button.
            r.addView(column, row.hero ? new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (row.action != null) { r.setOnClickListener(v -> row.action.run()); r.setFocusable(true); }
            // The hold action is reachable both by long-press and by a visible ⋯ button, so it
            // does not depend on a gesture.
            if (row.hold != null) r.setOnLongClickListener(v -> { row.hold.run(); return true; });
            if (row.hold != null) {
                Button more = button("⋯", row.hold);
                more.setContentDescription(row.title + "のその他の操作");
                r.addView(more, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return r;
        }
    };

    /**
     * With a null url the activity opens on the search screen.
     */
    static void open(Context context, String url) {
        Intent intent = new Intent(context, MusicActivity.class);
        if (url != null) intent.putExtra("url", url);
        context.startActivity(intent);
    }
    static void player(Context context) {
        context.startActivity(new Intent(context, MusicActivity.class).putExtra("player", true));
    }
    /**
     * Only ids of 1 to 30 decimal digits start an activity; anything else is ignored silently, and
     * onCreate repeats the check for restored state.
     */
    static void artist(Context context, String id) {
        if (id == null || !id.matches("[0-9]{1,30}")) return;
        context.startActivity(new Intent(context, MusicActivity.class).putExtra("artistId", id));
    }
    /**
     * Loads the detail for url, then load() calls chooseArtist with exitAfterOpen, so this screen
     * finishes once an artist page is opened.
     */
    static void artistFor(Context context, String url) {
        context.startActivity(new Intent(context, MusicActivity.class).putExtra("url", url)
                .putExtra("artistLookup", true));
    }
    static void credits(Context context, String url) {
        context.startActivity(new Intent(context, MusicActivity.class).putExtra("url", url)
                .putExtra("credits", true));
    }

    /**
     * Saved state takes precedence over intent extras for every mode field, so a recreated screen
     * keeps where the user navigated to, not where it was launched.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        access = MusicAccess.get(this); library = new LibraryStore(this);
        observedAccessGeneration = access.sessionGeneration();
        detailUrl = saved == null ? getIntent().getStringExtra("url") : saved.getString("url");
        query = saved == null ? "" : saved.getString("query", "");
        playerOpen = saved == null ? getIntent().getBooleanExtra("player", false)
                : saved.getBoolean("player");
        artistId = saved == null ? getIntent().getStringExtra("artistId") : saved.getString("artistId");
        if (artistId != null && !artistId.matches("[0-9]{1,30}")) artistId = null;
        artistLookup = saved == null ? getIntent().getBooleanExtra("artistLookup", false) : saved.getBoolean("artistLookup");
        creditsOpen = saved == null ? getIntent().getBooleanExtra("credits", false) : saved.getBoolean("credits");
        // direct is read from the intent even after recreation, because it describes how the
        // activity was entered.
        direct = getIntent().hasExtra("url"); render();
        // A launch as a pure player (no url) skips the initial load; the content is loaded later,
        // when the player is closed.
        if (!playerOpen || detailUrl != null) load();
        // On Android 13 and later, back gestures are routed through the same onBackPressed logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    }
    @Override protected void onStart() {
        super.onStart(); foreground = true; access.addListener(accessListener);
        // An expired editorial feed, or a refresh that onStop cut short, is fetched again on
        // return. Otherwise the detail rows are rebuilt so labels such as the saved state reflect
        // changes made while the activity was stopped.
        if (refreshingEditorial || editorial != null && editorial.expiresAt <= System.currentTimeMillis()) {
            refreshingEditorial = false; refreshEditorial(); } else if (detail != null) fill();
        // bound records whether binding succeeded, so onStop unbinds only a connection that
        // exists.
        bound = bindService(new Intent(this, MusicService.class), connection, Context.BIND_AUTO_CREATE);
    }
    @Override protected void onStop() {
        // Raising editorialRequest makes an in-flight editorial refresh ignore its result; as
        // refreshingEditorial stays set, onStart starts it again. Raising albumGeneration cancels
        // pending album lookups.
        foreground = false; editorialRequest++; albumGeneration++;
        access.removeListener(accessListener);
        if (music != null) music.removeListener(playerListener);
        // music is cleared here because onServiceDisconnected is only called when the service is
        // lost, not on a normal unbind.
        if (bound) unbindService(connection); bound = false; music = null; super.onStop();
    }
    /**
     * destroyed and the raised generation make running tasks drop their results;
     * removeCallbacksAndMessages discards a pending search and any posted results; shutdownNow
     * interrupts the workers.
     */
    @Override protected void onDestroy() {
        destroyed = true; generation++; main.removeCallbacksAndMessages(null);
        network.shutdownNow(); artwork.close(); super.onDestroy();
    }
    /**
     * Only mode fields are saved, not loaded content, so a recreated screen fetches again through
     * onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("url", detailUrl); outState.putString("query", query);
        outState.putBoolean("player", playerOpen); outState.putString("artistId", artistId);
        outState.putBoolean("artistLookup", artistLookup); outState.putBoolean("credits", creditsOpen);
        super.onSaveInstanceState(outState);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // After the sign-in flow returns, content is reloaded unless the player is showing.
        if (request == AUTH) { access.handleAuthResult(result, data); if (!playerOpen) load(); }
    }
    /**
     * Back closes the player back to the screen beneath it, unless the activity was launched
     * purely as a player, in which case it finishes. A detail opened from search returns to
     * search. A detail, artist or search screen reached directly finishes.
     */
    @Override public void onBackPressed() {
        if (playerOpen && !(getIntent().getBooleanExtra("player", false) && detailUrl == null)) {
            playerOpen = false; render();
            // A detail, artist or search may have been kept while in player mode without loading
            // it (after a recreate or a session change), so it is loaded when the player closes.
            if (!loading && (artistId != null ? artistAlbums.isEmpty()
                    : detailUrl != null ? detail == null : results.isEmpty())) load();
        } else if (detailUrl != null && !direct) {
            // Raising generation discards an in-flight detail load before the search screen
            // reloads.
            detailUrl = null; detail = null; tracks.clear(); generation++; render(); load();
        } else finish();
    }

    private void render() {
        // Views of the previous tree are forgotten first, so updatePlayer and fill never write
        // into detached seek bars or panels.
        seek = null; elapsed = null; playerPanel = null; root = column();
        root.setBackgroundColor(Color.BLACK);
        // On API 30 and later the padding also covers the IME, so the keyboard does not hide the
        // content; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = row(); Button back = button(playerOpen ? "⌄" : "戻る", this::onBackPressed);
        if (playerOpen) {
            back.setContentDescription("再生画面を閉じる");
            PlayerSwipe.attach(header, false, this::onBackPressed);
        }
        header.addView(back);
        header.addView(text(playerOpen ? "NOW PLAYING"
                : (creditsOpen ? "クレジット" : (artistId == null ? "Apple Music" : "アーティスト")), 22),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("接続", this::connectionMenu)); root.addView(header);
        account = text(access.status().message, 13); account.setPadding(dp(16), 0, dp(16), dp(8)); root.addView(account);
        if (playerOpen) PlayerSwipe.attach(back, false, this::onBackPressed);
        // The search box appears only on the search screen. Each edit invalidates in-flight loads,
        // clears results and restarts the 400 ms delay before load runs.
        if (!playerOpen && detailUrl == null && artistId == null) {
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextColor(Color.WHITE);
        edit.setHintTextColor(Color.LTGRAY); edit.setHint("曲・アルバム・プレイリストを検索");
        edit.setContentDescription("Apple Music内を検索"); edit.setText(query);
        // Queries are capped at 300 characters.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
        edit.setPadding(dp(16), dp(8), dp(16), dp(8));
        root.addView(edit);
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString(); generation++; loading = false; error = null; results.clear();
                main.removeCallbacks(search); main.postDelayed(search, 400); fill();
            }
            public void afterTextChanged(Editable s) {}
        });
        }
        list = new ListView(this); list.setDividerHeight(0); list.setPadding(dp(16), 0, dp(16), dp(16));
        list.setAdapter(adapter);
        // In player mode rows are laid into the PlayerPanel content instead of the ListView, which
        // is created but not attached.
        if (playerOpen) {
            PlayerPanel panel = new PlayerPanel(this, this::onBackPressed);
            playerPanel = panel.content;
            playerPanel.setPadding(dp(16), dp(8), dp(16), dp(8));
            root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The mini bar is shown by updatePlayer only when something is playing and the full player
        // is closed; a tap or upward swipe opens the player by re-rendering.
        mini = row(); mini.setPadding(dp(16), dp(4), dp(8), dp(4)); mini.setBackgroundColor(0xff191919);
        miniTitle = text("", 14); miniTitle.setOnClickListener(v -> { playerOpen = true; render(); });
        PlayerSwipe.attach(miniTitle, true, () -> { playerOpen = true; render(); });
        mini.addView(miniTitle, new LinearLayout.LayoutParams(0, dp(60), 1));
        miniToggle = button("再生", () -> { if (music != null) music.toggle(); }); mini.addView(miniToggle);
        // fill and updatePlayer run last so the freshly built views receive the current rows and
        // playback state.
        root.addView(mini); setContentView(root); root.requestApplyInsets(); fill(); updatePlayer();
    }

    /**
     * When not connected this starts the sign-in flow with AUTH. When connected it offers to
     * disconnect, which also drops results, detail, tracks and any pending search.
     */
    private void connectionMenu() {
        if (!access.status().connected) { access.connect(this, AUTH); return; }
        new AlertDialog.Builder(this).setTitle("Apple Music").setMessage(access.status().message)
                .setPositiveButton("接続を解除", (d, which) -> { access.disconnect(); generation++;
                    main.removeCallbacks(search); loading = false; results.clear(); detail = null;
                    tracks.clear(); error = null; fill(); })
                .setNegativeButton("閉じる", null).show();
    }

    /**
     * Raising editorialRequest makes a pending editorial refresh ignore its result. Mode, url,
     * term and session are captured on the main thread; the worker bails out if any changed before
     * it starts.
     */
    private void load() {
        editorialRequest++; refreshingEditorial = false;
        if (artistId != null) { loadArtist(); return; }
        final int id = ++generation; final String url = detailUrl; final String term = query.trim();
        final int session = access.sessionGeneration();
        // An empty search needs no request: the screen just shows the prompt.
        if (url == null && term.isEmpty()) { results.clear(); loading = false; fill(); return; }
        loading = true; error = null; fill();
        network.execute(() -> {
            if (destroyed || id != generation || session != access.sessionGeneration()) return;
            final List<CatalogItem> collected = new ArrayList<>();
            final List<CatalogItem> collectedTracks = new ArrayList<>();
            final List<Content.Playlist> collectedPlaylists = new ArrayList<>();
            CatalogItem item = null; ContentRepository.Feed<List<Content.Release>> editorialFeed = null;
            String problem = null;
            try {
                String country = access.status().storefront;
                // The storefront falls back to "jp" unless it is exactly two lowercase letters,
                // since it is spliced into the request path.
                if (country == null || !country.matches("[a-z]{2}")) country = "jp";
                if (url == null) {
                    collected.addAll(CatalogItem.search(access, term));
                } else {
                    // The relationships requested depend on the type: songs fetch albums, artists,
                    // composers and genres for the album link and credits; albums fetch tracks and
                    // artists; other types fetch tracks only.
                    MusicTarget target = MusicTarget.resolveTuneCore(url);
                    String include = target.type.equals("songs") ? "albums,artists,composers,genres"
                            : (target.type.equals("albums") ? "tracks,artists" : "tracks");
                    JSONArray data = CatalogRepository.get(access,
                            "/v1/catalog/" + country + "/" + target.type + "/" + target.id
                                    + "?include=" + include).optJSONArray("data");
                    // The request must return exactly one resource; zero or several become the
                    // generic load error.
                    if (data == null || data.length() != 1)
                        throw new IllegalArgumentException("作品が見つかりませんでした。");
                    item = CatalogItem.parse(data.getJSONObject(0));
                    JSONObject relationships = data.getJSONObject(0).optJSONObject("relationships");
                    JSONObject page = relationships == null ? null : relationships.optJSONObject("tracks");
                    // Follow "next" pages, refusing repeated pages and oversized track lists.
                    int count = 0; Set<String> seenPages = new HashSet<>();
                    while (page != null) {
                        if (destroyed || id != generation) return;
                        JSONArray entries = page.optJSONArray("data");
                        append(collectedTracks, page, count);
                        count += entries == null ? 0 : entries.length();
                        String next = page.optString("next", "");
                        if (next.isEmpty()) break;
                        if (count >= 10000 || !seenPages.add(next))
                            throw new IllegalArgumentException("Invalid track pages");
                        page = CatalogRepository.get(access, next);
                    }
                    // Editorial notes and cached playlists are read only for detail loads;
                    // creator() and detailNotes() use them in fill().
                    ContentRepository repository = new ContentRepository(MusicActivity.this);
                    editorialFeed = repository.currentEditorial();
                    collectedPlaylists.addAll(repository.cachedPlaylists());
                }
            } catch (Exception e) {
                problem = "音楽を読み込めませんでした。接続状態を確認して再試行してください。";
            }
            final String finalProblem = problem; final CatalogItem resolved = item;
            final ContentRepository.Feed<List<Content.Release>> feed = editorialFeed;
            main.post(() -> {
                // The session is not rechecked here, because accessListener raises generation
                // whenever the session changes.
                if (destroyed || id != generation) return; loading = false; error = finalProblem;
                if (url == null) { results.clear(); results.addAll(collected); }
                else { detail = resolved; tracks.clear(); tracks.addAll(collectedTracks);
                    editorial = feed; publishedPlaylists.clear(); publishedPlaylists.addAll(collectedPlaylists); }
                fill();
                // artistLookup is one-shot: it is cleared before chooseArtist, so a later fill or
                // reload does not open the artist again.
                if (artistLookup && detail != null) { artistLookup = false; chooseArtist(detail.artists, true); }
            });
        });
    }

    /**
     * Same generation and session guards as load(). The response must be a single "artists"
     * resource with the requested id. The artwork template gets 400×400 and passes through
     * Content.safeUrl. Albums are paged up to 1,000.
     */
    private void loadArtist() {
        int id = ++generation; String requestedId = artistId; int session = access.sessionGeneration();
        loading = true; error = null; fill();
        network.execute(() -> {
            if (destroyed || id != generation || session != access.sessionGeneration()) return;
            List<CatalogItem> collected = new ArrayList<>();
            String name = "", image = null, problem = null;
            try {
                String storefront = access.status().storefront;
                if (storefront == null || !storefront.matches("[a-z]{2}")) storefront = "jp";
                JSONArray data = CatalogRepository.get(access, "/v1/catalog/" + storefront
                        + "/artists/" + requestedId + "?include=albums").getJSONArray("data");
                if (data.length() != 1 || !data.getJSONObject(0).optString("id").equals(requestedId)
                        || !data.getJSONObject(0).optString("type").equals("artists"))
                    throw new IllegalArgumentException("Invalid artist");
                JSONObject artist = data.getJSONObject(0); JSONObject attrs = artist.getJSONObject("attributes");
                name = attrs.getString("name"); JSONObject art = attrs.optJSONObject("artwork");
                if (art != null) image = Content.safeUrl(art.optString("url").replace("{w}", "400").replace("{h}", "400"));
                JSONObject relationships = artist.optJSONObject("relationships"); JSONObject page = relationships == null ? null : relationships.optJSONObject("albums");
                int count = 0; Set<String> seenPages = new HashSet<>();
                while (page != null) {
                    append(collected, page, count);
                    JSONArray entries = page.optJSONArray("data");
                    count += entries == null ? 0 : entries.length();
                    String next = page.optString("next");
                    if (next.isEmpty()) break;
                    if (destroyed || generation != id) return; if (count >= 1000 || !seenPages.add(next)) throw new IllegalArgumentException("Artist albums limit");
                    page = CatalogRepository.get(access, next);
                }
            } catch (Exception e) { problem = "アーティストを読み込めませんでした。"; }
            String resolvedName = name, resolvedImage = image, resolvedProblem = problem;
            main.post(() -> {
                // artistId is compared too, so a result for an artist the screen has moved away
                // from is not shown.
                if (destroyed || generation != id || !requestedId.equals(artistId)) return;
                artistName = resolvedName; artistArtwork = resolvedImage; artistAlbums.clear();
                artistAlbums.addAll(collected); loading = false; error = resolvedProblem; fill();
            });
        });
    }

    /**
     * No people shows a toast, one person opens directly, and several open a picker. With
     * exitAfterOpen the activity finishes after opening, which is how artistFor hands over to the
     * artist page.
     */
    private void chooseArtist(List<CatalogItem.Person> people, boolean exitAfterOpen) {
        if (people.isEmpty()) { toast("対応するアーティストを確認できませんでした。"); return; }
        Consumer<CatalogItem.Person> open = person -> { artist(this, person.id); if (exitAfterOpen) finish(); };
        if (people.size() == 1) { open.accept(people.get(0)); return; }
        String[] names = new String[people.size()]; for (int i = 0; i < names.length; i++) names[i] = people.get(i).name;
        new AlertDialog.Builder(this).setTitle("アーティスト")
                .setItems(names, (d, which) -> open.accept(people.get(which))).show();
    }

    /**
     * Linked artists and composers become tappable rows; free-text credits are shown as
     * key-and-value notes. The empty message appears only when all three sources are empty.
     */
    private void creditRows(CatalogItem item) {
        note("Credits & Details");
        for (CatalogItem.Person artist : item.artists)
            action("関連アーティスト · " + artist.name, () -> artist(this, artist.id));
        for (CatalogItem.Person composer : item.composers)
            action("作曲者 · " + composer.name, () -> artist(this, composer.id));
        for (Map.Entry<String, String> credit : item.credits.entrySet())
            note(credit.getKey() + "\n" + credit.getValue());
        if (item.artists.isEmpty() && item.composers.isEmpty() && item.credits.isEmpty())
            note("公開されたクレジット情報はありません。");
    }

    /**
     * Returns null once the feed is missing or past expiresAt, so a description row never shows
     * expired notes.
     */
    private Content.Release currentNotes(String id) {
        if (editorial == null || editorial.expiresAt <= System.currentTimeMillis()) return null;
        for (Content.Release release : editorial.value) if (release.id.equals(id)) return release;
        return null;
    }

    /**
     * Skipped when destroyed, in the background, or already refreshing. editorial is cleared and
     * rows refilled before the fetch. The result is used only if this request is still the latest
     * and the screen, session and detail URL are unchanged; a stale feed counts as no notes.
     * Because refreshingEditorial resets only on a matching request, a refresh cut off by onStop
     * stays marked for onStart.
     */
    private void refreshEditorial() {
        if (destroyed || !foreground || refreshingEditorial) return;
        editorial = null; fill(); refreshingEditorial = true;
        final int id = ++editorialRequest; final int loadGeneration = generation;
        final int session = access.sessionGeneration(); final String url = detailUrl;
        network.execute(() -> {
            ContentRepository repository = new ContentRepository(MusicActivity.this);
            ContentRepository.Feed<List<Content.Release>> feed =
                    repository.refreshEditorial();
            final ContentRepository.Feed<List<Content.Release>> result =
                    feed.stale ? null : feed;
            main.post(() -> {
                if (destroyed || !foreground || id != editorialRequest) return;
                refreshingEditorial = false; if (loadGeneration != generation
                        || session != access.sessionGeneration()
                        || !Objects.equals(url, detailUrl)) return;
                editorial = result; fill();
            });
        });
    }

    /**
     * Matches the detail as "type:id", for example "albums:123", against every music identity of
     * each release.
     */
    private Content.Release detailNotes() {
        if (detail == null || editorial == null
                || editorial.expiresAt <= System.currentTimeMillis()) return null;
        String current = detail.target.type + ":" + detail.target.id;
        for (Content.Release release : editorial.value)
            if (CatalogItem.ftzMusicIdentities(release).contains(current)) return release;
        return null;
    }

    /**
     * At most 1,000 entries per page are parsed; an entry that fails to parse is skipped, but the
     * index passed for later entries is still base + i.
     */
    private static void append(List<CatalogItem> out, JSONObject page, int base) {
        JSONArray data = page == null ? null : page.optJSONArray("data");
        if (data == null) return;
        for (int i = 0; i < Math.min(data.length(), 1000); i++) try {
            out.add(CatalogItem.parse(data.getJSONObject(i), base + i));
        } catch (Exception ignored) {}
    }

    /**
     * Modes are checked in priority order: player, loading, error, artist, detail, then search.
     * Every branch ends with notifyDataSetChanged, and in player mode the panel is rebuilt from
     * the same rows.
     */
    private void fill() {
        rows.clear();
        if (playerOpen) playerRows();
        else if (loading) note("読み込み中…");
        else if (error != null) { note(error); action("再試行", this::load); }
        else if (artistId != null) {
            // The artist header is a hero row with no actions; each album opens its own detail
            // screen, and long-press shows its queue menu.
            rows.add(new Row(artistName, "", artistArtwork, null, null, true));
            for (CatalogItem album : artistAlbums)
                rows.add(new Row(album.title, album.subtitle, album.artwork,
                        () -> open(MusicActivity.this, album.url),
                        () -> queueMenu(album)));
            if (artistAlbums.isEmpty()) note("公開された作品情報はありません。");
        }
        else if (detailUrl != null && detail != null) {
            rows.add(new Row(detail.title, detail.creator(publishedPlaylists),
                    detail.artwork, null, null, true));
            if (!detail.artists.isEmpty())
                for (CatalogItem.Person artist : detail.artists)
                    action(artist.name + " ›", () -> artist(this, artist.id));
            if (creditsOpen) creditRows(detail);
            Content.Release contentDetail = detailNotes();
            String notes = contentDetail == null ? "" : (contentDetail.notesBody.trim().isEmpty()
                    ? contentDetail.notesShort : contentDetail.notesBody);
            // Editorial notes win over the catalog description. Their row carries the release id
            // so it tracks feed refreshes and expiry.
            if (contentDetail != null && !notes.trim().isEmpty())
                rows.add(new Row(detail.title, notes, null, null,
                        null, false, true, contentDetail.id));
            else if (!detail.description.trim().isEmpty())
                rows.add(new Row(detail.title, Html.fromHtml(detail.description, 0).toString(),
                        null, null, null, false, true));
            if (detail.target.type.equals("songs"))
                action("アルバムを表示", () -> openAlbum(detail));
            if (detail.target.type.equals("songs") && !creditsOpen)
                action("クレジット", () -> startActivity(
                        new Intent(MusicActivity.this, MusicActivity.class)
                                .putExtra("url", detail.url).putExtra("credits", true)));
            // Without native playback the same row opens the item in the Apple Music app instead.
            action(MusicService.nativePlaybackAvailable() ? "再生" : "Apple Musicで聴く",
                    () -> play(detail.target, 0));
            if (MusicService.nativePlaybackAvailable()) {
                action("次に再生", () -> enqueue(detail.target, true));
                action("最後に追加", () -> enqueue(detail.target, false));
            }
            Content.Item saved = detail.saved();
            // The label reflects the library at fill time; the toggle runs on a worker, and the
            // rows are rebuilt afterwards to show the new state.
            action(library.contains(saved) ? "保存を解除" : "保存", () -> network.execute(() -> {
                boolean ok = library.toggle(saved); main.post(() -> {
                    if (!destroyed) { if (!ok) toast("保存できませんでした。"); fill(); }
                });
            }));
            for (int i = 0; i < tracks.size(); i++) {
                // With native playback a track tap plays the whole detail target starting at the
                // track's queueIndex; otherwise only the track itself is opened.
                CatalogItem track = tracks.get(i); int tap = track.queueIndex;
                rows.add(new Row(track.title, track.subtitle, track.artwork,
                        () -> play(MusicService.nativePlaybackAvailable()
                                ? detail.target : track.target, tap),
                        () -> queueMenu(track)));
            }
        } else {
            // An empty query shows the introduction; a non-empty query with no results shows the
            // no-match note.
            if (query.trim().isEmpty()) note("Apple Musicの曲・アルバム・プレイリストを探せます。音楽はApple Musicアプリで再生します。");
            else if (results.isEmpty()) note("一致する音楽はありません。");
            for (CatalogItem item : results)
                rows.add(new Row(item.title, item.subtitle, item.artwork, () -> {
                    detailUrl = item.url; detail = item; tracks.clear(); render(); load();
                }, () -> queueMenu(item)));
        }
        // The open-in-app row is added for details when playback is native, or when the detail is
        // loading, failed or missing.
        if (!playerOpen && detailUrl != null && (MusicService.nativePlaybackAvailable()
                || loading || error != null || detail == null))
            action("Apple Musicアプリで開く", () -> openAppleMusic(detailUrl));
        adapter.notifyDataSetChanged();
        // The player panel is not a ListView, so it is repopulated view by view through the
        // adapter.
        if (playerPanel != null) {
            playerPanel.removeAllViews();
            for (int i = 0; i < rows.size(); i++)
                playerPanel.addView(adapter.getView(i, null, playerPanel));
        }
    }

    /**
     * Without native playback this opens the catalog URL; without a connection it opens the
     * connection menu instead of playing.
     */
    private void play(MusicTarget target, int index) {
        if (!MusicService.nativePlaybackAvailable()) { openAppleMusic(target.catalogUrl()); return; }
        if (!access.status().connected) { connectionMenu(); return; }
        MusicService.play(this, target, index);
    }

    /**
     * Without native playback enqueueing does nothing, since the menus never offer it then.
     */
    private void enqueue(MusicTarget target, boolean next) {
        if (!MusicService.nativePlaybackAvailable()) return;
        if (!access.status().connected) { connectionMenu(); return; }
        MusicService.enqueue(this, target, next);
    }

    /**
     * Without native playback, index 0 opens the app; for songs 1 is the album and 3 the credits;
     * any other index (song 2, album 1) is the artist. With native playback, indexes 0 and 1
     * enqueue next or last, songs map 2 to album and 4 to credits, and the rest is the artist.
     * When the artist list is empty, artistFor resolves it through a detail load.
     */
    private void queueMenu(CatalogItem item) {
        boolean song = item.target.type.equals("songs");
        if (!MusicService.nativePlaybackAvailable()) {
            String[] options = song ? new String[] { "Apple Musicで聴く",
                    "アルバムを表示", "アーティストを表示", "クレジット" }
                    : (item.target.type.equals("albums")
                    ? new String[] { "Apple Musicで聴く", "アーティストを表示" }
                    : new String[] { "Apple Musicで聴く" });
            new AlertDialog.Builder(this).setTitle(item.title).setItems(options, (d, i) -> {
                if (i == 0) openAppleMusic(item.url);
                else if (song && i == 1) openAlbum(item);
                else if (song && i == 3) startActivity(new Intent(MusicActivity.this,
                        MusicActivity.class).putExtra("url", item.url).putExtra("credits", true));
                else if (!item.artists.isEmpty()) chooseArtist(item.artists, false);
                else artistFor(this, item.url);
            }).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(item.title)
                .setItems(song ? new String[] { "次に再生", "最後に追加", "アルバムを表示", "アーティストを表示", "クレジット" }
                        : (item.target.type.equals("albums") ? new String[] { "次に再生", "最後に追加", "アーティストを表示" }
                        : new String[] { "次に再生", "最後に追加" }),
                (d, which) -> {
                    if (which < 2) enqueue(item.target, which == 0);
                    else if (song && which == 2) openAlbum(item);
                    else if (song && which == 4) startActivity(new Intent(MusicActivity.this,
                            MusicActivity.class).putExtra("url", item.url).putExtra("credits", true));
                    else if (!item.artists.isEmpty()) chooseArtist(item.artists, false);
                    else artistFor(this, item.url);
                }).show();
    }

    /**
     * Ignored for non-songs. If the current detail is an album whose tracks contain the song, that
     * album reopens; otherwise the song's albumUrl is used. Failing both, the editorial cache and
     * then the catalog are searched on a worker.
     */
    private void openAlbum(CatalogItem song) {
        if (!song.target.type.equals("songs")) return;
        if (detail != null && detail.target.type.equals("albums") && tracks.contains(song)) {
            open(this, detail.url); return;
        }
        if (song.albumUrl != null) { open(this, song.albumUrl); return; }
        // screen and pending record the screen and album-request state at this moment, so a lookup
        // the user has moved past is dropped.
        final int screen = generation, pending = ++albumGeneration;
        final MusicAccess.Status status = access.status();
        network.execute(() -> {
            String url = CatalogItem.ftzAlbumUrl(song.target.id,
                    new ContentRepository(MusicActivity.this).cached().allReleases());
            if (url == null) try {
                String storefront = access.status().storefront;
                if (storefront == null || !storefront.matches("[a-z]{2}")) storefront = "jp";
                JSONArray data = CatalogRepository.get(access, "/v1/catalog/" + storefront
                        + "/songs/" + song.target.id + "?include=albums").optJSONArray("data");
                if (data != null && data.length() == 1) {
                    CatalogItem parsed = CatalogItem.parse(data.getJSONObject(0));
                    if (parsed.target.type.equals("songs") && parsed.target.id.equals(song.target.id))
                        url = parsed.albumUrl;
                }
            } catch (Exception ignored) {}
            final String resolved = url;
            main.post(() -> {
                // The result is dropped if the screen changed, a newer album lookup started,
                // onStop or an access event raised albumGeneration, or access.status() now returns
                // a different object.
                if (destroyed || generation != screen || albumGeneration != pending
                        || access.status() != status) return;
                if (resolved != null) open(MusicActivity.this, resolved);
                else toast("この曲に対応するアルバムを確認できませんでした。");
            });
        });
    }

    /**
     * Without native playback this offers only the app link, using the current target when there
     * is one. Otherwise it shows the hero, links for the current entry, transport controls, the
     * seek sentinel, shuffle, repeat and the whole queue.
     */
    private void playerRows() {
        if (!MusicService.nativePlaybackAvailable()) {
            note("音楽はApple Musicアプリで再生します。");
            final String url = playback != null && playback.target != null
                    ? playback.target.catalogUrl() : "https://music.apple.com/";
            action("Apple Musicアプリで開く", () -> openAppleMusic(url)); return;
        }
        if (playback == null || playback.target == null) { note("曲・アルバム・プレイリストを選んで再生してください。"); return; }
        rows.add(new Row(playback.title, playback.subtitle, playback.artworkUrl, null, null, true));
        // Both loops find the entry whose id equals currentEntryId and stop at the first match.
        for (MusicService.QueueEntry entry : playback.queue) if (entry.id == playback.currentEntryId && entry.albumUrl != null) {
            action("アルバムを表示", () -> open(MusicActivity.this, entry.albumUrl)); break;
        }
        for (MusicService.QueueEntry entry : playback.queue) if (entry.id == playback.currentEntryId) {
            if (entry.artistId != null)
                action("アーティストを表示", () -> artist(this, entry.artistId));
            if (entry.songUrl != null)
                action("クレジット", () -> startActivity(
                        new Intent(MusicActivity.this, MusicActivity.class)
                                .putExtra("url", entry.songUrl).putExtra("credits", true)));
            break;
        }
        if (playback.error != null && !playback.error.isEmpty()) note(playback.error);
        action("前の曲", () -> { if (music != null) music.previous(); });
        action("再生／一時停止", () -> { if (music != null) music.toggle(); });
        action("次の曲", () -> { if (music != null) music.next(); });
        rows.add(new Row("@seek", "", null, null, null));
        action("シャッフル：" + (playback.shuffle ? "オン" : "オフ"),
                () -> { if (music != null) music.shuffle(!playback.shuffle); });
        // Repeat 0, 1 or 2 is clamped for the label; a tap cycles (repeat + 1) % 3, so 2 goes back
        // to 0.
        action("リピート：" + new String[] { "オフ", "1曲", "すべて" }[Math.max(0, Math.min(2, playback.repeat))],
                () -> { if (music != null) music.repeat((playback.repeat + 1) % 3); });
        note("再生キュー · 長押しで移動・削除");
        for (MusicService.QueueEntry entry : playback.queue)
            rows.add(new Row(entry.title, entry.subtitle, Content.safeUrl(entry.artworkUrl),
                    () -> { if (music != null) music.jump(entry.id); },
                    () -> queueEntryMenu(entry)));
        // Stops playback and closes the activity.
        action("再生を終了", () -> { if (music != null) music.stop(); finish(); });
    }

    private void openAppleMusic(String url) {
        if (!MusicService.openInAppleMusic(this, url)) toast("Apple Musicを開けませんでした。");
    }

    /**
     * Options are built on demand and dispatched by label, so missing options never shift
     * another's meaning. The playing entry cannot be removed. Move targets come from the queue
     * copied when the menu opened, exclude the entry itself, and place it after the chosen one.
     */
    private void queueEntryMenu(MusicService.QueueEntry entry) {
        final List<MusicService.QueueEntry> snapshot = playback == null ? new ArrayList<>()
                : new ArrayList<>(playback.queue);
        final boolean removable = playback != null && entry.id != playback.currentEntryId;
        final List<String> options = new ArrayList<>();
        if (entry.albumUrl != null) options.add("アルバムを表示");
        if (entry.artistId != null) options.add("アーティストを表示");
        if (entry.songUrl != null) options.add("クレジット");
        if (removable) options.add("削除");
        options.add("移動先を選ぶ");
        new AlertDialog.Builder(this).setTitle(entry.title)
                .setItems(options.toArray(new String[0]), (d, which) -> {
                    if (options.get(which).equals("アルバムを表示")) { open(MusicActivity.this, entry.albumUrl); return; }
                    if (options.get(which).equals("アーティストを表示")) { artist(MusicActivity.this, entry.artistId); return; }
                    if (options.get(which).equals("クレジット")) {
                        startActivity(new Intent(MusicActivity.this, MusicActivity.class)
                                .putExtra("url", entry.songUrl).putExtra("credits", true));
                        return;
                    }
                    if (music == null) return;
                    if (options.get(which).equals("削除")) { music.remove(entry.id); return; }
                    final List<MusicService.QueueEntry> others = new ArrayList<>();
                    for (MusicService.QueueEntry candidate : snapshot)
                        if (candidate.id != entry.id) others.add(candidate);
                    String[] targets = new String[others.size()];
                    for (int i = 0; i < targets.length; i++)
                        targets[i] = others.get(i).title + " の後へ";
                    new AlertDialog.Builder(this).setTitle("移動先").setItems(targets, (d2, position) -> {
                        if (music != null) music.move(entry.id, others.get(position).id);
                    }).setNegativeButton("キャンセル", null).show();
                }).show();
    }

    /**
     * Does nothing before the first render. The seek maximum is clamped to int, and the progress
     * is left alone while the user drags.
     */
    private void updatePlayer() {
        if (mini == null) return;
        boolean has = playback != null && playback.target != null;
        mini.setVisibility(has && !playerOpen ? View.VISIBLE : View.GONE);
        if (has) {
            miniTitle.setText(playback.title);
            miniTitle.setContentDescription(playback.title + "、再生中の音楽を開く");
            miniToggle.setText(playback.loading ? "読込中" : (playback.playing ? "一時停止" : "再生"));
            miniToggle.setEnabled(!playback.loading);
            if (seek != null) {
                seek.setEnabled(playback.canSeek);
                seek.setMax((int) Math.min(Integer.MAX_VALUE, playback.durationMs));
                if (!seeking) seek.setProgress((int) playback.positionMs);
            }
            if (elapsed != null) elapsed.setText(time(playback.positionMs) + " / "
                    + time(playback.durationMs));
        }
    }

    /**
     * A row with no action, hold or artwork, shown as plain text.
     */
    private void note(String value) { rows.add(new Row(value, "", null, null, null)); }
    /**
     * Becomes a plain button, because getView treats an action with no subtitle, hold or artwork
     * that way.
     */
    private void action(String title, Runnable run) { rows.add(new Row(title, "", null, run, null)); }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    private TextView text(String value, int size) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(Color.WHITE); return t; }
    /**
     * A button labelled クレジット gets an info icon and its own accessible description.
     */
    private Button button(String label, Runnable runnable) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setMinimumHeight(dp(48)); if (label.equals("クレジット")) { b.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_info_details, 0, 0, 0); b.setContentDescription("クレジットを表示"); } b.setOnClickListener(v -> runnable.run()); return b; }
    /**
     * Converts dp to pixels, rounding; for example 48 dp at density 2.0 gives 96 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Negative values clamp to zero; for example 125,400 ms becomes 125 s and prints "2:05".
     */
    private static String time(long ms) { ms = Math.max(0, ms)/1000; return String.format(Locale.ROOT, "%d:%02d", ms/60, ms%60); }

    /**
     * One displayable row: hero switches to the large stacked layout, description renders an
     * AlbumDescriptionView, and ftzReleaseId links that view to an editorial release, null meaning
     * catalog text.
     */
    private static final class Row { final String title, subtitle, artwork; final Runnable action, hold; final boolean hero, description; final String ftzReleaseId;
        Row(String title, String subtitle, String artwork, Runnable action, Runnable hold) { this(title, subtitle, artwork, action, hold, false); }
        Row(String title, String subtitle, String artwork, Runnable action, Runnable hold, boolean hero) { this(title, subtitle, artwork, action, hold, hero, false); }
        Row(String title, String subtitle, String artwork, Runnable action, Runnable hold, boolean hero, boolean description) { this(title, subtitle, artwork, action, hold, hero, description, null); }
        Row(String title, String subtitle, String artwork, Runnable action, Runnable hold, boolean hero, boolean description, String releaseId) { this.title = title; this.subtitle = subtitle; this.artwork = artwork; this.action = action; this.hold = hold; this.hero = hero; this.description = description; ftzReleaseId = releaseId; }
    }
}
