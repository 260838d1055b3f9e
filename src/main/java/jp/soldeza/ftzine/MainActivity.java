/*
 * Builds the app's whole main screen in code: three tabs (home, search, library), each with its
 * own route and stacked layers (item detail, podcast show, article visit) that are saved and
 * restored across recreation. render() rebuilds the view tree, and fillRows() rebuilds the Row
 * list that one adapter turns into cards, buttons, notes or player controls. Content loads,
 * editorial refreshes, music catalog searches and library toggles run on a two-thread executor and
 * post back to the main handler. Counters such as editorialRequest and musicSearchGeneration let
 * those posts drop results that newer work has superseded. onStart binds the podcast and music
 * services and onStop unbinds them, and their listeners keep two mini player bars current.
 */
package jp.soldeza.ftzine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicService;
import jp.soldeza.music.MusicTarget;

public final class MainActivity extends Activity {
    /**
     * Accent colour, used for the selected tab's text and as the tint of the header mark on the
     * home screen.
     */
    private static final int CORAL = 0xffe84c60;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Worker pool for repository loads, editorial refreshes, catalog searches and library toggles.
     * Every task posts back through main before touching fields or views.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Per-tab state arrays indexed by tab: 0 home, 1 search, 2 library. Each route starts at its
     * tab's root, and only tab 0 moves to sub-routes such as "news" or "podcasts".
     */
    private final String[] routes = new String[] {"home", "search", "library"};
    /**
     * A null entry means that layer is closed on that tab. onBackPressed removes the detail first,
     * then the show, and label() reads the layers in the same order.
     */
    private final String[] detailKeys = new String[3], showIds = new String[3], articleVisits = new String[3];
    /**
     * Rebuilt from scratch by every fillRows() call and read directly by the adapter, so it must
     * only change on the main thread.
     */
    private final List<Row> rows = new ArrayList<>();
    private final ArtworkLoader artwork = new ArtworkLoader();
    private final List<CatalogItem> musicSearchResults = new ArrayList<>();
    /**
     * Posted with a delay and cancelled by identity through removeCallbacks. A single field
     * instance is what makes that cancellation debounce the search.
     */
    private final Runnable musicSearch = this::loadMusicSearch;
    /**
     * When music access status changes, the artwork loader is moved to the new session generation
     * and the catalog search is rescheduled, so results reflect the new access state.
     */
    private final MusicAccess.Listener musicAccessListener = status -> {
        ArtworkLoader.session(this.musicAccess.sessionGeneration());
        scheduleMusicSearch();
    };
    private LibraryStore library;
    private ContentRepository repository;
    private MusicAccess musicAccess;
    private ArticleViews articleViews;
    private ContentRepository.Snapshot content;
    /**
     * musicSearchGeneration and editorialRequest only ever increase. Async work captures the value
     * when it starts and is ignored on return if the value has moved on.
     */
    private int tab, musicSearchGeneration, editorialRequest;
    /**
     * loading blocks overlapping reloads, active is true between onStart and onStop, and seeking
     * is true while the user drags the seek bar so that updatePlayer does not overwrite the thumb.
     */
    private boolean loading, active, bound, playerOpen, destroyed, seeking, musicSearching, refreshingEditorial;
    /**
     * When musicSearchError is non-null, search() shows it with a retry action instead of catalog
     * results.
     */
    private String query = "", musicSearchError;
    private LinearLayout root, page, mini, playerPanel, musicMini;
    private Button refresh, miniToggle, musicMiniToggle;
    private TextView title, playerTime, miniTitle, musicMiniTitle;
    private SeekBar playerSeek;
    private ListView list;
    private PodcastService podcast;
    private PodcastService.Snapshot playback;
    private MusicService music;
    private MusicService.Snapshot musicPlayback;
    private boolean musicBound;
    /**
     * musicPlayback changes only through this callback; the music connection reads no snapshot
     * when it connects.
     */
    private final MusicService.Listener musicListener = snapshot -> {
        musicPlayback = snapshot;
        updatePlayer();
    };
    /**
     * musicListener is registered once the binder arrives. The listener is removed in onStop
     * before the service is unbound.
     */
    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            music = ((MusicService.LocalBinder) binder).service();
            music.addListener(musicListener);
        }
        @Override public void onServiceDisconnected(ComponentName name) { music = null; }
    };
    /**
     * previousUrl is captured before playback is overwritten. updatePlayer refreshes the mini bar,
     * seek bar and time text in place for every snapshot, so full row rebuilds stay rare.
     */
    private final PodcastService.Listener playerListener = snapshot -> {
        String previousUrl = playback == null ? null : playback.url;
        playback = snapshot;
        updatePlayer();
        // 再生中のエピソードが変わったときだけ行を作り直す。
        if (playerOpen && !Objects.equals(previousUrl, snapshot.url)) fillRows();
    };

    /**
     * Reads the current snapshot as soon as the service connects, so the mini bar shows existing
     * playback without waiting for the next callback.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            podcast = ((PodcastService.LocalBinder) binder).service();
            podcast.addListener(playerListener);
            playback = podcast.snapshot();
            updatePlayer();
        }
        @Override public void onServiceDisconnected(ComponentName name) { podcast = null; }
    };

    /**
     * Restores per-tab state from the bundle, or applies a launch showId, then builds the UI with
     * render() and starts the content load with reload().
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        library = new LibraryStore(this);
        repository = new ContentRepository(this);
        musicAccess = MusicAccess.get(this);
        articleViews = new ArticleViews(this);
        if (saved != null) {
            // The tab index is clamped into 0..2. For example, a saved 5 becomes 2 and a saved -1
            // becomes 0, so the per-tab arrays are never indexed out of range.
            tab = Math.max(0, Math.min(2, saved.getInt("tab")));
            query = saved.getString("query", "");
            playerOpen = saved.getBoolean("playerOpen");
            for (int i = 0; i < 3; i++) {
                routes[i] = saved.getString("route" + i, routes[i]);
                detailKeys[i] = saved.getString("detail" + i);
                showIds[i] = saved.getString("show" + i);
                articleVisits[i] = saved.getString("articleVisit" + i);
            }
        }
        // The showId extra is applied only on a fresh start. After recreation, the saved
        // navigation wins over the launch intent. The extra opens the podcast route on the home
        // tab, and empty ids or ids longer than 300 characters are ignored.
        if (saved == null) {
            String showId = getIntent().getStringExtra("showId");
            if (showId != null && !showId.isEmpty() && showId.length() <= 300) {
                routes[0] = "podcasts";
                showIds[0] = showId;
            }
        }
        render();
        reload();
        // From API 33 on, back gestures reach the same onBackPressed logic through the dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::onBackPressed);
    }

    @Override protected void onStart() {
        super.onStart();
        active = true;
        library = new LibraryStore(this);
        musicAccess.addListener(musicAccessListener);
        // bound and musicBound record whether each bind succeeded, so onStop unbinds only the
        // connections that were actually made.
        bound = bindService(new Intent(this, PodcastService.class), connection, BIND_AUTO_CREATE);
        musicBound = bindService(new Intent(this, MusicService.class),
                musicConnection, BIND_AUTO_CREATE);
        // On return, the editorial feed is refreshed when onStop cut a refresh short, or when it
        // has releases and its expiresAt has passed.
        if (content != null && (refreshingEditorial || !content.editorial.value.isEmpty()
                && content.editorial.expiresAt <= System.currentTimeMillis())) {
            refreshingEditorial = false;
            refreshEditorial();
        }
        // A search that onStop cancelled, or that a restored query names, runs again; this also
        // fills the rows.
        scheduleMusicSearch();
    }

    @Override protected void onStop() {
        active = false;
        // onStop invalidates pending editorial and music-search work; refreshingEditorial stays
        // set, so onStart runs a cut-short refresh again. It removes listeners before unbinding,
        // so the services stop calling into this activity.
        editorialRequest++;
        musicAccess.removeListener(musicAccessListener);
        musicSearchGeneration++;
        main.removeCallbacks(musicSearch);
        if (podcast != null) podcast.removeListener(playerListener);
        // Clearing podcast makes every control guarded by podcast != null do nothing until the
        // next onStart binds the service again.
        if (bound) unbindService(connection);
        bound = false;
        podcast = null;
        if (music != null) music.removeListener(musicListener);
        if (musicBound) unbindService(musicConnection);
        musicBound = false;
        music = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Every posted callback checks destroyed first. shutdownNow interrupts running workers,
        // and removeCallbacksAndMessages(null) also drops the pending debounced search.
        destroyed = true;
        musicSearchGeneration++;
        network.shutdownNow();
        artwork.close();
        articleViews.close();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Writes the same keys that onCreate reads back, including null layer entries, which
        // restore as null.
        out.putInt("tab", tab);
        out.putString("query", query);
        out.putBoolean("playerOpen", playerOpen);
        for (int i = 0; i < 3; i++) {
            out.putString("route" + i, routes[i]);
            out.putString("detail" + i, detailKeys[i]);
            out.putString("show" + i, showIds[i]);
            out.putString("articleVisit" + i, articleVisits[i]);
        }
        super.onSaveInstanceState(out);
    }

    /**
     * Closes one layer per press, in priority order: the player panel, an item detail, a show, a
     * home sub-route, the player route, a non-home tab, and finally the activity itself.
     */
    @Override public void onBackPressed() {
        if (playerOpen) { playerOpen = false; render(); }
        else if (detailKeys[tab] != null) { detailKeys[tab] = null;
            // The visit id is cleared together with the detail it belongs to, so reopening the
            // article creates a new id in recordArticle.
            articleVisits[tab] = null; render(); }
        else if (showIds[tab] != null) {
            // Covers an activity started for one show, for example from the show link in
            // playerRows. Backing out of that show closes the whole activity instead of revealing
            // a home screen behind it.
            if (tab == 0 && showIds[0].equals(getIntent().getStringExtra("showId"))) {
                finish();
            } else { showIds[tab] = null; render(); }
        }
        else if (tab == 0 && !routes[0].equals("home")) { routes[0] = "home"; render(); }
        else if (routes[tab].equals("player")) {
            // The player route falls back to its tab's root: tab 0 to "home", tab 1 to "search",
            // tab 2 to "library".
            routes[tab] = tab == 0 ? "home"
                    : tab == 1 ? "search" : "library";
            render();
        }
        else if (tab != 0) { tab = 0; render(); }
        else finish();
    }

    /**
     * Loads in two stages on one worker: the cached snapshot is posted first, then the network
     * result. loading stays true until the fresh result arrives.
     */
    private void reload() {
        if (loading) return;
        // A full load replaces the editorial feed, so bumping the counter makes any in-flight
        // editorial refresh discard its result.
        editorialRequest++;
        refreshingEditorial = false;
        loading = true;
        if (refresh != null) { refresh.setText("更新中"); refresh.setEnabled(false); }
        network.execute(() -> {
            ContentRepository.Snapshot cached = repository.cached();
            main.post(() -> {
                // The cached snapshot is applied only while nothing is shown yet, so it never
                // replaces content that is already on screen.
                if (!destroyed && content == null) { content = cached; render(); }
            });
            ContentRepository.Snapshot fresh = repository.load();
            main.post(() -> {
                if (destroyed) return;
                // Bumped again on arrival, which also cancels any editorial refresh started while
                // this load was running.
                editorialRequest++;
                refreshingEditorial = false;
                content = fresh;
                loading = false;
                render();
            });
        });
    }

    /**
     * Refreshes only the editorial feed. It shows a progress placeholder at once, then swaps in
     * the fetched feed if no stop, destruction or newer request came in between.
     */
    private void refreshEditorial() {
        // refreshingEditorial stops duplicate refreshes. content must exist because the other
        // three feeds are copied from it.
        if (destroyed || !active || refreshingEditorial || content == null) return;
        refreshingEditorial = true;
        int request = ++editorialRequest;
        // The placeholder feed is empty and stale, carries a progress message in its error slot,
        // and has expiresAt 0. feedStatus shows that message, and the issue, shows and playlists
        // stay unchanged.
        content = new ContentRepository.Snapshot(content.issue, content.shows,
                new ContentRepository.Feed<>(Collections.emptyList(), true,
                        "公開情報を更新しています。", 0), content.playlists);
        fillRows();
        network.execute(() -> {
            ContentRepository.Feed<List<Content.Release>> feed = repository.refreshEditorial();
            // A stale result is reduced to an empty list that keeps only its error, so outdated
            // releases are not listed after a refresh.
            ContentRepository.Feed<List<Content.Release>> safe = feed.stale
                    ? new ContentRepository.Feed<>(Collections.emptyList(), true, feed.error, 0)
                    : feed;
            main.post(() -> {
                // This is dropped when the activity stopped, was destroyed, or a newer refresh or
                // full load superseded it. A newer load has already cleared refreshingEditorial;
                // after a stop, onStart clears it and refreshes again.
                if (destroyed || !active || request != editorialRequest) return;
                refreshingEditorial = false;
                content = new ContentRepository.Snapshot(content.issue, content.shows, safe,
                        content.playlists);
                fillRows();
            });
        });
    }

    private void render() {
        // These view fields are cleared first because they point into the view tree being
        // replaced. playerSeek and playerTime are set again only if a player row is built.
        playerSeek = null; playerTime = null; title = null; refresh = null; playerPanel = null;
        root = column();
        root.setBackgroundColor(Color.BLACK);
        // Pads the root by the window insets. From API 30 this includes the keyboard, so the tab
        // bar and the search field sit above it. Older APIs use the system window insets.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return windowInsets;
            }
            view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                    windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(),
                    windowInsets.getSystemWindowInsetBottom());
            return windowInsets;
        });
        LinearLayout header = row();
        header.setPadding(dp(12), 0, dp(12), 0);
        // compact means some layer sits above a tab's root list. The header then shows a back
        // button and the label() text instead of the brand header.
        boolean compact = playerOpen || detailKeys[tab] != null || showIds[tab] != null
                || (tab == 0 && !routes[0].equals("home"));
        // The home root is the only place that shows the mark. The search and library roots fall
        // through to a large "FTZ" title with a refresh button.
        if (!compact && tab == 0 && routes[0].equals("home")) {
            header.setPadding(dp(20), dp(4), dp(20), dp(4));
            ImageView mark = new ImageView(this);
            mark.setImageResource(R.drawable.ftz_mark);
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mark.setContentDescription("FTZ");
            // Each output colour channel is the constant coral component, and output alpha is the
            // source pixel's luminance (0.2126R + 0.7152G + 0.0722B). A white pixel becomes fully
            // opaque coral and a black pixel becomes transparent.
            mark.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    0, 0, 0, 0, Color.red(CORAL),
                    0, 0, 0, 0, Color.green(CORAL),
                    0, 0, 0, 0, Color.blue(CORAL),
                    .2126f, .7152f, .0722f, 0, 0}));
            header.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
        } else {
            if (compact) {
                // Inside the player the back button is a chevron and also responds to a swipe.
                // Both paths call onBackPressed, which closes the panel first.
                Button back = button(playerOpen ? "⌄" : "戻る", this::onBackPressed);
                if (playerOpen) { back.setContentDescription("再生画面を閉じる");
                    PlayerSwipe.attach(back, false, this::onBackPressed); }
                header.addView(back);
            }
            title = text(compact ? label() : "FTZ", compact ? 20 : 34, true);
            if (!compact) title.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
            header.addView(title, new LinearLayout.LayoutParams(0, dp(60), 1));
            title.setGravity(Gravity.CENTER_VERTICAL);
            if (!playerOpen) {
                // No refresh button is shown while the player is open. Instead, the whole header
                // responds to the swipe that closes the player.
                refresh = button(loading ? "更新中" : "更新", this::reload);
                refresh.setEnabled(!loading);
                header.addView(refresh);
            } else PlayerSwipe.attach(header, false, this::onBackPressed);
        }
        root.addView(header);
        page = column();
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The search field exists only on the search root with no layer open. Each edit updates
        // query and restarts the debounced catalog search. Input is capped at 300 characters.
        if (!playerOpen && routes[tab].equals("search")
                && detailKeys[tab] == null && showIds[tab] == null) {
            EditText search = new EditText(this);
            search.setSingleLine(true);
            search.setTextColor(Color.WHITE);
            search.setHintTextColor(Color.LTGRAY);
            search.setHint("FTZの記事・作品・Apple Musicを検索");
            search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(300)});
            search.setText(query);
            search.setTextSize(16);
            search.setPadding(dp(20), dp(8), dp(20), dp(8));
            search.setContentDescription("FTZとApple Musicを検索");
            page.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
            // The watcher is attached after setText(query), so restoring the text on each render
            // does not schedule another search.
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    query = s.toString(); scheduleMusicSearch();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        // A new ListView is created on every render but shares the single adapter, whose data is
        // rows.
        list = new ListView(this);
        list.setDividerHeight(0);
        list.setClipToPadding(false);
        list.setPadding(dp(16), 0, dp(16), dp(24));
        list.setAdapter(adapter);
        // With the player open, the panel replaces the list, and fillRows inflates the player rows
        // straight into playerPanel.
        if (playerOpen) {
            PlayerPanel panel = new PlayerPanel(this, this::onBackPressed);
            playerPanel = panel.content;
            playerPanel.setPadding(dp(16), dp(8), dp(16), dp(8));
            page.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mini = row();
        mini.setPadding(dp(16), dp(4), dp(8), dp(4));
        mini.setBackgroundColor(0xff191919);
        miniTitle = text("", 14, true);
        miniTitle.setMaxLines(2);
        // A tap or a swipe on the mini title opens the in-screen player panel. The music mini bar
        // below opens a separate activity instead.
        miniTitle.setOnClickListener(view -> { playerOpen = true; render(); });
        PlayerSwipe.attach(miniTitle, true,
                () -> { playerOpen = true; render(); });
        miniTitle.setContentDescription("再生中のPodcastを開く");
        mini.addView(miniTitle, new LinearLayout.LayoutParams(0, dp(60), 1));
        miniTitle.setGravity(Gravity.CENTER_VERTICAL);
        miniToggle = button("再生", () -> { if (podcast != null) podcast.toggle(); });
        mini.addView(miniToggle);
        root.addView(mini);
        updatePlayer();
        musicMini = row();
        musicMini.setPadding(dp(16), dp(4), dp(8), dp(4));
        musicMini.setBackgroundColor(0xff191919);
        musicMiniTitle = text("", 14, true);
        musicMiniTitle.setMaxLines(2);
        musicMiniTitle.setOnClickListener(view -> MusicActivity.player(this));
        PlayerSwipe.attach(musicMiniTitle, true, () -> MusicActivity.player(this));
        musicMiniTitle.setContentDescription("再生中の音楽を開く");
        musicMini.addView(musicMiniTitle, new LinearLayout.LayoutParams(0, dp(60), 1));
        musicMiniToggle = button("再生", () -> { if (music != null) music.toggle(); });
        musicMini.addView(musicMiniToggle);
        root.addView(musicMini);
        // Runs again now that musicMini exists, so both mini bars get their visibility and text in
        // this render.
        updatePlayer();
        LinearLayout tabs = row();
        String[] labels = {"HOME","検索","ライブラリ"};
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // Switching tabs hides the keyboard and closes the player. The target tab's own route
            // and layers are kept, so returning to a tab restores where it was.
            Button b = button(labels[i], () -> {
                ((InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
                playerOpen = false; tab = index; render(); });
            b.setTextColor(tab == i ? CORAL : Color.WHITE);
            b.setSelected(tab == i);
            tabs.addView(b, new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        root.addView(tabs);
        setContentView(root);
        // The new root needs a fresh inset pass to receive its padding. fillRows comes last
        // because it needs list, playerPanel and the adapter in place.
        root.requestApplyInsets();
        fillRows();
    }

    /**
     * Checks the layers in the same priority order as onBackPressed, so the title always names the
     * layer that back will close.
     */
    private String label() {
        if (playerOpen) return "NOW PLAYING";
        if (detailKeys[tab] != null) return "FTZ";
        if (showIds[tab] != null) return "PODCAST";
        return switch (routes[tab]) {
            case "news" -> "NEWS";
            case "releases" -> "RELEASE";
            case "playlists" -> "FTZone!!";
            case "podcasts" -> "PODCAST";
            case "player" -> "NOW PLAYING";
            default -> "FTZ";
        };
    }

    /**
     * Rebuilds rows for the visible state. The player path renders into the panel itself; every
     * other path notifies the ListView adapter.
     */
    private void fillRows() {
        rows.clear();
        if (playerOpen) {
            playerRows();
            adapter.notifyDataSetChanged();
            if (playerPanel != null) {
                playerPanel.removeAllViews();
                for (int i = 0; i < rows.size(); i++)
                    playerPanel.addView(adapter.getView(i, null, playerPanel));
            }
            return;
        }
        // content is null only before the first cached or fresh snapshot arrives. The note says
        // whether a load is in progress.
        if (content == null) note(loading ? "最新のFTZを読み込んでいます…" : "更新ボタンから読み込んでください。");
        else if (detailKeys[tab] != null) details(find(detailKeys[tab]));
        else if (showIds[tab] != null) showDetails();
        else switch (routes[tab]) {
            case "home" -> home();
            case "news" -> {
                section("NEWS"); feedStatus(content.issue);
                for (Content.Article article : content.issue.value.articles) item(article);
            }
            case "releases" -> {
                section("RELEASE"); feedStatus(content.editorial);
                for (Content.Release release : content.allReleases()) item(release);
            }
            case "playlists" -> {
                section("FTZone!! PLAYLIST"); feedStatus(content.playlists);
                for (Content.Playlist playlist : content.playlists.value) item(playlist);
            }
            case "podcasts" -> {
                section("PODCAST"); feedStatus(content.shows);
                for (Content.Show show : content.shows.value) item(show);
            }
            case "player" -> playerRows();
            case "search" -> search();
            case "library" -> saved();
            // An unknown route, such as one restored from a saved bundle, is reset to home and
            // rendered as home.
            default -> { routes[tab] = "home"; home(); }
        }
        // Any list that produced no rows at all gets a single placeholder note.
        if (rows.isEmpty()) note("表示できる項目がありません。");
        adapter.notifyDataSetChanged();
    }

    /**
     * Assembles the home feed: navigation actions, banners as large rows, then capped previews of
     * 6 releases, all playlists, 4 shows, the pickups and 12 articles.
     */
    private void home() {
        note("音楽と、その周辺。");
        feedStatus(content.issue);
        action("Apple Musicで探す・聴く", () -> MusicActivity.open(this, null));
        action("NEWS", () -> route("news"));
        action("RELEASE", () -> route("releases"));
        action("FTZone!! — プレイリスト", () -> route("playlists"));
        action("PODCAST", () -> route("podcasts"));
        for (Content.Item banner : content.issue.value.banners)
            rows.add(new Row(banner.title, banner.subtitle, banner, () -> open(banner), true));
        section("NEW MUSIC");
        feedStatus(content.editorial);
        for (Content.Release release : first(content.allReleases(), 6)) item(release);
        action("作品をすべて見る", () -> route("releases"));
        section("FTZone!!");
        feedStatus(content.playlists);
        for (Content.Playlist playlist : content.playlists.value) item(playlist);
        section("PODCAST");
        feedStatus(content.shows);
        for (Content.Show show : first(content.shows.value, 4)) item(show);
        section("PICK UP");
        // Pickup ids are looked up through the "article:" key prefix, and any id not found is
        // skipped without a note.
        for (String id : content.issue.value.pickupIds) {
            Content.Item item = find("article:" + id);
            if (item != null) item(item);
        }
        section("NEW ARTICLES");
        for (Content.Article article : first(content.issue.value.articles, 12)) item(article);
        action("記事をすべて読む", () -> route("news"));
    }

    /**
     * Lists local items whose normalized title, subtitle and (for articles) body contain every
     * query word, then catalog results that do not duplicate them, or the catalog search's status.
     */
    private void search() {
        section("検索");
        feedStatus(content.issue);
        if (query.trim().isEmpty()) { note("記事、作品、プレイリスト、Podcastをまとめて探せます。"); return; }
        section("FTZ");
        Set<String> musicIds = new HashSet<>();
        // Normalizing trims the query, and the empty check above guarantees content, so the split
        // yields no empty word. For example, "Ｊａｚｚ  live" becomes ["jazz", "live"].
        List<String> words = Arrays.asList(normalize(query).split("\\s+"));
        int ftz = 0;
        for (Content.Item item : content.allItems()) {
            String haystack = normalize(item.title + " " + item.subtitle + " "
                    + (item instanceof Content.Article
                    ? ((Content.Article) item).body : ""));
            if (words.stream().allMatch(haystack::contains)) {
                item(item); ftz++;
                // Identities of matching local items are collected so the same works from the
                // catalog search can be skipped below.
                musicIds.addAll(CatalogItem.ftzMusicIdentities(item));
            }
        }
        if (ftz == 0) note("FTZ内に一致する項目はありません。");
        section("Apple Music");
        // When the catalog is configured but not connected, a check action is offered and cached
        // results are still listed. When it is not configured, the section ends after the hint.
        if (musicAccess.status().configured && !musicAccess.status().connected)
            action("Apple Musicの接続を確認", () -> MusicActivity.open(this, null));
        if (!musicAccess.status().configured) {
            note("Apple Musicの接続を確認すると、同じ検索語で曲・アルバム・プレイリストを探せます。");
            action("Apple Musicの接続を確認", () -> MusicActivity.open(this, null));
            return;
        }
        if (musicSearching) {
            note("Apple Musicを検索中…");
            return;
        }
        if (musicSearchError != null) {
            note(musicSearchError);
            action("Apple Musicの検索を再試行", this::scheduleMusicSearch);
            return;
        }
        int apple = 0;
        for (CatalogItem item : musicSearchResults) {
            // The dedup key uses the same "type:id" form that ftzMusicIdentities is compared
            // against.
            if (musicIds.contains(item.target.type + ":" + item.target.id)) continue;
            item(item.saved());
            apple++;
        }
        // Tells apart "the catalog returned nothing" from "every result was already shown among
        // the local matches".
        if (apple == 0) note(musicSearchResults.isEmpty()
                ? "Apple Musicに一致する項目はありません。"
                : "該当する作品はFTZの検索結果に表示しています。");
    }

    /**
     * Invalidates any in-flight or pending search, clears the previous results and arms a 350 ms
     * debounce. Each keystroke restarts it, so only a pause in typing sends a request.
     */
    private void scheduleMusicSearch() {
        if (destroyed || !active) return;
        musicSearchGeneration++;
        main.removeCallbacks(musicSearch);
        musicSearchResults.clear();
        musicSearchError = null;
        // A search is marked as running only for a non-blank query with the catalog configured.
        // Otherwise search() shows the matching hint.
        musicSearching = !query.trim().isEmpty() && musicAccess.status().configured;
        if (musicSearching) main.postDelayed(musicSearch, 350);
        // list is null before the first render, when there are no rows to refresh yet.
        if (list != null) fillRows();
    }

    /**
     * Captures the generation, trimmed query and access session when the debounce fires. The
     * worker checks them again before the network call, so work cancelled in the meantime makes no
     * request.
     */
    private void loadMusicSearch() {
        int generation = musicSearchGeneration;
        String expected = query.trim();
        int session = musicAccess.sessionGeneration();
        network.execute(() -> {
            if (destroyed || !active || generation != musicSearchGeneration
                    || session != musicAccess.sessionGeneration()) return;
            List<CatalogItem> found = new ArrayList<>();
            String error = null;
            try { found.addAll(CatalogItem.search(musicAccess, expected)); }
            catch (Exception ex) {
                error = "Apple Musicを読み込めませんでした。FTZの検索結果は引き続き利用できます。";
            }
            String failed = error;
            main.post(() -> receiveMusicSearch(generation, expected, found, failed));
        });
    }

    private void receiveMusicSearch(int generation, String expected,
            List<CatalogItem> results, String failed) {
        // Drops results if a newer search started or the query text changed meanwhile. onStop's
        // generation bump makes results from a stopped activity fail this check too.
        if (destroyed || generation != musicSearchGeneration || !query.trim().equals(expected)) return;
        musicSearching = false;
        musicSearchError = failed;
        musicSearchResults.clear();
        musicSearchResults.addAll(results);
        fillRows();
    }

    /**
     * Lists saved items, replacing each with its current published version when the key still
     * resolves, so stored copies show fresh data.
     */
    private void saved() {
        section("ライブラリ");
        note("保存した記事・音楽・Podcastを、この端末にまとめます。");
        action("Apple Musicの接続・検索", () -> MusicActivity.open(this, null));
        for (Content.Item saved : library.items()) {
            Content.Item current = find(saved.key());
            item(current == null ? saved : current);
        }
        if (library.items().isEmpty()) note("気になる項目の「保存」を押すと、ここへ追加されます。");
        action("プライバシーポリシー", () -> external("https://privacy.zine.example/policy.html"));
        action("匿名の記事閲覧数の送信：" + (articleViews.enabled() ? "オン" : "オフ"),
                this::articleViewSettings);
    }

    /**
     * The switch writes the setting immediately, and fillRows refreshes the library row that shows
     * on or off.
     */
    private AlertDialog articleViewSettings() {
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(12), dp(20), dp(12));
        panel.addView(text("任意の設定です。記事IDとOSを匿名で送信し、重複防止に閲覧ごとのランダムIDを使います。アカウント・端末ID・音楽情報・Cookieは送りません。送信先の準備完了後だけ計測し、オフにすると未送信の処理を止めます。", 15, false));
        Switch enabled = new Switch(this);
        enabled.setText("匿名の記事閲覧数を送信");
        enabled.setTextColor(Color.WHITE);
        enabled.setMinimumHeight(dp(48));
        enabled.setChecked(articleViews.enabled());
        enabled.setOnCheckedChangeListener((view, checked) -> { articleViews.setEnabled(checked); fillRows(); });
        panel.addView(enabled);
        return new AlertDialog.Builder(this).setTitle("記事閲覧数の送信").setView(panel)
                .setPositiveButton("完了", null).show();
    }

    /**
     * Builds a detail page: a large header, a save toggle, then sections by item type, and finally
     * the official page and share actions when the item has a URL.
     */
    private void details(Content.Item item) {
        if (item == null) { note("この項目は現在の公開一覧にありません。"); return; }
        rows.add(new Row(item.title, item.subtitle, item, null, true));
        // The label is chosen when the rows are built. The toggle runs on a worker, and fillRows
        // afterwards rebuilds the rows so the label matches the new state, with a toast on
        // failure.
        action(library.contains(item) ? "保存を解除" : "保存", () -> network.execute(() -> {
            boolean ok = library.toggle(item);
            main.post(() -> {
                if (destroyed) return;
                if (!ok) toast("保存できませんでした。もう一度お試しください。");
                fillRows();
            });
        }));
        if (item instanceof Content.Article) {
            Content.Article article = (Content.Article) item;
            note(article.badge + "  " + article.date);
            if (!article.summary.isEmpty()) note(article.summary);
            note(article.body);
            links(article.links);
        } else if (item instanceof Content.Release) {
            Content.Release release = (Content.Release) item;
            note(release.artist + "  " + release.date);
            links(release.links);
            // The long notes are preferred, falling back to the short ones. The description flag
            // makes the adapter render this row as an AlbumDescriptionView.
            String description = release.notesBody.trim().isEmpty()
                    ? release.notesShort : release.notesBody;
            if (!description.trim().isEmpty())
                rows.add(new Row(description, release.title, release, null, false, false, true));
            // Each track becomes an action row that plays the track, with a "⋯" button opening
            // trackMenu.
            for (Content.Track track : release.tracks) rows.add(new Row(
                    track.title + "  ·  " + track.artist, "",
                    null, () -> playTrack(track), false, false, false,
                    () -> trackMenu(track, release)));
            if (release.tracks.isEmpty()) note("配信サービスで作品を見る・聴く");
            if (!release.sources.isEmpty()) section("出典");
            for (Content.Link source : release.sources) {
                String sourceUrl = source.url;
                if (sourceUrl != null) action(source.title, () -> external(sourceUrl));
            }
        } else if (item instanceof Content.Playlist) {
            Content.Playlist playlist = (Content.Playlist) item;
            if (playlist.appleMusicUrl != null) action("Apple Musicで聴く", () -> external(playlist.appleMusicUrl));
            if (playlist.spotifyUrl != null) action("Spotifyで聴く", () -> external(playlist.spotifyUrl));
        } else if (item instanceof Content.Episode) {
            Content.Episode episode = (Content.Episode) item;
            note(episode.summary);
            if (episode.audioUrl != null) action("再生", () -> play(episode));
            else note("現在、このエピソードの音源は公開されていません。");
            // If this episode is already loaded, the chapter button seeks within it. Otherwise
            // playback starts at the chapter. Starts are in seconds, so 90.5 becomes 90500 ms.
            for (Content.Chapter chapter : episode.chapters) action(chapter.title, () -> {
                if (playback != null && episode.audioUrl != null
                        && episode.audioUrl.equals(playback.url) && podcast != null)
                    podcast.seek((long) (chapter.start * 1000));
                else playAt(episode, (long) (chapter.start * 1000));
            });
            if (!episode.transcript.isEmpty()) {
                section("TRANSCRIPT");
                note(episode.transcript);
            }
        }
        if (item.url != null) {
            action("公式ページを開く", () -> external(item.url));
            action("共有", () -> share(item));
        }
    }

    /**
     * Shows one podcast and its episodes. The loop does not stop early, so if ids repeat, the last
     * matching show is used.
     */
    private void showDetails() {
        Content.Show show = null;
        for (Content.Show candidate : content.shows.value)
            if (candidate.id.equals(showIds[tab])) show = candidate;
        if (show == null) { note("番組を読み込めませんでした。更新してください。"); return; }
        rows.add(new Row(show.title, show.author, show, null, true));
        for (Content.Episode episode : show.episodes) item(episode);
        if (show.episodes.isEmpty()) note("公開中のエピソードはありません。");
    }

    /**
     * Lays out the player panel: a title, a link to the show (or its title as a note), two
     * sentinel player rows and a stop action.
     */
    private void playerRows() {
        if (playback == null || playback.url == null || playback.url.isEmpty()) {
            note("Podcastを選んで再生してください。");
            return;
        }
        section(playback.title);
        Content.Show show = playingShow();
        // Opens a new MainActivity for the show. Its onBackPressed finishes on back, which returns
        // here.
        if (show != null) action(show.title, () -> startActivity(
                new Intent(this, MainActivity.class).putExtra("showId", show.id)));
        else note(playback.showTitle);
        // "@transport" marks the row for the skip and play buttons. The empty player row becomes
        // the seek bar and time text.
        rows.add(new Row("@transport", "", null, null, false, true));
        rows.add(new Row("", "", null, null, false, true));
        action("再生を終了", () -> {
            if (podcast != null) podcast.stop();
            onBackPressed();
        });
    }

    /**
     * Finds the show whose episode list contains the playing audio URL, by a linear scan of every
     * episode.
     */
    private Content.Show playingShow() {
        if (content == null || playback == null) return null;
        for (Content.Show show : content.shows.value)
            for (Content.Episode episode : show.episodes)
                if (playback.url.equals(episode.audioUrl)) return show;
        return null;
    }

    /**
     * A position of -1 means "no start position", so playAt leaves the extra out.
     */
    private void play(Content.Episode episode) { playAt(episode, -1); }

    /**
     * Routes a track by capability: nothing happens for an unparsable URL, native playback is
     * unavailable hands off to the external app, an unconnected account opens the music screen,
     * and otherwise playback starts from 0.
     */
    private void playTrack(Content.Track track) {
        MusicTarget target = MusicTarget.fromUrl(track.appleMusicUrl);
        if (target == null) return;
        if (!MusicService.nativePlaybackAvailable()) {
            if (!MusicService.openInAppleMusic(this, target.catalogUrl()))
                toast("Apple Musicを開けませんでした。");
            return;
        }
        if (!musicAccess.status().connected) {
            MusicActivity.open(this, track.appleMusicUrl);
            return;
        }
        MusicService.play(this, target, 0);
    }

    /**
     * Uses the first release link, in map order, that parses as a catalog target or matches the
     * redirect pattern (1 to 30 digits, optional trailing slash).
     */
    private void releaseArtist(Content.Release release) {
        for (String url : release.links.values())
            if (MusicTarget.fromUrl(url) != null
                    || url.matches("https://(?:www\\.)?tunecore\\.co\\.jp/to/apple_music/[0-9]{1,30}/?")) {
                MusicActivity.artistFor(this, url);
                return;
            }
        toast("対応するアーティストを確認できませんでした。");
    }

    /**
     * Menu indexes: 0 opens the album, 1 the artist, 2 the credits. The album is taken from the
     * release's first album link, rebuilt as a catalog album URL, and falls back to the track's
     * own URL.
     */
    private void trackMenu(Content.Track track, Content.Release release) {
        new AlertDialog.Builder(this).setTitle(track.title)
                .setItems(new String[] {"アルバムを表示", "アーティストを表示", "クレジット"}, (dialog, index) -> {
                    if (index == 1) MusicActivity.artistFor(this, track.appleMusicUrl);
                    else if (index == 2) MusicActivity.credits(this, track.appleMusicUrl);
                    else {
                        for (String url : release.links.values()) {
                            MusicTarget target = MusicTarget.fromUrl(url);
                            if (target != null && target.type.equals("albums")) {
                                MusicActivity.open(this,
                                        "https://music.apple.com/album/" + target.id);
                                return;
                            }
                        }
                        MusicActivity.open(this, track.appleMusicUrl);
                    }
                }).setNegativeButton("閉じる", null).show();
    }

    /**
     * Starts the podcast service in the foreground with the episode's details. A resume position
     * is added only when it is 0 or more.
     */
    private void playAt(Content.Episode episode, long position) {
        if (episode.audioUrl == null) return;
        Intent intent = new Intent(this, PodcastService.class)
                .setAction("jp.soldeza.ftzine.PODCAST_PLAY")
                .putExtra("title", episode.title)
                .putExtra("showTitle", episode.showTitle)
                .putExtra("url", episode.audioUrl);
        if (position >= 0) intent.putExtra("positionMs", position);
        startForegroundService(intent);
    }

    /**
     * Shows at most one mini bar for whatever is audible. The podcast bar is hidden while music
     * plays or loads and vice versa, and both hide while the panel is open. When neither is
     * audible, both can show.
     */
    private void updatePlayer() {
        if (mini == null) return;
        boolean music = musicPlayback != null && musicPlayback.target != null;
        boolean musicAudible = music && (musicPlayback.playing || musicPlayback.loading);
        boolean visible = playback != null && playback.url != null && !playback.url.isEmpty();
        mini.setVisibility(visible && !musicAudible && !playerOpen
                ? View.VISIBLE : View.GONE);
        if (musicMini != null) {
            boolean podcastAudible = visible && (playback.playing || playback.loading);
            musicMini.setVisibility(music && !podcastAudible && !playerOpen
                    ? View.VISIBLE : View.GONE);
            if (music) {
                musicMiniTitle.setText(musicPlayback.title
                        + (musicPlayback.error == null || musicPlayback.error.isEmpty()
                        ? "" : "\n" + musicPlayback.error));
                musicMiniTitle.setContentDescription(musicPlayback.title + "、再生中の音楽を開く");
                musicMiniToggle.setText(musicPlayback.loading ? "読込中"
                        : musicPlayback.playing ? "一時停止" : "再生");
                musicMiniToggle.setEnabled(!musicPlayback.loading);
            }
        }
        // Without a loaded episode, the podcast bar, seek bar and time text are left untouched.
        if (!visible) return;
        miniTitle.setText(playback.title + (playback.error == null ? "" : "\n" + playback.error));
        miniTitle.setContentDescription(playback.title + "、再生中のPodcastを開く");
        miniToggle.setText(playback.loading ? "読込中" : playback.playing ? "一時停止" : "再生");
        miniToggle.setEnabled(!playback.loading);
        if (playerSeek != null && !seeking) {
            // The duration is capped at Integer.MAX_VALUE because SeekBar takes an int. The thumb
            // is not moved while the user is dragging it.
            playerSeek.setMax((int) Math.min(Integer.MAX_VALUE, playback.durationMs));
            playerSeek.setProgress((int) playback.positionMs);
        }
        if (playerTime != null)
            playerTime.setText(time(playback.positionMs) + " / " + time(playback.durationMs));
    }

    /**
     * Adds one action per link that has a URL, labelled with its map key.
     */
    private void links(Map<String, String> links) {
        for (Map.Entry<String, String> entry : links.entrySet())
            if (entry.getValue() != null) action(entry.getKey(), () -> external(entry.getValue()));
    }

    /**
     * Dispatches a tap by kind and type: music opens the music screen, a show opens the show
     * layer, a banner opens a matching article in the app or its URL externally, and anything else
     * opens its detail.
     */
    private void open(Content.Item item) {
        if (item.kind.equals("music")) {
            MusicActivity.open(this, item.url);
            return;
        } else if (item instanceof Content.Show) showIds[tab] = item.id;
        else if (item.kind.equals("banner")) {
            // 最新号内に対応記事がある場合だけアプリ内で開き、見つからないURLは外部で開く。
            Content.Article article = null;
            for (Content.Article candidate : content.issue.value.articles)
                if (candidate.url != null && candidate.url.equals(item.url)) {
                    article = candidate;
                    break;
                }
            if (article == null) { external(item.url); return; }
            detailKeys[tab] = article.key();
            recordArticle(article);
        } else {
            detailKeys[tab] = item.key();
            if (item instanceof Content.Article) recordArticle((Content.Article) item);
        }
        render();
    }

    /**
     * Every opening gets a new random visit id. The view is reported only when the article is in
     * the current issue.
     */
    private void recordArticle(Content.Article article) {
        articleVisits[tab] = UUID.randomUUID().toString();
        if (content == null) return;
        for (Content.Article candidate : content.issue.value.articles)
            if (candidate.id.equals(article.id)) {
                articleViews.opened(articleVisits[tab], candidate.id);
                return;
            }
    }

    /**
     * Published content is searched before the library, so the live version of an item wins over a
     * stored copy.
     */
    private Content.Item find(String key) {
        if (content != null) for (Content.Item item : content.allItems())
            if (item.key().equals(key)) return item;
        for (Content.Item item : library.items()) if (item.key().equals(key)) return item;
        return null;
    }

    private void route(String route) {
        // Always jumps to the home tab and clears its layers, so a route link from another tab
        // lands on the list itself.
        routes[0] = route; detailKeys[0] = null; showIds[0] = null; tab = 0; render();
    }

    /**
     * Only URLs that pass Content.safeUrl are opened. Catalog or redirect-style links stay in the
     * app, and anything else goes to a viewer, with a toast if no app can handle it.
     */
    private void external(String value) {
        String url = Content.safeUrl(value);
        if (url == null) { toast("リンクを確認できませんでした。"); return; }
        if (MusicTarget.fromUrl(url) != null
                || url.matches("https://(?:www\\.)?tunecore\\.co\\.jp/to/apple_music/[0-9]{1,30}/?")) {
            MusicActivity.open(this, url);
            return;
        }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) {
            toast("リンクを開くアプリが見つかりません。");
        }
    }

    private void share(Content.Item item) {
        // Sharing is skipped when the URL fails the same check that external() applies. The shared
        // text is the title and the URL on two lines.
        if (Content.safeUrl(item.url) == null) return;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, item.title + "\n" + item.url), "共有"));
    }

    private void item(Content.Item item) {
        // Item rows always carry open(item) as their action, and these are the only rows the
        // adapter shows as cards.
        rows.add(new Row(item.title, item.subtitle, item, () -> open(item), false));
    }

    /**
     * A section is a large row with no item or action, shown as a big heading.
     */
    private void section(String text) { rows.add(new Row(text, "", null, null, true)); }

    private void note(String text) {
        // Null or empty text adds no row, so optional fields can be passed without checks.
        if (text != null && !text.isEmpty()) rows.add(new Row(text, "", null, null, false));
    }

    private void action(String text, Runnable runnable) {
        rows.add(new Row(text, "", null, runnable, false));
    }

    /**
     * An error is shown in preference to the stale note when a feed has both.
     */
    private void feedStatus(ContentRepository.Feed<?> feed) {
        if (feed.error != null) note(feed.error);
        else if (feed.stale) note("保存済みの内容を表示しています。");
    }

    /**
     * Returns a view backed by the original list. A limit above the size yields the whole list,
     * e.g. 6 from 4 gives all 4.
     */
    private static <T> List<T> first(List<T> values, int limit) {
        return values.subList(0, Math.min(values.size(), limit));
    }

    // 国際化対応 UAX#15 に整合した正規化、と Locale による大文字小文字の非依存化。
    static String normalize(String value) {
        // Applied to both the query and each haystack, so full-width "ＡＢＣ" and "abc" match.
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Negative times show as 0:00. Minutes do not roll over into hours, so 125000 ms gives "2:05"
     * and 3725000 ms gives "62:05".
     */
    private static String time(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, 48 at density 2.625 gives 126.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(String value, int sp, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sp);
        if (strong) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    private Button button(String value, Runnable runnable) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(14);
        view.setTextColor(Color.WHITE);
        view.setMinimumHeight(dp(48));
        view.setPadding(dp(12), dp(4), dp(12), dp(4));
        view.setOnClickListener(sender -> runnable.run());
        return view;
    }

    /**
     * Two view types: type 1 is a card for item rows that are neither large nor descriptions, and
     * type 0 covers everything else. Only cards are recycled; other rows are built fresh on every
     * call.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int index) { return rows.get(index); }
        @Override public long getItemId(int index) { return index; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int index) {
            return rows.get(index).item == null || rows.get(index).large
                    || rows.get(index).description ? 0 : 1;
        }

        @Override public View getView(int index, View view, ViewGroup parent) {
            Row row = rows.get(index);
            if (getItemViewType(index) == 1) {
                LinearLayout card;
                // A recycled view is reused only if it carries a Card tag. Anything else gets a
                // new card.
                if (view instanceof LinearLayout
                        && view.getTag() instanceof Card)
                    card = (LinearLayout) view;
                else {
                    card = row(); card.setPadding(0, dp(10), 0, dp(10));
                    card.setMinimumHeight(dp(96));
                    ImageView image = new ImageView(MainActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setBackgroundColor(0xff202020);
                    card.addView(image, new LinearLayout.LayoutParams(dp(76), dp(76)));
                    LinearLayout body = column(); body.setPadding(dp(14), 0, 0, 0);
                    TextView titleView = text("", 16, true); TextView meta = text("", 12, false);
                    titleView.setMaxLines(3); meta.setTextColor(Color.LTGRAY); meta.setMaxLines(2);
                    body.addView(titleView);
                    body.addView(meta);
                    card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    card.setTag(new Card(image, titleView, meta));
                }
                Card cell = (Card) card.getTag();
                cell.title.setText(row.title); cell.subtitle.setText(row.subtitle);
                // Non-release rows reset the listener to null, so a recycled card never keeps the
                // previous row's artist link.
                cell.subtitle.setOnClickListener(row.item instanceof Content.Release
                        ? sender -> releaseArtist((Content.Release) row.item) : null);
                cell.subtitle.setClickable(row.item instanceof Content.Release);
                artwork.load(cell.image, row.item.imageUrl);
                // Card rows come only from item(), which always supplies an action, so row.action
                // is not null here.
                card.setOnClickListener(sender -> row.action.run());
                card.setContentDescription(row.title + "、" + row.subtitle);
                card.setFocusable(true);
                return card;
            }
            if (row.player) {
                if (row.title.equals("@transport")) {
                    LinearLayout controls = row();
                    // Steps back 15000 ms, floored at 0. The step forward adds 15000 ms to the
                    // last known position.
                    controls.addView(button("15秒戻る", () -> {
                        if (podcast != null && playback != null)
                            podcast.seek(Math.max(0, playback.positionMs - 15_000));
                    }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    controls.addView(button("再生／一時停止", () -> {
                        if (podcast != null) podcast.toggle();
                    }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    controls.addView(button("15秒進む", () -> {
                        if (podcast != null && playback != null)
                            podcast.seek(playback.positionMs + 15_000);
                    }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    return controls;
                }
                // Stores the new seek bar and time view in fields so that updatePlayer can drive
                // them, then calls it once to fill them right away.
                LinearLayout controls = column();
                playerTime = text("", 14, false);
                playerSeek = new SeekBar(MainActivity.this);
                playerSeek.setContentDescription("Podcastの再生位置");
                playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                        // During a drag, seeking is true, so there is exactly one seek, on
                        // release. Key or accessibility changes that set user without a drag seek
                        // right away.
                        if (user && !seeking && podcast != null) podcast.seek(progress);
                    }
                    @Override public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
                    @Override public void onStopTrackingTouch(SeekBar bar) {
                        if (podcast != null) podcast.seek(bar.getProgress());
                        seeking = false;
                    }
                });
                controls.addView(playerTime); controls.addView(playerSeek);
                updatePlayer();
                return controls;
            }
            // The suppliers look the release up again by key each time, so the view sees the
            // notes, sources and expiry of a refreshed editorial feed.
            if (row.description) {
                return new AlbumDescriptionView(MainActivity.this, row.subtitle, row.title,
                        () -> { Content.Item item = find(row.item.key());
                            if (!(item instanceof Content.Release)) return "";
                            Content.Release release = (Content.Release) item;
                            return release.notesBody.trim().isEmpty()
                                    ? release.notesShort : release.notesBody;
                        }, () -> { Content.Item item = find(row.item.key());
                            return item instanceof Content.Release
                                    ? ((Content.Release) item).sources
                                    : Collections.emptyList(); },
                        () -> content == null ? 0 : content.editorial.expiresAt,
                        MainActivity.this::refreshEditorial);
            }
            // Action rows without an item become buttons. Track rows also get a 48 dp "⋯" button
            // for their menu.
            if (row.action != null && row.item == null) {
                Button b = button(row.title, row.action);
                if (row.more == null) return b;
                LinearLayout cell = row();
                cell.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button more = button("⋯", row.more);
                more.setContentDescription(row.title + "のその他の操作");
                cell.addView(more, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
                return cell;
            }
            LinearLayout cell = column(); cell.setPadding(0, dp(12), 0, dp(12));
            if (row.item != null) {
                ImageView image = new ImageView(MainActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setBackgroundColor(0xff111111);
                // Artwork height is the screen width minus 32 dp, capped at 420 dp. For example,
                // 1080 px at density 3 gives min(984, 1260) = 984 px.
                int bounded = Math.min(getResources().getDisplayMetrics().widthPixels
                        - dp(32), dp(420));
                cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bounded));
                artwork.load(image, row.item.imageUrl);
            }
            TextView heading = text(row.title, row.large ? 26 : 16, row.large);
            heading.setLineSpacing(dp(5), 1);
            if (playerOpen) { heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END); }
            // Plain notes such as bodies and transcripts are made selectable. Headings and
            // clickable rows are not.
            if (row.item == null && row.action == null && !row.large)
                heading.setTextIsSelectable(true);
            cell.addView(heading);
            if (!row.subtitle.isEmpty()) {
                TextView meta = text(row.subtitle, 14, false); meta.setTextColor(Color.LTGRAY);
                if (row.item instanceof Content.Release) {
                    meta.setOnClickListener(
                            sender -> releaseArtist((Content.Release) row.item));
                    meta.setMinimumHeight(dp(44));
                }
                cell.addView(meta);
            }
            if (row.action != null) { cell.setOnClickListener(sender -> row.action.run()); cell.setFocusable(true); }
            return cell;
        }
    };

    /**
     * The adapter reads a row's combination of item, action, and the large, player and description
     * flags to choose its view. more is set only on track rows.
     */
    private static final class Row {
        final String title, subtitle; final Content.Item item; final Runnable action, more;
        final boolean large, player, description;
        Row(String title, String subtitle, Content.Item item, Runnable action, boolean large) {
            this(title, subtitle, item, action, large, false);
        }
        Row(String title, String subtitle, Content.Item item, Runnable action,
                boolean large, boolean player) {
            this(title, subtitle, item, action, large, player, false);
        }
        Row(String title, String subtitle, Content.Item item, Runnable action,
                boolean large, boolean player, boolean description) {
            this(title, subtitle, item, action, large, player, description, null);
        }
        Row(String title, String subtitle, Content.Item item, Runnable action,
                boolean large, boolean player, boolean description, Runnable more) {
            this.title = title; this.subtitle = subtitle; this.item = item;
            this.action = action; this.large = large; this.player = player;
            this.description = description; this.more = more;
        }
    }

    /**
     * Holds the card's child views in the card's tag, so a recycled card is refilled without
     * searching its children.
     */
    private static final class Card {
        final ImageView image; final TextView title, subtitle;
        Card(ImageView image, TextView title, TextView subtitle) {
            this.image = image; this.title = title; this.subtitle = subtitle;
        }
    }
}
