/*
 * Robolectric tests of what the app keeps and sends: LibraryStore round trips through
 * SharedPreferences, ArticleViews runs against fakes backed by this class's fields, and
 * AlbumDescriptionView is driven against its expiry supplier. ArticleViews gets a single-thread
 * executor, so submitting an empty task and waiting on it ensures every task queued before it has
 * run. The fakes count server checks in asked and record bodies in posted.
 */
package jp.soldeza.ftzine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the app keeps on the device and sends: the library, article views, expiring notes. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  /**
   * Builds an article item whose id doubles as its title and as the last segment of its URL.
   */
  private static Content.Item item(String id) { return new Content.Item(id, id, "", null, "https://a.example/" + id, "article"); }

  @Test public void libraryKeepsItsOrderAndRefusesChangesWhenDamaged() {
    Context context = RuntimeEnvironment.getApplication();
    LibraryStore library = new LibraryStore(context);
    // Each toggle returns true: a is added, b is added, a is removed, then a is added again, which
    // puts it after b.
    assertTrue(library.toggle(item("a")) && library.toggle(item("b")) && library.toggle(item("a")) && library.toggle(item("a")));
    // Fresh stores read the persisted order b, a.
    assertEquals("b", new LibraryStore(context).items().get(0).id);
    assertEquals("a", new LibraryStore(context).items().get(1).id);
    // The second entry has no title or kind, which makes the whole stored list unreadable.
    String damaged = "[{\"id\":\"c\",\"title\":\"c\",\"kind\":\"article\"},{\"id\":\"d\"}]";
    context.getSharedPreferences("ftz.android.guest-library.v1", Context.MODE_PRIVATE).edit().putString("items", damaged).commit();
    LibraryStore broken = new LibraryStore(context);
    // Nothing is salvaged from the damaged list; even the valid entry c is not shown.
    assertTrue(broken.items().isEmpty());
    assertFalse(broken.toggle(item("e")));
    // The refused toggle leaves the damaged string in storage untouched.
    assertEquals(damaged, context.getSharedPreferences("ftz.android.guest-library.v1", Context.MODE_PRIVATE).getString("items", ""));
  }

  /**
   * The transport fake records request bodies here and counts its server checks in asked; a new
   * test instance starts both empty.
   */
  private final List<String> posted = new ArrayList<>();
  private final AtomicInteger asked = new AtomicInteger();
  private boolean serverEnabled = true, consent;
  /**
   * ArticleViews reads time only through this field, so the test moves time by changing it.
   */
  private long clock;

  @Test public void articleViewsNeedConsentTheServerAndANewCanonicalVisit() throws Exception {
    ExecutorService worker = Executors.newSingleThreadExecutor();
    ArticleViews views = new ArticleViews(new ArticleViews.Consent() {
      @Override public boolean enabled() { return consent; }
      @Override public void set(boolean value) { consent = value; }
    }, new ArticleViews.Transport() {
      @Override public boolean enabled(BooleanSupplier current) { asked.incrementAndGet(); return serverEnabled; }
      @Override public void post(String body, BooleanSupplier current) throws IOException { posted.add(body); }
    }, worker, () -> clock);
    String visit = UUID.randomUUID().toString();
    // Before consent is given, an open sends nothing.
    views.opened(visit, "a-1");
    views.setEnabled(true);
    // The uppercased visit id, this fixed all-zero-style id and a non-UUID are all refused.
    for (String invalid : new String[] {visit.toUpperCase(), "00000000-0000-1000-8000-000000000000", "x"}) views.opened(invalid, "a-1");
    // An article id that starts with "-" is refused as well.
    views.opened(UUID.randomUUID().toString(), "-a");
    worker.submit(() -> {}).get();
    assertEquals(Collections.emptyList(), posted);
    // No accepted visit means the server is never even asked whether it is enabled.
    assertEquals(0, asked.get());
    views.opened(visit, "a-1");
    // A repeat open of the same visit posts only once, so a-1 and a-2 make 2 posts.
    views.opened(visit, "a-1");
    views.opened(UUID.randomUUID().toString(), "a-2");
    worker.submit(() -> {}).get();
    assertEquals("{\"eventId\":\"" + visit + "\",\"articleId\":\"a-1\",\"platform\":\"android\"}", posted.get(0));
    assertEquals(2, posted.size());
    // The server's yes is kept five minutes; its no is not kept.
    assertEquals(1, asked.get());
    // Moving the clock forward five minutes makes the kept yes stale.
    clock += 5 * 60_000;
    serverEnabled = false;
    views.opened(UUID.randomUUID().toString(), "a-3");
    views.opened(UUID.randomUUID().toString(), "a-3");
    worker.submit(() -> {}).get();
    // The server's no is not kept, so each of the two opens asks again, bringing the count to 3,
    // and nothing more is posted.
    assertEquals(3, asked.get());
    assertEquals(2, posted.size());
    views.close();
  }

  @Test public void notesHideAtTheEditionsExpiryAndAskForANewOne() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    long expiresAt = System.currentTimeMillis() + 60_000;
    AtomicInteger refreshed = new AtomicInteger();
    // The text supplier returns only a space, the list supplier is empty, expiry is 60 s away, and
    // the last argument counts refresh requests.
    AlbumDescriptionView notes = new AlbumDescriptionView(activity, "T", "Preview", () -> " ",
        Collections::emptyList, () -> expiresAt, refreshed::incrementAndGet);
    activity.setContentView(notes);
    Host.idle();
    notes.getChildAt(1).performClick();
    // With blank text, tapping the second child only shows a not-published toast.
    assertEquals("この作品の紹介は現在公開されていません。", ShadowToast.getTextOfLatestToast());
    Host.later(55_000);
    assertEquals(View.VISIBLE, notes.getVisibility());
    Host.later(6_000);
    // At 61 s, past the 60 s expiry, the notes hide and a single refresh has been requested.
    assertEquals(View.GONE, notes.getVisibility());
    assertEquals(1, refreshed.get());
  }
}
