/*
 * Shows a two-line preview of an album description with a "show more" button that opens the full
 * text and its source links in a scrollable dialog. The button appears only when the preview is
 * cut off, and the full text and links are fetched from suppliers each time it is tapped. An
 * optional expiry supplier drives a main-thread timer in checkExpiry. Once the expiry passes, the
 * view clears and hides itself, closes any open dialog, and runs the expiry callback. The check
 * also runs when the view is attached, when its window regains focus and before the dialog opens.
 */
package jp.soldeza.ftzine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.Supplier;

final class AlbumDescriptionView extends LinearLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can match and cancel the pending check.
     */
    private final Runnable expiry = this::checkExpiry;
    private AlertDialog fullDialog;
    private final TextView preview;
    /**
     * Set once expiry has been handled and never cleared, so an expired view stays hidden.
     */
    private boolean invalidated;
    /**
     * publicationExpiry is the last expiry read from the supplier (-1 before any), and
     * elapsedExpiry is a deadline on the monotonic clock derived from it.
     */
    private long publicationExpiry = -1, elapsedExpiry;

    AlbumDescriptionView(Activity activity, String title, String previewText,
                         Supplier<String> fullText, Supplier<List<Content.Link>> links) {
        // Long.MAX_VALUE means the view never expires, so checkExpiry returns before scheduling
        // anything.
        this(activity, title, previewText, fullText, links, () -> Long.MAX_VALUE, () -> {});
    }

    private final Supplier<Long> expires;
    private final Runnable onExpired;

    AlbumDescriptionView(Activity activity, String title, String previewText,
                         Supplier<String> fullText, Supplier<List<Content.Link>> links,
                         Supplier<Long> expires, Runnable onExpired) {
        super(activity);
        setOrientation(VERTICAL);
        this.expires = expires;
        this.onExpired = onExpired;
        preview = body(activity, previewText);
        preview.setMaxLines(2);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        addView(preview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button more = new Button(activity);
        more.setText("さらに表示");
        more.setAllCaps(false);
        more.setTextColor(Color.WHITE);
        more.setMinimumHeight(dp(48));
        more.setVisibility(GONE);
        more.setContentDescription(title + "の紹介をさらに表示");
        addView(more);
        // The button shows only when the last visible line is ellipsized, meaning the text runs
        // past two lines. The layout is null before the first measure, so the check is repeated on
        // every layout pass. The change is posted to run after that pass, which would otherwise
        // leave the button with the size measured while it was gone.
        preview.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> post(() -> {
            Layout layout = preview.getLayout();
            more.setVisibility(layout != null && layout.getLineCount() > 0
                    && layout.getEllipsisCount(layout.getLineCount() - 1) > 0 ? VISIBLE : GONE);
        }));
        more.setOnClickListener(button -> {
            checkExpiry();
            // Checks expiry first so an expired view cannot open the dialog.
            if (invalidated) return;
            String description = fullText.get();
            if (description == null || description.trim().isEmpty()) {
                Toast.makeText(activity, "この作品の紹介は現在公開されていません。", Toast.LENGTH_LONG).show();
                return;
            }
            TextView body = body(activity, description);
            body.setTextIsSelectable(true);
            body.setPadding(dp(20), dp(12), dp(20), dp(20));
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(VERTICAL);
            content.addView(body);
            List<Content.Link> sourceLinks = links.get();
            // The source heading is added only when the list is non-empty, and links with a null
            // URL get no button.
            if (!sourceLinks.isEmpty()) {
                TextView source = body(activity, "出典");
                source.setTextSize(13f);
                source.setPadding(dp(20), 0, dp(20), 0);
                content.addView(source);
            }
            for (Content.Link link : sourceLinks) {
                if (link.url == null) continue;
                Button sourceButton = new Button(activity);
                sourceButton.setText(link.title);
                sourceButton.setAllCaps(false);
                sourceButton.setMinimumHeight(dp(48));
                sourceButton.setContentDescription("出典: " + link.title);
                content.addView(sourceButton);
                sourceButton.setOnClickListener(source -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(activity, "リンクを開くアプリが見つかりません。", Toast.LENGTH_LONG).show();
                    }
                });
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            // Kept so that expiry or detaching can dismiss the dialog.
            fullDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(scroll)
                    .setPositiveButton("閉じる", null)
                    .show();
        });
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); checkExpiry(); }
    /**
     * The pending check is removed on detach, so these callbacks restart it.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) checkExpiry(); }
    private void checkExpiry() {
        // Removes any queued check so at most one is pending.
        handler.removeCallbacks(expiry);
        if (invalidated) return;
        long expiresAt = expires.get(), wall = System.currentTimeMillis();
        if (expiresAt == Long.MAX_VALUE) return;
        if (publicationExpiry != expiresAt) {
            publicationExpiry = expiresAt;
            // The monotonic deadline is at most five minutes away. For an expiry 120000 ms from
            // now, it is elapsed + 120000.
            elapsedExpiry = SystemClock.elapsedRealtime() + Math.max(0, Math.min(5 * 60_000, expiresAt - wall));
        }
        // Takes the smaller of the wall-clock time left and the monotonic time left, so setting
        // the device clock back does not postpone hiding.
        long waitMillis = Math.min(expiresAt - wall, elapsedExpiry - SystemClock.elapsedRealtime());
        if (waitMillis > 0) { handler.postDelayed(expiry, waitMillis); return; }
        invalidated = true; preview.setText(""); setVisibility(GONE);
        if (fullDialog != null) { fullDialog.dismiss(); fullDialog = null; }
        // Posted so it runs after the current call, and only if the supplier still reports the
        // same expiry that triggered it.
        handler.post(() -> { if (expires.get().equals(publicationExpiry)) onExpired.run(); });
    }
    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(expiry);
        if (fullDialog != null) { fullDialog.dismiss(); fullDialog = null; }
        super.onDetachedFromWindow();
    }

    private TextView body(Activity activity, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(17f);
        view.setLineSpacing(dp(5), 1f);
        return view;
    }

    /**
     * Converts dp to pixels. At density 2.75, dp(48) = round(132.0) = 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
