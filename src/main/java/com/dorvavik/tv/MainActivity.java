/*
 * Hosts a web portal in a full-screen WebView and, when the page asks through the JavaScript
 * bridge registered as "XtraNative", plays streams in a native ExoPlayer laid over the page,
 * driven by a TV remote. The page calls play with a URL and inline bounds; play first runs
 * closeNativePlayer, then builds a player layer (surface, subtitle overlay, spinner, hint footer,
 * key handling) and starts the player. A 500 ms ticker copies position, duration and play state
 * into volatile fields that the page polls through getState and that feed the native seek bar.
 * Native-to-page events are sent with evaluateJavascript as calls to optional window functions
 * such as __xtraNativePlaybackStarted and __xtraNativePlaybackFailed. playerGeneration, bumped by
 * every close, lets delayed callbacks from an earlier player recognise that they are stale and do
 * nothing.
 */
package com.dorvavik.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Root for the home page and for the per-channel fallback address; paths are appended directly
     * to it, so it ends without a slash.
     */
    private static final String BASE_URL = "https://tv-portal.example";

    /**
     * Set to null after the renderer process dies and in onDestroy, so most code that uses it
     * checks for null first.
     */
    private WebView webView;
    /**
     * Non-null only from a successful play until the next closeNativePlayer; back handling, the
     * key handlers and the bridge use it as the test for whether a native player is open.
     */
    private ExoPlayer nativePlayer;
    /**
     * Frame that holds the video surface and every overlay; it is added to root above the WebView
     * and removed whole by closeNativePlayer, which takes its children with it.
     */
    private FrameLayout playerLayer;
    /**
     * View the page handed over for HTML fullscreen; only one is kept, and a second request is
     * refused.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * While true, setNativeBounds ignores the page's inline bounds so a full-screen player is not
     * shrunk; play sets it true because the layer starts full-screen.
     */
    private boolean nativeFullscreen = false;
    /**
     * Last inline rectangle from the page, restored when setNativeFullscreen(false) leaves
     * full-screen.
     */
    private FrameLayout.LayoutParams inlinePlayerParams;
    private FrameLayout root;
    /** Set by goHome; the home load's commit then clears the pages before it from the history. */
    private boolean clearHistoryOnCommit = false;
    /**
     * Incremented by each closeNativePlayer; listeners and delayed tasks capture the value at
     * creation and do nothing once it has changed.
     */
    private int playerGeneration = 0;
    /**
     * Parsed only when the channel list opens; expected to be an object with a title and a
     * channels array whose entries carry name, id and logo.
     */
    private String channelsJson = null;   // sent by the page
    private View channelPanel = null;     // overlay list, null while hidden

    /**
     * Capacity is counted in bytes because sizeOf returns the bitmap's byte count; a 96x96
     * ARGB_8888 logo takes 36,864 bytes, so about 56 such logos fit in the 2,097,152-byte budget
     * before the least recently used is evicted.
     */
    private final android.util.LruCache<String, android.graphics.Bitmap> logoCache =
            new android.util.LruCache<String, android.graphics.Bitmap>(2 * 1024 * 1024) {
                @Override protected int sizeOf(String key, android.graphics.Bitmap b) { return b.getByteCount(); }
            };
    /**
     * Two background threads for logo downloads, so at most two fetches run at once; shut down in
     * onDestroy.
     */
    private final java.util.concurrent.ExecutorService logoLoader =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler that carries the ticker, debounced seeks, the hint hide, reconnect
     * retries and the start-up watchdog; closeNativePlayer drops everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ── Native controls overlay (D-pad friendly seek bar + buttons) ─────────
    private android.widget.LinearLayout controls = null;   // container (progress row + buttons row)
    /**
     * Its progress and maximum are whole seconds, not milliseconds, so a key step of 10 moves 10
     * seconds.
     */
    private android.widget.SeekBar seekProgress = null;
    private TextView seekText = null;
    private Button playBtn = null;
    private Button aspectBtn = null;
    private TextView subtitleView = null;   // subtitle text overlay
    /**
     * True only during a touch drag of the seek bar; while set, ticks leave the thumb alone and
     * the debounce timer is not started.
     */
    private boolean userSeeking = false;
    /**
     * Target of a seek waiting for the debounce, in milliseconds; -1 means none is pending.
     */
    private long pendingSeek = -1;
    /**
     * Set when a quality switch closes a full-screen player, so the next play returns to
     * full-screen and tells the page.
     */
    private boolean reopenFullscreen = false;
    /**
     * Index into ASPECTS; applyAspect treats 2 as Stretch, 3 and 4 as forced ratios and 0 or 1 as
     * the video's own ratio.
     */
    private int aspectMode = 0;
    private static final String[] ASPECTS = {"Fit", "Fill", "Stretch", "16:9", "4:3"};
    private int videoW = 0, videoH = 0;
    /**
     * Pixel aspect ratio of the video, multiplied into its width so anamorphic streams get the
     * right display ratio.
     */
    private float videoPar = 1f;

    // ── Player state for the page buttons (read via @JavascriptInterface) ──
    private volatile long statePos = 0, stateDur = 0;
    /**
     * Volatile because getState reads these from the bridge thread while the ticker and seek code
     * write them on the main thread.
     */
    private volatile boolean statePlaying = false;
    /**
     * Reschedules itself every 500 ms while a player exists; once nativePlayer is null it zeroes
     * the state and stops rescheduling.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            ExoPlayer p = nativePlayer;
            if (p == null) { statePos = 0; stateDur = 0; statePlaying = false; return; }
            long d = p.getDuration();
            statePos = Math.max(0, p.getCurrentPosition());
            // Live streams report C.TIME_UNSET or a non-positive duration, which is stored as 0;
            // the rest of the class reads a zero duration as live.
            stateDur = (d > 0 && d != C.TIME_UNSET) ? d : 0;
            statePlaying = p.isPlaying();
            updateSeekBar();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Both a known duration and a seekable item are required, so a live stream that reports a
     * duration is still treated as live when it cannot seek.
     */
    private boolean isVod() { return stateDur > 0 && nativePlayer != null && nativePlayer.isCurrentMediaItemSeekable(); }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on; 65,000 gives "1:05" and 3,725,000
     * gives "1:02:05".
     */
    private static String fmt(long ms) {
        long s = Math.max(0, ms / 1000), h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec)
                     : String.format("%d:%02d", m, sec);
    }

    /**
     * Refreshes the bar from the ticker's state fields; it leaves the thumb alone while the user
     * drags or a seek is pending, so the thumb does not jump back before the seek lands.
     */
    private void updateSeekBar() {
        if (controls == null || seekProgress == null) return;
        boolean vod = isVod();
        seekProgress.setVisibility(vod ? View.VISIBLE : View.GONE);
        // Max is at least 1 so a duration under a second never gives a zero-length bar.
        if (vod && !userSeeking && pendingSeek < 0) {
            seekProgress.setMax((int) Math.max(1, stateDur / 1000));
            seekProgress.setProgress((int) (statePos / 1000));
        }
        // While a seek is pending the label keeps the target time written by onProgressChanged
        // instead of the playing time.
        if (pendingSeek < 0) seekText.setText(vod ? fmt(statePos) + " / " + fmt(stateDur) : "LIVE");
        if (playBtn != null) playBtn.setText(statePlaying ? "⏸  Pause" : "▶  Play");
    }

    /**
     * Builds a pill button whose background turns orange when focused or pressed; the text flips
     * to black on focus for contrast, and every click also restarts the auto-hide timer.
     */
    private Button ctrlButton(String text, final View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(Color.WHITE);
        android.graphics.drawable.GradientDrawable f = new android.graphics.drawable.GradientDrawable();
        f.setColor(0xFFFFC94D); f.setCornerRadius(20);          // orange focus
        android.graphics.drawable.GradientDrawable n = new android.graphics.drawable.GradientDrawable();
        n.setColor(0x40FFFFFF); n.setCornerRadius(20);          // subtle pill
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, f);
        bg.addState(new int[]{android.R.attr.state_pressed}, f);
        bg.addState(new int[]{}, n);
        b.setBackground(bg);
        b.setPadding(28, 6, 28, 6);
        // Clearing the default minimum sizes lets the padding alone decide the button's size.
        b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setFocusable(true);
        b.setOnFocusChangeListener((v, has) -> b.setTextColor(has ? Color.BLACK : Color.WHITE));
        b.setOnClickListener(v -> { l.onClick(v); bumpControls(); });
        return b;
    }

    /**
     * Built lazily by the first showControls and attached to the bottom of playerLayer;
     * closeNativePlayer nulls these references because the layer is discarded, so the next player
     * builds a fresh set.
     */
    private void buildControls() {
        controls = new android.widget.LinearLayout(this);
        controls.setOrientation(android.widget.LinearLayout.VERTICAL);
        controls.setBackgroundColor(0xCC000000);
        controls.setPadding(32, 10, 32, 16);

        // Progress row: time · seek bar (VOD only)
        android.widget.LinearLayout prow = new android.widget.LinearLayout(this);
        prow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        prow.setGravity(Gravity.CENTER_VERTICAL);
        seekText = new TextView(this);
        seekText.setTextColor(Color.WHITE);
        seekText.setTextSize(15);
        seekText.setPadding(0, 0, 16, 0);
        prow.addView(seekText, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        seekProgress = new android.widget.SeekBar(this);
        seekProgress.setKeyProgressIncrement(10);
        seekProgress.setFocusable(true);
        seekProgress.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            // Only user changes count; the ticker's setProgress calls arrive with fromUser false
            // and are ignored.
            @Override public void onProgressChanged(android.widget.SeekBar sb, int p, boolean fromUser) {
                if (!fromUser) return;
                // Each change replaces the stashed target and restarts the 400 ms timer, so only
                // the last one is applied; three quick RIGHT presses from 100 s give one seek to
                // 130,000 ms.
                pendingSeek = p * 1000L;
                seekText.setText(fmt(pendingSeek) + " / " + fmt(stateDur));
                handler.removeCallbacks(doSeek);
                if (!userSeeking) handler.postDelayed(doSeek, 400); // debounce quick D-pad keys
                bumpControls();
            }
            // A touch drag suspends the debounce until the finger lifts.
            @Override public void onStartTrackingTouch(android.widget.SeekBar sb) { userSeeking = true; }
            @Override public void onStopTrackingTouch(android.widget.SeekBar sb) {
                // Lifting the finger commits at once instead of waiting for the debounce.
                userSeeking = false; handler.removeCallbacks(doSeek); doSeek.run(); bumpControls();
            }
        });
        prow.addView(seekProgress, new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(prow, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // Buttons row: Play/Pause · Quality · Subtitles · Aspect
        android.widget.LinearLayout brow = new android.widget.LinearLayout(this);
        brow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        brow.setGravity(Gravity.CENTER_VERTICAL);
        brow.setPadding(0, 8, 0, 0);
        // Refreshes the label at once instead of waiting up to 500 ms for the next tick.
        playBtn = ctrlButton("⏸  Pause", v -> {
            if (nativePlayer == null) return;
            if (nativePlayer.isPlaying()) nativePlayer.pause(); else nativePlayer.play();
            statePlaying = nativePlayer.isPlaying(); updateSeekBar();
        });
        // aspectBtn is assigned inside the array initializer; the click lambda reads the field
        // only when clicked, after the assignment has run.
        Button[] btns = {playBtn,
            ctrlButton("Quality", v -> showQuality()),
            ctrlButton("Subtitles", v -> showSubtitles()),
            aspectBtn = ctrlButton("Aspect: " + ASPECTS[aspectMode], v -> {
                // Cycles through the five modes, so Aspect: 4:3 wraps back to Fit.
                aspectMode = (aspectMode + 1) % ASPECTS.length;
                aspectBtn.setText("Aspect: " + ASPECTS[aspectMode]);
                applyAspect();
            })};
        for (Button b : btns) {
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = 14;
            brow.addView(b, lp);
        }
        controls.addView(brow, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // Added last so the controls sit above the surface, subtitles and spinner created in play.
        playerLayer.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * UP passes focusPlay true so the remote lands on Play/Pause; touches and seeks pass false and
     * leave focus where it is.
     */
    private void showControls(boolean focusPlay) {
        if (playerLayer == null) return;
        if (controls == null) buildControls();
        controls.setVisibility(View.VISIBLE);
        controls.bringToFront();
        updateSeekBar();
        if (focusPlay && playBtn != null) playBtn.requestFocus();
        bumpControls();
    }

    private void hideControls() {
        if (controls == null) return;
        // Focus is checked before hiding, because a hidden view cannot keep focus and the player's
        // key listener needs it back.
        boolean had = controls.hasFocus();
        controls.setVisibility(View.GONE);
        if (had && playerLayer != null) playerLayer.requestFocus();
    }

    /**
     * Gives false when the controls have never been built.
     */
    private boolean controlsVisible() { return controls != null && controls.getVisibility() == View.VISIBLE; }

    /**
     * Restarts the 5-second auto-hide; autoHide decides whether to actually hide.
     */
    private void bumpControls() {
        if (controls == null) return;
        // Posted on the controls view, not on handler, so closeNativePlayer's clearing of the
        // handler does not reach it; a fresh 5-second timer replaces any earlier one.
        controls.removeCallbacks(autoHide);
        controls.postDelayed(autoHide, 5000);
    }

    /** Shows the controls without moving focus. */
    private void showSeekBar() { showControls(false); }

    // ── Seek: stash the target, commit once after updates stop ──────────────
    private final Runnable doSeek = () -> {
        // Clamps to one second before the end so a seek never lands on the end state; with a
        // 600,000 ms duration a 605,000 ms target becomes 599,000. pendingSeek is cleared even
        // when the seek is skipped.
        if (pendingSeek >= 0 && nativePlayer != null && isVod()) {
            long target = Math.max(0, Math.min(stateDur - 1000, pendingSeek));
            nativePlayer.seekTo(target);
            statePos = target;
        }
        pendingSeek = -1;
    };
    /**
     * The controls stay up while paused or dragging; only a playing, untouched player hides them.
     */
    private final Runnable autoHide = () -> {
        if (controls != null && statePlaying && !userSeeking) hideControls();
    };


    private void seekBy(long deltaMs) {
        if (nativePlayer == null || !isVod()) return;
        // Starts from the player's live position rather than statePos, which can lag by up to one
        // tick, and clamps like doSeek.
        long target = Math.max(0, Math.min(stateDur - 1000, nativePlayer.getCurrentPosition() + deltaMs));
        nativePlayer.seekTo(target);
        // Updating statePos at once lets the seek bar show the target before the next tick.
        statePos = target;
        showSeekBar();
    }

    // ── Aspect: resize the SurfaceView to fit/fill/stretch/16:9/4:3 ─────────
    private void applyAspect() {
        // Needs a laid-out layer; before layout the width and height are 0 and nothing changes,
        // and the layout-change listener calls it again later.
        if (playerLayer == null || playerSurface == null) return;
        int pw = playerLayer.getWidth(), ph = playerLayer.getHeight();
        if (pw <= 0 || ph <= 0) return;
        // Until the first video size arrives, a 16:9 video is assumed.
        float vr = (videoW > 0 && videoH > 0) ? (videoW * videoPar) / videoH : 16f / 9f;
        float target;
        if (aspectMode == 3) target = 16f / 9f;
        else if (aspectMode == 4) target = 4f / 3f;
        else target = vr;                        // Fit, Fill-pick, Stretch
        int w = pw, h = ph;
        if (aspectMode != 2) {                   // everything but Stretch keeps the target ratio
            // Fit shrinks whichever side would overflow and Fill grows one side to cover. With a
            // 1920x1080 layer and 1440x1080 video (ratio 1.333), fillsByWidth is true; Fit gives
            // 1440x1080 and Fill gives 1920x1440, centred and cropped by the layer.
            boolean fillsByWidth = (pw / (float) ph) > target;
            boolean doFill = (aspectMode == 1);  // Fill crops to cover the whole screen
            if (fillsByWidth != doFill) w = Math.round(ph * target); else h = Math.round(pw / target);
        }
        ViewGroup.LayoutParams lp = playerSurface.getLayoutParams();
        if (lp != null && lp.width == w && lp.height == h) return;   // avoid relayout loop
        playerSurface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    // ── Toasts ──────────────────────────────────────────────────────────────
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ── In-player selector dialogs (D-pad-friendly list) ────────────────────
    private interface Pick { void at(int index); }

    /**
     * Labels and the caller's handler list must stay index-aligned, since the pick index is used
     * on both.
     */
    private void choose(String title, List<String> labels, final Pick p) {
        if (isFinishing()) return;                    // activity gone — can't show a dialog
        new android.app.AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(title)
          .setItems(labels.toArray(new String[0]), (d, i) -> p.at(i))
          .setOnDismissListener(d -> { if (playerLayer != null && controlsVisible()) bumpControls(); })
          .show();
    }

    /**
     * Buckets by height: 2160 gives 4K, 1080 FHD, 720 HD and 576 SD.
     */
    private static String heightLabel(int h) {
        if (h >= 2000) return "4K";
        if (h >= 1000) return "FHD";
        if (h >= 700) return "HD";
        return "SD";
    }

    /** Quality menu: adaptive tracks of the playing stream + sibling server versions. */
    private void showQuality() {
        // Asks the page for its own list of versions first; in the asynchronous result it appends
        // the player's video tracks and keeps a handler per label, tagged "channel", "auto" or
        // "track".
        if (webView == null) return;
        webView.evaluateJavascript(
          "(window.__xtraQualities?window.__xtraQualities():[])", qj -> {
            final java.util.ArrayList<String> labels = new java.util.ArrayList<>();
            final java.util.ArrayList<Object[]> handlers = new java.util.ArrayList<>();
            try {
                // evaluateJavascript delivers its result as a JSON string and can give the text
                // "null", which is read here as an empty array.
                org.json.JSONArray arr = new org.json.JSONArray(
                        (qj == null || qj.equals("null")) ? "[]" : qj);
                // A single page version is skipped because it offers nothing to switch to.
                if (arr.length() > 1) for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject o = arr.getJSONObject(i);
                    labels.add(o.optString("label", "Version")
                            + (o.optBoolean("current") ? "  ✓" : ""));
                    // Stores the id and whether it is current; unparseable JSON drops these
                    // entries but the track entries below are still listed.
                    handlers.add(new Object[]{"channel", o.optLong("id"), o.optBoolean("current")});
                }
            } catch (Exception ignored) {}
            final ExoPlayer pl = nativePlayer;
            if (pl != null) {
                for (Tracks.Group g : pl.getCurrentTracks().getGroups()) {
                    // Only video groups with more than one track are offered, and each such group
                    // gets its own Auto entry ahead of its tracks.
                    if (g.getType() != C.TRACK_TYPE_VIDEO || g.length <= 1) continue;
                    labels.add("Auto");
                    handlers.add(new Object[]{"auto"});
                    for (int i = 0; i < g.length; i++) {
                        // Unsupported tracks are left out, so the list holds only renditions the
                        // device can decode.
                        if (!g.isTrackSupported(i)) continue;
                        Format f = g.getTrackFormat(i);
                        labels.add(heightLabel(f.height) + " (" + f.height + "p)"
                                + (g.isTrackSelected(i) ? "  ✓" : ""));
                        handlers.add(new Object[]{"track", g, i});
                    }
                }
            }
            // Reached when the page had at most one version and no video group had more than one
            // track.
            if (labels.isEmpty()) { toast("This channel has only one quality"); return; }
            choose("Quality", labels, i -> {
                Object[] h = handlers.get(i);
                final ExoPlayer p = nativePlayer;
                if ("channel".equals(h[0])) {
                    // Choosing the version already playing does nothing.
                    if ((Boolean) h[2]) return;        // already playing this one
                    long chanId = (Long) h[1];
                    // The flag is read by the next play, which then calls
                    // setNativeFullscreen(true) and tells the page.
                    reopenFullscreen = nativeFullscreen;
                    closeNativePlayer();
                    // The comma expression makes the page return 1 when it has __xtraOpenChannel
                    // and 0 otherwise; only the text "1" counts as handled.
                    if (webView != null) webView.evaluateJavascript(
                        "window.__xtraOpenChannel?(window.__xtraOpenChannel(" + chanId + "),1):0",
                        res -> {
                            if (!"1".equals(res) && webView != null)   // page not ready -> normal navigation
                                webView.loadUrl(BASE_URL + "/watch/" + chanId);
                        });
                } else if (p != null && "auto".equals(h[0])) {
                    // Clearing the video override hands the choice back to adaptive selection.
                    p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
                } else if (p != null) {
                    Tracks.Group g = (Tracks.Group) h[1];
                    // Pins the chosen track of that group; it stays pinned until Auto is picked or
                    // the player is released.
                    p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),
                                    (Integer) h[2])).build());
                }
            });
        });
    }

    /** Subtitle languages muxed in the playing stream (embedded text tracks). */
    private void showSubtitles() {
        // Reads the text tracks of the current stream into labels, with "Off" at index 0 and a
        // null handler for it.
        final ExoPlayer p = nativePlayer;
        if (p == null) return;
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        final java.util.ArrayList<Object[]> handlers = new java.util.ArrayList<>();
        labels.add("Off");
        handlers.add(null);
        int n = 0;
        for (Tracks.Group g : p.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                Format f = g.getTrackFormat(i);
                n++;
                // A track's own label wins, then the language's display name (skipping "und"),
                // then "Subtitle n", where n counts supported text tracks in the order found.
                String name = f.label != null ? f.label
                        : (f.language != null && !f.language.equals("und")
                           ? new Locale(f.language).getDisplayLanguage() : "Subtitle " + n);
                labels.add(name + (g.isTrackSelected(i) ? "  ✓" : ""));
                handlers.add(new Object[]{g, i});
            }
        }
        // Only the Off entry is present, so the stream has no supported text tracks.
        if (handlers.size() == 1) { toast("No subtitles in this video"); return; }
        choose("Subtitles", labels, i -> {
            ExoPlayer q = nativePlayer;
            if (q == null) return;
            Object[] h = handlers.get(i);
            if (h == null) {
                q.setTrackSelectionParameters(q.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                // Clears any cue still showing on the overlay when text is turned off.
                if (subtitleView != null) subtitleView.setText("");
            } else { // re-enable: without this the disable sticks and text stays blank
                // A single chained builder both re-enables text and selects the track.
                Tracks.Group g = (Tracks.Group) h[0];
                q.setTrackSelectionParameters(q.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),
                                (Integer) h[1])).build());
            }
        });
    }

    /**
     * Builds the view tree (root frame with the WebView), sets up the WebView, its clients and the
     * bridge, and then restores or loads the page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the activity's whole life, browsing and playback alike.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page start media without a click.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Allows the mixed-content loads that the platform's compatibility mode permits on HTTPS
        // pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {
            // Returning true tells the WebView the loss is handled; the dead WebView is torn down
            // here, and the restart is posted so it runs after this callback returns.
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                closeNativePlayer();
                if (view.getParent() == root) root.removeView(view);
                view.destroy();
                webView = null;
                root.post(() -> {
                    if (!isFinishing() && !isDestroyed()) recreate();
                });
                return true;
            }
            // Called once a load has entered the history, so only the current page survives.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // The flag is consumed by the first history update after goHome, which is the home
                // page's own commit.
                if (clearHistoryOnCommit) { clearHistoryOnCommit = false; view.clearHistory(); }
            }
        });

        // The page reaches the NativePlayer methods through window.XtraNative.
        webView.addJavascriptInterface(new NativePlayer(), "XtraNative");

        webView.setWebChromeClient(new WebChromeClient() {
            // A second fullscreen request while one is shown is refused at once by telling the
            // WebView it was hidden.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view;
                customViewCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.GONE);
                // Immersive mode hides the status and navigation bars; a swipe brings them back
                // only for a moment.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                webView.setVisibility(View.VISIBLE);
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                // Restores the normal system bars that the fullscreen view hid.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });

        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // After recreate, the page's history and URL come back from the saved bundle; otherwise,
        // as after a lost renderer, whose WebView saved nothing, the portal home is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            // Home page, the same address goHome loads.
            webView.loadUrl(BASE_URL + "/watch?brand=dorvavik");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history so that recreate, including after a lost renderer, restores
        // the page in onCreate.
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: channel list, focused controls, open player, HTML
        // fullscreen, dead WebView, any page other than the home list, and only then the default
        // exit.
        if (channelPanel != null) { hideChannelList(); return; }
        if (nativePlayer != null && controlsVisible() && controls.hasFocus()) { hideControls(); return; }
        // Closing the player returns to the previous page, or to home when there is no history.
        if (nativePlayer != null) {
            closeNativePlayer();
            if (webView != null && webView.canGoBack()) webView.goBack();
            else goHome();
            return;
        }
        if (customView != null) { hideCustomView(); return; }
        // With no WebView left after a renderer loss, recreate rebuilds the activity and its page.
        if (webView == null) { recreate(); return; }
        String url = webView.getUrl();
        // Strips the query or fragment and one trailing slash before comparing; a path ending
        // /watch/42 goes home, while one ending /watch/ becomes /watch and falls through to the
        // default exit.
        if (url != null && !url.replaceAll("[?#].*$", "").replaceAll("/$", "").endsWith("/watch")) { goHome(); return; }
        super.onBackPressed();
    }

    /**
     * Navigate the WebView to the watch home AND reset its backstack so Back exits cleanly. The
     * backstack is cleared when the home load commits, as clearing keeps the current page.
     */
    private void goHome() {
        if (webView == null) return;
        // Stopping any load in progress keeps an earlier navigation from being the commit that
        // consumes clearHistoryOnCommit.
        webView.stopLoading();
        clearHistoryOnCommit = true;
        webView.loadUrl(BASE_URL + "/watch?brand=dorvavik");
    }

    private void hideCustomView() {
        // Dismissal used by Back; unlike onHideCustomView it leaves the system bar flags as they
        // are.
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        if (webView != null) webView.setVisibility(View.VISIBLE);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    private void notifyPage(String fn) {
        // The WebView is captured in a local so a later null field does not affect the posted
        // call; posting lets bridge-thread callers use it too. The call runs only if the page
        // defines that window function.
        final WebView wv = webView;
        if (wv == null) return;
        wv.post(() -> wv.evaluateJavascript(
                "window." + fn + "&&window." + fn + "()", null));
    }

    private void notifyFullscreen(boolean fullscreen) {
        // Reports the new fullscreen state to the page's optional handler as a JavaScript boolean
        // literal.
        final WebView wv = webView;
        if (wv == null) return;
        wv.post(() -> wv.evaluateJavascript(
                "window.__xtraNativeFullscreenChanged&&window.__xtraNativeFullscreenChanged("
                        + (fullscreen ? "true" : "false") + ")", null));
    }

    private SurfaceView playerSurface;
    private ProgressBar playerLoading;

    private void closeNativePlayer() {
        // Bumped first so delayed tasks and listener callbacks of the old player see a stale
        // generation.
        playerGeneration++;
        // Drops everything on handler, including the ticker, a pending doSeek, the hint hide,
        // reconnect retries and the 40-second watchdog.
        handler.removeCallbacksAndMessages(null);
        if (nativePlayer != null) {
            nativePlayer.release();
            nativePlayer = null;
        }
        if (playerLayer != null) {
            root.removeView(playerLayer);
            playerLayer = null;
        }
        // The controls and channel list lived inside playerLayer, so their references are cleared
        // and rebuilt for the next player; safe to repeat, since every step checks or overwrites.
        controls = null; seekProgress = null; seekText = null; playBtn = null; aspectBtn = null; subtitleView = null; userSeeking = false; pendingSeek = -1;
        videoW = 0; videoH = 0; videoPar = 1f;
        statePos = 0; stateDur = 0; statePlaying = false;
        channelPanel = null;
        playerSurface = null;
        playerLoading = null;
        if (webView != null) webView.setVisibility(View.VISIBLE);
        nativeFullscreen = false;
        inlinePlayerParams = null;
        // Leaves the screen in sensor landscape and the system bars visible after every close.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private FrameLayout.LayoutParams bounds(int x, int y, int w, int h) {
        // Clamps to at least 1x1 and non-negative margins; (-10, 20, 0, 300) becomes a 1x300 frame
        // at left 0, top 20.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, w), Math.max(1, h));
        lp.leftMargin = Math.max(0, x);
        lp.topMargin = Math.max(0, y);
        return lp;
    }

    private void setNativeBounds(int x, int y, int w, int h) {
        // Bounds sent while full-screen are dropped rather than stored, so leaving full-screen
        // restores the last inline bounds received before it.
        if (playerLayer == null || nativeFullscreen) return;
        inlinePlayerParams = bounds(x, y, w, h);
        playerLayer.setLayoutParams(inlinePlayerParams);
    }

    private void setNativeFullscreen(boolean fullscreen) {
        if (playerLayer == null) return;
        nativeFullscreen = fullscreen;
        if (fullscreen) {
            // Both branches request sensor landscape; they differ in layout and system bars.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            playerLayer.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Leaving full-screen keeps the current layout when the page never sent inline bounds.
            if (inlinePlayerParams != null) playerLayer.setLayoutParams(inlinePlayerParams);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // The page is told of every change, including one triggered natively by reopenFullscreen.
        notifyFullscreen(fullscreen);
    }

    private TextView label(String text) {
        // Small centred caption on a translucent black background, used for the hint footer.
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(14);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(0x99000000);
        t.setPadding(24, 16, 24, 16);
        return t;
    }

    /** Hide the in-player channel list and return focus to the player. */
    private void hideChannelList() {
        // Focus goes back to the player layer so its key listener receives the remote's keys
        // again.
        if (channelPanel != null && playerLayer != null) playerLayer.removeView(channelPanel);
        channelPanel = null;
        if (playerLayer != null) playerLayer.requestFocus();
    }

    /** Async logo loader with LRU cache; bails on error/oversize, ignores recycled views. */
    private void loadLogo(String url, final ImageView v) {
        // Any URL that isn't HTTPS, including null, leaves the placeholder showing. A cache hit is
        // applied on the calling thread at once; otherwise the view is tagged with the URL, the
        // bytes are fetched on the pool and the decoded bitmap is posted back.
        if (url == null || !url.startsWith("https://")) return;   // skip empty + blocks cleartext http
        android.graphics.Bitmap cached = logoCache.get(url);
        if (cached != null) { v.setImageBitmap(cached); return; }
        // The tag lets the posted result check that this view still wants this URL before setting
        // it.
        v.setTag(url);
        logoLoader.execute(() -> {
            java.net.HttpURLConnection c = null;
            try {
                c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(5000);
                c.setInstanceFollowRedirects(true);
                // getContentLength returns -1 when the server sends no length, so this check
                // passes and the read loop's own 512 KiB cap applies.
                if (c.getContentLength() > 512 * 1024) return;  // skip oversized
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096]; int n, total = 0;
                    while ((n = in.read(buf)) != -1) {
                        total += n; if (total > 512 * 1024) return;
                        out.write(buf, 0, n);
                    }
                }
                byte[] data = out.toByteArray();
                android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                // The first decode only reads the dimensions, which pick the sample size for the
                // real decode.
                o.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, o);
                // A 512x512 logo gives 512/96 = 5; the decoder rounds that down to a power of two,
                // 4, and produces 128x128.
                o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 96); // downsample to about 96px
                o.inJustDecodeBounds = false;
                final android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, o);
                if (bmp == null) return;
                // The cache is written on the main thread; a download that fails or exceeds the
                // cap simply leaves the placeholder.
                handler.post(() -> { logoCache.put(url, bmp); if (url.equals(v.getTag())) v.setImageBitmap(bmp); });
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        });
    }

    private void showChannelList() {
        // Shows the channel overlay on the left of the player, or removes it if it is already
        // open. Row 0 is a synthetic Main page entry with id -1, and names, ids and logos are
        // parallel lists that grow together.
        if (playerLayer == null) return;
        if (channelPanel != null) { hideChannelList(); return; }   // toggle: OK opens AND closes

        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        final java.util.ArrayList<Long> ids = new java.util.ArrayList<>();
        final java.util.ArrayList<String> logos = new java.util.ArrayList<>();
        String title = "Channels";
        names.add("⌂  Main page"); ids.add(-1L); logos.add(null);
        try {
            if (channelsJson != null) {
                // Inside this block the local root is the parsed JSON and hides the root view
                // field.
                org.json.JSONObject root = new org.json.JSONObject(channelsJson);
                title = root.optString("title", "Channels");
                org.json.JSONArray a = root.optJSONArray("channels");
                // A parse error midway keeps the channels added before it; a missing array leaves
                // only Main page.
                if (a != null) for (int i = 0; i < a.length(); i++) {
                    org.json.JSONObject o = a.getJSONObject(i);
                    names.add(o.optString("name", "Channel"));
                    ids.add(o.optLong("id"));
                    logos.add(o.optString("logo", null));
                }
            }
        } catch (Exception ignored) {}

        android.widget.LinearLayout panel = new android.widget.LinearLayout(this);
        panel.setOrientation(android.widget.LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xE6000000);
        panel.setPadding(24, 24, 24, 24);

        TextView head = new TextView(this);
        head.setText(title);
        head.setTextColor(Color.WHITE);
        head.setTextSize(22);
        head.setPadding(16, 8, 16, 16);
        panel.addView(head);

        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            // Each call builds a new row and starts its logo load; logos already in the cache
            // appear at once.
            @Override public View getView(int i, View cv, ViewGroup p) {
                if (i == 0) { // "Main page": plain, orange, no logo
                    // A null convertView forces a fresh TextView, because a recycled view could be
                    // one of the logo rows built below.
                    TextView t = (TextView) super.getView(i, null, p);
                    t.setTextColor(0xFFFFC94D);
                    t.setTextSize(18);
                    t.setPadding(20, 16, 12, 16);
                    return t;
                }
                android.widget.LinearLayout row = new android.widget.LinearLayout(MainActivity.this);
                row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(12, 8, 12, 8);
                row.setMinimumHeight(72);
                FrameLayout logoBox = new FrameLayout(MainActivity.this);
                TextView ph = new TextView(MainActivity.this); // always-visible placeholder
                ph.setText("TV");
                ph.setTextColor(0xFFFFC94D);
                ph.setTextSize(13);
                ph.setGravity(Gravity.CENTER);
                ph.setBackgroundColor(0xFF303030);
                logoBox.addView(ph, new FrameLayout.LayoutParams(56, 48));
                ImageView logo = new ImageView(MainActivity.this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logoBox.addView(logo, new FrameLayout.LayoutParams(56, 48));
                row.addView(logoBox, new android.widget.LinearLayout.LayoutParams(56, 48));
                TextView name = new TextView(MainActivity.this);
                name.setText(names.get(i));
                name.setTextColor(Color.WHITE);
                name.setTextSize(18);
                name.setSingleLine(true);
                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                name.setPadding(16, 0, 0, 0);
                row.addView(name, new android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // The logo ImageView sits over the TV placeholder in the same frame, so the
                // placeholder stays visible until a bitmap arrives.
                loadLogo(logos.get(i), logo);
                return row;
            }
        });
        lv.setOnItemClickListener((p, v, i, id) -> {
            // Id -1 closes the player and goes home; every other id closes the player and opens
            // that channel the same way as the quality menu.
            long chanId = ids.get(i);
            if (chanId < 0) { closeNativePlayer(); goHome(); return; } // real home
            closeNativePlayer();
            if (webView != null) webView.evaluateJavascript(
                "window.__xtraOpenChannel?(window.__xtraOpenChannel(" + chanId + "),1):0",
                res -> {
                    if (!"1".equals(res) && webView != null)   // page not ready -> normal navigation
                        webView.loadUrl(BASE_URL + "/watch/" + chanId);
                });
        });
        // LEFT closes the list, pairing with OK, which opens it.
        lv.setOnKeyListener((v, k, e) -> {
            if (e.getAction() == android.view.KeyEvent.ACTION_DOWN && k == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                hideChannelList();
                return true;
            }
            return false;
        });
        panel.addView(lv, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

        // The panel takes 38% of the screen width but at least 420 px; 1920 px gives 729 and 1280
        // px gives 486.
        int w = Math.max(420, (int) (getResources().getDisplayMetrics().widthPixels * 0.38));
        playerLayer.addView(panel, new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        channelPanel = panel;
        // Preselects the first real channel, or Main page when the list holds no channels.
        lv.setSelection(names.size() > 1 ? 1 : 0);
        lv.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Any remote press while controls are up keeps them on screen.
        if (controlsVisible()) bumpControls();
        // Both the down and the up event of a press restart the timer, and the event is still
        // delivered as usual.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() { super.onPause(); if (webView != null) webView.onPause(); }

    @Override
    protected void onResume() { super.onResume(); if (webView != null) webView.onResume(); }

    @Override
    protected void onDestroy() {
        closeNativePlayer();
        // shutdownNow interrupts running logo downloads and discards queued ones.
        logoLoader.shutdownNow();
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ── Native player bridge: the page drives this instead of <video> ───────
    private final class NativePlayer {
        /**
         * The page calls these methods from JavaScript, and WebView runs them on its own
         * background thread, so each reads only volatile state or hands its work to the UI thread.
         */
        @JavascriptInterface
        public void setChannels(final String json) {
            // The JSON is only stored here and parsed when the channel list opens.
            runOnUiThread(() -> { channelsJson = json; });
        }

        @JavascriptInterface
        public String getState() {
            // Returns "position,duration,playing" in milliseconds, for example "125000,3600000,1";
            // a duration of 0 means a live stream or no player.
            return statePos + "," + stateDur + "," + (statePlaying ? 1 : 0);
        }

        @JavascriptInterface
        public void seekTo(final double ms) {
            // The page's millisecond value is truncated to a long and clamped like the native
            // seeks; live streams ignore it.
            runOnUiThread(() -> {
                if (nativePlayer == null || !isVod()) return;
                long target = Math.max(0, Math.min(stateDur - 1000, (long) ms));
                nativePlayer.seekTo(target);
                statePos = target;
                showSeekBar();
            });
        }

        @JavascriptInterface
        public void togglePause() {
            runOnUiThread(() -> {
                if (nativePlayer == null) return;
                if (nativePlayer.isPlaying()) nativePlayer.pause(); else nativePlayer.play();
                // statePlaying is refreshed at once so the page and the Play label don't wait for
                // the next tick.
                statePlaying = nativePlayer.isPlaying();
                showSeekBar();
            });
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(() -> closeNativePlayer());
        }

        @JavascriptInterface
        public void setBounds(final int x, final int y, final int w, final int h) {
            // Values are applied as pixel margins and size within root, clamped by bounds().
            runOnUiThread(() -> setNativeBounds(x, y, w, h));
        }

        @JavascriptInterface
        public void setFullscreen(final boolean fullscreen) {
            runOnUiThread(() -> setNativeFullscreen(fullscreen));
        }

        @JavascriptInterface
        public void play(final String url, final int boundsX, final int boundsY, final int boundsW, final int boundsH) {
            // The scheme is checked on the bridge thread before anything else; any URL that isn't
            // http or https gets an immediate failure event.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                notifyPage("__xtraNativePlaybackFailed");
                return;
            }

            runOnUiThread(() -> {
                // Any earlier player is released first, which also invalidates its pending
                // callbacks through playerGeneration.
                closeNativePlayer();

                playerLayer = new FrameLayout(MainActivity.this);
                playerLayer.setBackgroundColor(Color.BLACK);

                // Video on a plain SurfaceView, without player chrome.
                playerSurface = new SurfaceView(MainActivity.this);
                // The surface starts full size and centred; applyAspect later resizes it inside
                // the layer.
                playerLayer.addView(playerSurface, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

                // Our own subtitle overlay.
                subtitleView = new TextView(MainActivity.this);
                // The overlay receives cue text from onCues, so subtitles show without a player UI
                // view.
                subtitleView.setTextColor(Color.WHITE);
                subtitleView.setTextSize(20);
                subtitleView.setGravity(Gravity.CENTER);
                subtitleView.setShadowLayer(6, 2, 2, Color.BLACK);
                subtitleView.setPadding(40, 0, 40, 0);
                FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                sp.bottomMargin = 70;
                playerLayer.addView(subtitleView, sp);

                // Re-fit when the player layer resizes.
                playerLayer.addOnLayoutChangeListener((lv, l, t, r, b, ol, ot, orr, ob) -> {
                    // Only size changes trigger a refit, and it is posted so the surface's layout
                    // params change outside the current layout pass.
                    if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) lv.post(MainActivity.this::applyAspect);
                });

                playerLoading = new ProgressBar(MainActivity.this);
                playerLayer.addView(playerLoading, new FrameLayout.LayoutParams(88, 88, Gravity.CENTER));

                // Hint footer (auto-hides after 5s). Controls are opened with UP.
                TextView hint = label("OK channel list   |   Up controls   |   Left / Right skip   |   Down home");
                // The footer is hidden after 5 seconds only if it still belongs to the current
                // player layer.
                FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                hp.bottomMargin = 48;
                playerLayer.addView(hint, hp);
                handler.postDelayed(() -> { if (hint.getParent() == playerLayer) hint.setVisibility(View.GONE); }, 5000);

                // Touch anywhere shows/hides the controls, like tapping a phone player.
                playerLayer.setOnClickListener(v -> {
                    // A touch toggles the controls without moving focus.
                    if (controlsVisible()) hideControls(); else showControls(false);
                });

                // Making the layer focusable lets it take focus and receive the remote's keys.
                playerLayer.setFocusableInTouchMode(true);
                playerLayer.setOnKeyListener((v, keyCode, event) -> {
                    // DOWN closes the player and goes to the home page.
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN closes the player and goes home; inside the open controls the
                        // buttons have focus, so DOWN moves focus there instead of reaching this
                        // listener.
                        closeNativePlayer();
                        goHome();
                        return true;
                    }

                    // UP opens the control panel (progress bar + buttons).
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                        showControls(true); // focuses Play/Pause; Down returns here
                        return true;
                    }

                    // RIGHT/LEFT (or media fast-forward/rewind) seek in VOD; held keys jump further.
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                            && isVod()
                            && (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                                || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                        // Each press skips 10 seconds; from the fifth event of a held key (repeat
                        // count above 3) each step is 60 seconds. On live streams these keys are
                        // not handled here.
                        seekBy(event.getRepeatCount() > 3 ? 60000 : 10000);
                        return true;
                    }
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                            && isVod()
                            && (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                                || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_REWIND)) {
                        seekBy(event.getRepeatCount() > 3 ? -60000 : -10000);
                        return true;
                    }

                    // CENTER opens the channel list overlay.
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                            && (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                        // OK toggles the overlay, since showChannelList closes an open list.
                        showChannelList();
                        return true;
                    }

                    // Media play/pause key toggles pause.
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // statePlaying is not set here; the next tick picks up the new state
                        // within 500 ms.
                        if (nativePlayer != null) {
                            if (nativePlayer.isPlaying()) nativePlayer.pause();
                            else nativePlayer.play();
                            showSeekBar();
                        }
                        return true;
                    }

                    return false;
                });

                // The inline rectangle is saved, but the layer starts full-screen; a later
                // setFullscreen(false) from the page applies it.
                inlinePlayerParams = bounds(boundsX, boundsY, boundsW, boundsH);
                root.addView(playerLayer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The WebView stays visible under the player, so the page keeps running behind it.
                webView.setVisibility(View.VISIBLE);
                nativeFullscreen = true;
                playerLayer.requestFocus();
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                // Redirects may cross between http and https; connecting may take up to 15 s and
                // each read up to 10 s.
                DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15000)
                        .setReadTimeoutMs(10000);

                androidx.media3.datasource.DefaultDataSource.Factory dataFactory =
                        new androidx.media3.datasource.DefaultDataSource.Factory(MainActivity.this, httpFactory);

                try {
                    // Buffers 40 to 60 seconds of media, needs 10 seconds before starting or
                    // resuming after a stall, and caps the buffer at 80 MiB; with time not
                    // prioritised, the byte cap can stop loading before 40 seconds are buffered.
                    // The error policy allows a minimum of 2 load retries.
                    nativePlayer = new ExoPlayer.Builder(MainActivity.this)
                            .setLoadControl(new DefaultLoadControl.Builder()
                                    .setBufferDurationsMs(40000, 60000, 10000, 10000)
                                    .setTargetBufferBytes(80 * 1024 * 1024)
                                    .setPrioritizeTimeOverSizeThresholds(false)
                                    .build())
                            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(2)))
                            .build();

                } catch (RuntimeException e) {
                    closeNativePlayer();
                    notifyPage("__xtraNativePlaybackFailed");
                    return;
                }
                // Captured so the listener and delayed tasks act only on this player instance and
                // this generation.
                final ExoPlayer player = nativePlayer;
                final int generation = playerGeneration;
                nativePlayer.setVideoSurfaceView(playerSurface);
                nativePlayer.addListener(new Player.Listener() {
                    // Listener state lasts for this playback only; a new play builds a new
                    // listener.
                    private boolean started = false;
                    private boolean failed = false;
                    private int reconnects = 0;
                    private int stalls = 0;
                    private long firstStallAt = 0;
                    private boolean antifreezeFired = false;

                    @Override
                    public void onRenderedFirstFrame() {
                        // Runs once per playback: hides the spinner and tells the page that video
                        // is showing.
                        if (started) return;
                        started = true;
                        if (playerLoading != null) playerLoading.setVisibility(View.GONE);
                        notifyPage("__xtraNativePlaybackStarted");
                    }

                    @Override
                    public void onPlaybackStateChanged(int state) {
                        // The spinner is shown only while buffering.
                        if (playerLoading != null) playerLoading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);

                        // Reaching READY restores the full budget of three reconnects.
                        if (state == Player.STATE_READY) reconnects = 0; // healthy again -> reset budget

                        // Anti-freeze: >=3 stalls within 90s on a live stream => jump to the live edge.
                        if (state == Player.STATE_BUFFERING && started && !antifreezeFired && !isVod()) {
                            // A window opens at the first stall and lasts 90 s; stalls at 0, 30
                            // and 70 s trigger the jump at the third, while a stall at 100 s after
                            // one at 0 starts a new window with a count of 1.
                            long now = System.currentTimeMillis();
                            if (now - firstStallAt > 90_000) { stalls = 0; firstStallAt = now; }
                            if (++stalls >= 3) {
                                antifreezeFired = true;   // once per playback
                                // Jumps to the default position, the live edge for live streams,
                                // and prepares again.
                                player.seekToDefaultPosition();
                                player.prepare();
                                player.play();
                            }
                        }

                        // A live stream that ends is treated as a failure, so it reconnects or
                        // gives up like an error.
                        if (state == Player.STATE_ENDED && !isVod()) fail();
                    }

                    @Override public void onPlayerError(PlaybackException e) { fail(); }

                    @Override
                    public void onCues(androidx.media3.common.text.CueGroup cues) {
                        // Joins the text of all current cues, one per line; an empty group clears
                        // the overlay.
                        if (subtitleView == null) return;
                        StringBuilder sb = new StringBuilder();
                        for (androidx.media3.common.text.Cue c : cues.cues) {
                            if (c.text != null) { if (sb.length() > 0) sb.append("\n"); sb.append(c.text); }
                        }
                        subtitleView.setText(sb.toString());
                    }

                    @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize size) {
                        videoW = size.width; videoH = size.height;
                        // A missing or zero pixel ratio is treated as square pixels.
                        videoPar = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
                        applyAspect();
                    }

                    private void fail() {
                        // Ignores repeat failures and callbacks that belong to a player already
                        // replaced or closed.
                        if (failed || generation != playerGeneration || nativePlayer != player) return;
                        // Before the first frame any failure gives up at once; after it, up to
                        // three reconnects are tried, each one second later.
                        if (started && reconnects < 3) {   // was playing: reconnect up to 3x
                            reconnects++;
                            handler.postDelayed(() -> {
                                if (generation != playerGeneration || nativePlayer != player) return;
                                // VOD resumes at the last ticked position; live jumps to the
                                // default position.
                                if (isVod()) player.seekTo(statePos);   // retry keeps the position
                                else player.seekToDefaultPosition();
                                player.prepare();
                                player.play();
                            }, 1000);
                            return;
                        }
                        // Give up: release the player and tell the page.
                        failed = true;
                        // Giving up releases the player and fires the page's failure event exactly
                        // once for this listener.
                        closeNativePlayer();
                        notifyPage("__xtraNativePlaybackFailed");
                    }
                });

                try {
                    // The lowercased path without its query decides the MIME type: a .m3u8 path is
                    // HLS, known container extensions are left for the media source to detect, and
                    // everything else is forced to MPEG-TS, so a path ending .ts?token=1 plays as
                    // MPEG-TS.
                    String lowered = url.toLowerCase().split("\\?", 2)[0];
                    String mime;
                    if (lowered.endsWith(".m3u8")) mime = MimeTypes.APPLICATION_M3U8;                // HLS
                    else if (lowered.matches(".*\\.(mp4|mkv|avi|mov|m4v|webm)$")) mime = null;        // progressive/container: per-URL detection
                    else mime = MimeTypes.VIDEO_MP2T;                                                 // anything else: MPEG-TS

                    MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
                    if (mime != null) mb.setMimeType(mime);
                    nativePlayer.setMediaItem(mb.build());
                    nativePlayer.prepare();
                    nativePlayer.play();

                } catch (RuntimeException e) {
                    closeNativePlayer();
                    notifyPage("__xtraNativePlaybackFailed");
                    return;
                }

                // Starts the 500 ms state ticker for this player; closeNativePlayer stops it.
                handler.post(ticker);

                // Restores full-screen after a quality switch and tells the page of the state.
                if (reopenFullscreen) { reopenFullscreen = false; setNativeFullscreen(true); }
                // Watchdog: a player whose position is still 0 after 40 seconds is closed and
                // reported as failed, unless it has been replaced or closed first.
                handler.postDelayed(() -> {
                    if (generation != playerGeneration || nativePlayer != player) return;
                    if (player.getCurrentPosition() > 0) return;
                    closeNativePlayer();
                    notifyPage("__xtraNativePlaybackFailed");
                }, 40000);
            });
        }
    }
}
