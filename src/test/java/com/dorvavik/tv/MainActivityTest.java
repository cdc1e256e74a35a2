/*
 * Drives MainActivity under Robolectric the way the portal page would. Each test starts a loopback
 * HttpServer that serves whatever playlists and segments the test puts into files, and counts
 * every request path in hits. It then builds and sets up the activity. Tests call the XtraNative
 * bridge methods by reflection and advance the simulated main-looper clock with idle so player and
 * timer callbacks run. Assertions read private activity fields by name, the last script evaluated
 * on the WebView, the bridge's getState string, toasts and the latest AlertDialog.
 */
package com.dorvavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md, through MainActivity as Android starts it; streams come from a local server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the app is expected to load at start, and to return to whenever the player closes
     * towards home.
     */
    private static final String HOME = "https://tv-portal.example/watch?brand=dorvavik";
    /**
     * The script the app is expected to evaluate when playback starts; the && guard makes it a
     * no-op on a page that does not define the function.
     */
    private static final String STARTED = "window.__xtraNativePlaybackStarted&&window.__xtraNativePlaybackStarted()";
    /**
     * The script expected on any playback failure, guarded the same way as STARTED.
     */
    private static final String FAILED = "window.__xtraNativePlaybackFailed&&window.__xtraNativePlaybackFailed()";

    /**
     * Request path to response body. Tests change it while the server threads read it, so it has
     * to be a concurrent map.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Request count per path, including paths that got a 404. A path that was never requested has
     * no entry, so hits.get returns null for it.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The request is counted before the lookup, so requests for missing files are counted
            // too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            String body = files.get(path);
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path gets a 404. Any empty body is sent with length -1, which tells
            // HttpServer there is no response body. Writing the empty array below is then a no-op.
            ex.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() takes the activity through create, start and resume, so the portal has loaded
        // and the bridge is registered before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() { server.stop(0); }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** A media playlist of 4 s segments first..last-1, named s0.ts, s1.ts, ... */
    private void media(String path, int first, int last, boolean end) {
        // The media sequence starts at first, so segment numbers match the s<i>.ts names. The
        // target duration is 4 s, the same as every EXTINF.
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (int i = first; i < last; i++) {
            b.append("#EXTINF:4.0,\ns").append(i).append(".ts\n");
            // Segment bodies are short text rather than real transport-stream data. They are only
            // registered so the server answers 200 for them.
            files.put("/s" + i + ".ts", "segment " + i);
        }
        // Without ENDLIST the playlist is live. For example, media("/live.m3u8", 0, 5, false)
        // gives s0..s4, a 20 s live window.
        files.put(path, b + (end ? "#EXT-X-ENDLIST\n" : ""));
    }

    /** A 20 s VOD at /master.m3u8 in 720p and 1080p with three subtitle renditions, started playing. */
    private void playVod() throws Exception {
        // Five 4 s segments make the 20 s that the tests expect as the duration in getState.
        media("/v.m3u8", 0, 5, true);
        // Both variants point at the same v.m3u8, so switching quality never changes the content.
        // The three subtitle renditions carry a NAME and a LANGUAGE, only a LANGUAGE, and neither;
        // the subtitle test expects the labels English, German and Subtitle 3 for them.
        files.put("/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"subs.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"de\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nv.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1920x1080\nv.m3u8\n");
        files.put("/subs.m3u8", "#EXTM3U\n#EXTINF:20,\nsubs.vtt\n#EXT-X-ENDLIST\n");
        // A single cue from 1 s to 3 s, so idling about 1.5 s after the start lands inside it.
        files.put("/subs.vtt", "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHello\n");
        play("/master.m3u8");
    }

    private void play(String path) throws Exception {
        // The four ints are the inline bounds. The bounds test shows x 10 becomes no assertion, y
        // 20 becomes the top margin and 640 the width once the player leaves fullscreen.
        bridge("play", base + path, 10, 20, 640, 360);
        // 300 ms of looper time lets the loopback load finish and the first-frame callback reach
        // the page.
        idle(300);
    }

    /**
     * Finds a method by name alone and calls the first match. Arguments are passed boxed, and
     * reflection unboxes them, so each must fit the parameter type (seekTo gets a double such as
     * 30000.0).
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object b = shadowOf(web()).getJavascriptInterface("XtraNative");
        for (Method m : b.getClass().getMethods()) {
            // setAccessible lets the call go through even when the bridge class itself is not
            // public.
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The string is "position,duration,playing", as the assertions read it: "19000,20000,1" while
     * playing near the end, "0,0,0" after stop.
     */
    private String state() throws Exception { return (String) bridge("getState"); }

    private long position() throws Exception { return Long.parseLong(state().split(",")[0]); }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private WebView web() { return get("webView"); }

    private String js() { return shadowOf(web()).getLastEvaluatedJavascript(); }

    /** Answers the page's side of the last script the app evaluated. */
    private void answer(String value) {
        // Plays the page's part of evaluateJavascript by passing value as the script's result, for
        // example "0", "[]" or "null", then lets the app react.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle(100);
    }

    private String text(String field) { return ((TextView) get(field)).getText().toString(); }

    /**
     * The panel's first child is the title TextView (checked for "Sport" below); the list is its
     * second child.
     */
    private ListView channelList() { return (ListView) ((ViewGroup) get("channelPanel")).getChildAt(1); }

    /**
     * Reads a private MainActivity field by its declared name. Fields the app has cleared read as
     * null, which the tests use to see that a layer or player is gone.
     */
    private <T> T get(String field) { return getField(MainActivity.class, activity, field); }

    @SuppressWarnings("unchecked")
    private static <T> T getField(Class<?> type, Object owner, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A wrong field name becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Sends a down event with the given repeat count, then an up event. The repeat count lets
     * tests simulate a held key.
     */
    private void key(int code, int repeat) {
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, repeat));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        idle(50);
    }

    private void button(int index) {
        // The buttons sit in the second child of the controls. The tests use index 0 for
        // play/pause, 1 for quality, 2 for subtitles and 3 for aspect.
        ViewGroup row = (ViewGroup) ((ViewGroup) get("controls")).getChildAt(1);
        row.getChildAt(index).performClick();
        idle(50);
    }

    private void showControlsAndPress(int index) {
        // The buttons are only reachable once DPAD_UP has shown the controls.
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        button(index);
    }

    private List<String> menu() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new java.util.ArrayList<>();
        // Item labels come from the latest dialog's items and are converted to strings so they can
        // be compared with List.of.
        for (CharSequence c : shadowOf(d).getItems()) items.add(c.toString());
        return items;
    }

    private void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // 300 ms lets a quality or subtitle switch reach the player before the next assertion.
        idle(300);
    }

    // ── Jobs ────────────────────────────────────────────────────────────────

    @Test
    public void portalStartsRestoresAndRecreatesAfterRendererLoss() {
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web()).getJavascriptInterface("XtraNative"));

        // A second history entry makes the restored URL distinguishable from HOME after
        // recreation.
        shadowOf(web()).pushEntryToHistory("https://tv-portal.example/watch/7");
        // recreate() gives a new activity instance, so the activity field must be replaced or
        // get() would read the destroyed one.
        activity = controller.recreate().get();
        assertEquals("https://tv-portal.example/watch/7", web().getUrl());

        WebView dead = web();
        // A null detail is enough to trigger the renderer-loss path. The app must drop its webView
        // at once (checked next) and create a new activity on a later looper turn.
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null);
        assertNull(get("webView"));
        idle(100);
        assertTrue(controller.get() != activity);
        activity = controller.get();
        // The new activity starts over at HOME rather than at the restored entry.
        assertEquals(HOME, web().getUrl());
    }

    @Test
    public void playOpensFullscreenLayerAndTellsPageOfFirstFrame() throws Exception {
        playVod();
        FrameLayout layer = get("playerLayer");
        // A MATCH_PARENT width is how the test recognises fullscreen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
        assertEquals(STARTED, js());
        // Duration 20000 ms and playing flag 1 mean the VOD is running.
        assertTrue(state().endsWith(",20000,1"));
    }

    @Test
    public void playFailsForNonHttpUnloadableNonPlaylistOrStuckStream() throws Exception {
        // A non-http scheme fails synchronously, before any player layer exists.
        bridge("play", "ftp://host/a.m3u8", 0, 0, 1, 1);
        idle(100);
        assertEquals(FAILED, js());
        assertNull(get("playerLayer"));

        files.put("/tv", "not a playlist");   // no .m3u8: MPEG-TS, ready on its first bytes
        play("/tv");
        assertEquals(STARTED, js());
        // A plain MPEG-TS stream reports duration 0.
        assertEquals("0", state().split(",")[1]);
        play("/missing.m3u8");
        assertEquals(FAILED, js());
        // Playing a good stream first means the FAILED checked next must come from /tv.m3u8, not
        // the earlier failure of /missing.m3u8.
        play("/tv");
        files.put("/tv.m3u8", "not a playlist");   // .m3u8: read as HLS
        play("/tv.m3u8");
        assertEquals(FAILED, js());

        play("/tv");
        // A playlist with no segments and no ENDLIST: live, with nothing ever to play.
        files.put("/empty.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        play("/empty.m3u8");
        // STARTED is still the last script at 39 s and FAILED appears by 40 s, so a stuck stream
        // is given up between 39 and 40 s after play.
        idle(39000);
        assertEquals(STARTED, js());
        idle(1000);
        assertEquals(FAILED, js());
    }

    @Test
    public void vodReconnectsAtLastPositionAndReadyRestoresTheBudget() throws Exception {
        playVod();
        // The fetch of s1 fails at about 4 s. Once the file is back, position must be between 4
        // and 5 s, so the reconnect resumes where playback broke.
        files.remove("/s1.ts");
        idle(4200);
        files.put("/s1.ts", "back");
        idle(1000);
        assertTrue(position() >= 4000 && position() < 5000);

        // s3 stays missing this time. 12 requests = (1 load + 3 reconnects) × 3 tries. Because the
        // full count is reached after the earlier recovery, reaching READY must have restored the
        // reconnect budget.
        files.remove("/s3.ts");
        idle(30000);
        assertEquals(FAILED, js());
        // After the failure the player itself is released, not only the page told.
        assertNull(get("nativePlayer"));
        // One load and three reconnects, each tried three times by the load error policy.
        assertEquals(12, hits.get("/s3.ts").get());
    }

    @Test
    public void liveReconnectsAtTheLiveEdgeAndCannotBeSought() throws Exception {
        media("/live.m3u8", 0, 5, false);
        play("/live.m3u8");
        // In a 20 s live window the start lands around 8 s, 12 s (three 4 s segments) behind the
        // end. Live reports duration 0.
        assertTrue(state().startsWith("8") && state().endsWith(",0,1"));
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals("LIVE", text("seekText"));
        assertEquals(View.GONE, ((View) get("seekProgress")).getVisibility());
        // A seek to 0 is ignored on live; the position stays at or past 8 s.
        bridge("seekTo", 0.0);
        assertTrue(position() >= 8000);

        // While the playlist is missing the reconnect fails. When it returns with 15 segments (60
        // s), playback rejoins at 60 − 12 = 48 s or later and STARTED is sent again.
        files.remove("/live.m3u8");
        idle(4200);
        media("/live.m3u8", 0, 15, false);
        idle(1000);
        assertTrue(position() >= 48000);
        assertEquals(STARTED, js());
    }

    @Test
    public void liveJumpsToTheEdgeAfterThreeStalls() throws Exception {
        media("/live.m3u8", 0, 3, false);
        play("/live.m3u8");
        idle(13000);            // stall 1 at 12 s
        media("/live.m3u8", 0, 4, false);
        idle(8000);             // ready at the 16 s refresh, stall 2 at 20 s
        media("/live.m3u8", 0, 5, false);
        idle(8000);             // ready at 24 s, stall 3 at 28 s: back to 20 - 3 x 4 s
        assertTrue(position() < 12000);
    }

    @Test
    public void liveStreamThatEndsIsAFailure() throws Exception {
        media("/live.m3u8", 0, 3, false);
        play("/live.m3u8");
        // ENDLIST appears on a stream that began live. Then the playlist disappears; an ended live
        // stream must end in FAILED rather than a quiet stop.
        media("/live.m3u8", 0, 3, true);
        idle(5000);
        files.remove("/live.m3u8");
        idle(12000);
        assertEquals(FAILED, js());
    }

    @Test
    public void pageReadsStateSeeksClampedPausesAndStops() throws Exception {
        playVod();
        // Seeks are clamped: past the end goes to 1 s before the 20 s duration, and a negative
        // target goes to 0.
        bridge("seekTo", 30000.0);
        assertEquals("19000,20000,1", state());
        bridge("seekTo", -5.0);
        assertEquals("0,20000,1", state());
        // After 2 s paused the flag reads 0 and the position has stayed at 0.
        bridge("togglePause");
        idle(2000);
        assertTrue(state().endsWith(",0"));
        assertEquals(0, position());
        bridge("stop");
        assertNull(get("playerLayer"));
        assertEquals("0,0,0", state());
    }

    @Test
    public void boundsApplyInlineAndComeBackAfterFullscreen() throws Exception {
        playVod();
        // Leaving fullscreen applies the bounds given to play and tells the page with a false
        // argument.
        bridge("setFullscreen", false);
        idle(50);
        FrameLayout layer = get("playerLayer");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer.getLayoutParams();
        assertEquals(640, lp.width);
        assertEquals(20, lp.topMargin);
        assertEquals("window.__xtraNativeFullscreenChanged&&window.__xtraNativeFullscreenChanged(false)", js());
        // Bounds sent while inline are applied at once.
        bridge("setBounds", 5, 6, 320, 180);
        assertEquals(320, layer.getLayoutParams().width);
        bridge("setFullscreen", true);
        // Bounds sent while fullscreen are dropped: going back inline restores 320, not 3.
        bridge("setBounds", 1, 2, 3, 4);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
        bridge("setFullscreen", false);
        assertEquals(320, layer.getLayoutParams().width);
    }

    @Test
    public void controlsShowTimeSeekOnceAfterStepsAndHideOnlyWhilePlaying() throws Exception {
        playVod();
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        View controls = get("controls");
        android.widget.SeekBar progress = get("seekProgress");
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Position and duration are shown as m:ss.
        assertEquals("0:00 / 0:20", text("seekText"));
        assertEquals("⏸  Pause", text("playBtn"));

        // The test pauses first so the position stays fixed and the controls do not auto-hide
        // during the checks that follow.
        button(0);   // paused: the controls stay, and the position holds still
        assertEquals("▶  Play", text("playBtn"));
        idle(6000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        long start = position();

        progress.requestFocus();
        // Each step moves the bar 10 s, from 0 to 20 s over the two steps. The seek waits for the
        // steps to stop: nothing after 300 ms, one seek by 500 ms.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        idle(300);
        assertEquals(start, position());
        idle(200);
        assertEquals(19000, position());   // 20 s on the bar, clamped to 1 s before the end

        // The listener is read from SeekBar's private field so the test can imitate a touch drag
        // directly.
        android.widget.SeekBar.OnSeekBarChangeListener drag = getField(android.widget.SeekBar.class,
                progress, "mOnSeekBarChangeListener");
        drag.onStartTrackingTouch(progress);
        // While the bar is being dragged nothing seeks. Release seeks to the bar value in seconds:
        // 5 becomes 5000 ms.
        drag.onProgressChanged(progress, 5, true);
        idle(1000);
        assertEquals(19000, position());
        drag.onStopTrackingTouch(progress);
        assertEquals(5000, position());

        // Once playback resumes, the controls hide by about 5 s. A click on the player layer
        // brings them back.
        button(0);
        idle(5100);
        assertEquals(View.GONE, controls.getVisibility());
        ((View) get("playerLayer")).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void remoteKeysSkipTenOrSixtySecondsTogglePauseAndGoHome() throws Exception {
        playVod();
        // Pausing keeps the position fixed, so the skip arithmetic is exact.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        idle(500);
        assertTrue(state().endsWith(",0"));
        long start = position();
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals(start + 10000, position());
        key(KeyEvent.KEYCODE_MEDIA_REWIND, 0);
        assertEquals(start, position());
        // A repeat count of 3 still skips only 10 s.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 3);
        assertEquals(start + 10000, position());
        // With a repeat count of 4 the skip goes past start + 10000 and is clamped at 0.
        key(KeyEvent.KEYCODE_DPAD_LEFT, 4);
        assertEquals(0, position());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        idle(500);
        assertTrue(state().endsWith(",1"));
        shadowOf(web()).pushEntryToHistory("https://tv-portal.example/watch/5");
        // DOWN closes the player and loads HOME.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertNull(get("nativePlayer"));
        assertEquals(HOME, web().getUrl());
        // History is cleared only once the page reports HOME through doUpdateVisitedHistory, not
        // at load time.
        assertFalse(shadowOf(web()).wasClearHistoryCalled());
        shadowOf(web()).getWebViewClient().doUpdateVisitedHistory(web(), HOME, false);
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
    }

    @Test
    public void channelListOpensChannelsOrHomeAndClosesWithLeft() throws Exception {
        // One channel in the JSON gives two rows, so the list gets an extra row at index 0.
        // Opening the panel selects row 1, the channel.
        bridge("setChannels", "{\"title\":\"Sport\",\"channels\":[{\"id\":5,\"name\":\"Five\",\"logo\":\"http://x/5.png\"}]}");
        playVod();
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        ViewGroup panel = get("channelPanel");
        assertEquals("Sport", ((TextView) panel.getChildAt(0)).getText().toString());
        ListView list = channelList();
        assertEquals(2, list.getCount());
        assertEquals(1, list.getSelectedItemPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertNull(get("channelPanel"));

        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        list = channelList();
        // Choosing a channel closes the player and asks the page to open it. The script yields 1
        // if the page did so.
        list.performItemClick(null, 1, 1);
        assertNull(get("nativePlayer"));
        assertEquals("window.__xtraOpenChannel?(window.__xtraOpenChannel(5),1):0", js());
        // The answer "0" means the page could not open the channel, so the app loads /watch/5
        // itself.
        answer("0");
        assertEquals("https://tv-portal.example/watch/5", web().getUrl());

        playVod();
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        list = channelList();
        // Row 0 closes the player and goes HOME.
        list.performItemClick(null, 0, 0);
        assertNull(get("nativePlayer"));
        assertEquals(HOME, web().getUrl());
    }

    @Test
    public void channelLogosLoadOverHttpsOnlyDownsampledAndCached() throws Exception {
        java.io.File store = new java.io.File("target/logo-test.p12");
        store.delete();
        // keytool must be on the PATH. The SAN entry makes the certificate valid for 127.0.0.1.
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret",
                "-alias", "logo", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start().waitFor();
        java.security.KeyStore keys = java.security.KeyStore.getInstance(store, "secret".toCharArray());
        javax.net.ssl.KeyManagerFactory km = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        km.init(keys, "secret".toCharArray());
        javax.net.ssl.TrustManagerFactory tm = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        tm.init(keys);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Setting the JVM-wide default factory lets HttpsURLConnection trust the self-signed
        // server.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 400×300 PNG serves every path except /big.png.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        https.createContext("/", ex -> {
            // 600 KiB is over the 512 KiB limit the assertions below expect.
            byte[] data = ex.getRequestURI().getPath().equals("/big.png") ? new byte[600 * 1024] : png.toByteArray();
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        https.start();
        String logos = "https://127.0.0.1:" + https.getAddress().getPort();
        bridge("setChannels", "{\"channels\":[{\"id\":1,\"name\":\"One\",\"logo\":\"" + logos + "/1.png\"},"
                + "{\"id\":2,\"name\":\"Two\",\"logo\":\"" + logos + "/big.png\"},"
                + "{\"id\":3,\"name\":\"Three\",\"logo\":\"" + base + "/3.png\"}]}");
        files.put("/3.png", "never asked for");
        playVod();
        android.widget.ImageView[] shown = new android.widget.ImageView[4];
        // The first round waits for loads; the second round checks that logo 1 comes from the
        // cache at once.
        for (int round = 0; round < 2; round++) {
            key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
            ListView list = channelList();
            for (int i = 1; i <= 3; i++) {
                ViewGroup box = (ViewGroup) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(0);
                // Each row first shows the text "TV" where the logo goes.
                assertEquals("TV", ((TextView) box.getChildAt(0)).getText().toString());
                shown[i] = (android.widget.ImageView) box.getChildAt(1);
            }
            if (round == 1) assertNotNull(shown[1].getDrawable());   // from the cache at once
            // The wait is real time (up to 250 × 20 ms) because logos load off the main thread.
            // Idling the looper lets their results be posted.
            for (int i = 0; i < 250 && shown[1].getDrawable() == null; i++) { Thread.sleep(20); idle(10); }
            key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        }
        // The extra wait gives the refused logos a chance to be set wrongly before the asserts
        // run.
        Thread.sleep(200);
        idle(10);
        https.stop(0);
        android.graphics.Bitmap logo = ((android.graphics.drawable.BitmapDrawable) shown[1].getDrawable()).getBitmap();
        assertEquals(100, logo.getWidth());   // 400 px sampled by 4
        assertNull(shown[2].getDrawable());   // over 512 KiB
        assertNull(shown[3].getDrawable());
        assertNull(hits.get("/3.png"));       // http is never asked
    }

    @Test
    public void qualityMenuListsVersionsAndTracksAndSwitches() throws Exception {
        playVod();
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        button(1);
        // "[]" means the page has no other versions of the channel, so only the stream's variants
        // are listed. The tick first marks 1080p, the top variant.
        answer("[]");
        assertEquals(List.of("Auto", "HD (720p)", "FHD (1080p)  ✓"), menu());
        // Picking 720p fixes that variant; picking Auto later puts the tick back on 1080p.
        pick(1);
        button(1);
        answer("[]");
        assertEquals(List.of("Auto", "HD (720p)  ✓", "FHD (1080p)"), menu());
        pick(0);
        button(1);
        // Versions the page gives come before the variants, with the current one ticked.
        answer("[{\"label\":\"Main\",\"id\":5,\"current\":true},{\"label\":\"Backup\",\"id\":6}]");
        assertEquals(List.of("Main  ✓", "Backup", "Auto", "HD (720p)", "FHD (1080p)  ✓"), menu());
        // Choosing Backup closes the player and asks the page to open id 6.
        pick(1);
        assertNull(get("nativePlayer"));
        assertEquals("window.__xtraOpenChannel?(window.__xtraOpenChannel(6),1):0", js());
        // The answer "1" means the page handled it, so the app does not navigate and stays at
        // HOME.
        answer("1");
        assertEquals(HOME, web().getUrl());
        files.put("/empty.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        play("/empty.m3u8");   // the page plays the other version: fullscreen again
        assertEquals("window.__xtraNativeFullscreenChanged&&window.__xtraNativeFullscreenChanged(true)", js());

        files.put("/tv", "not a playlist");
        play("/tv");
        showControlsAndPress(1);
        // A plain TS stream with the page answering null has nothing to choose, which gives a
        // toast.
        answer("null");
        assertEquals("This channel has only one quality", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subtitlesShowCuesAndTurnOff() throws Exception {
        playVod();
        // 1.5 s falls inside the cue from 1 s to 3 s.
        idle(1500);
        TextView subtitles = get("subtitleView");
        assertEquals("Hello", subtitles.getText().toString());
        showControlsAndPress(2);
        assertEquals(List.of("Off", "English  ✓", "German", "Subtitle 3"), menu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("", subtitles.getText().toString());   // at once, before the player's next cues
        // Even after seeking back into the cue window, Off keeps the view empty.
        bridge("seekTo", 1000.0);
        idle(500);
        assertEquals("", subtitles.getText().toString());
        showControlsAndPress(2);
        // Choosing English again shows the cue at once.
        pick(1);
        assertEquals("Hello", subtitles.getText().toString());

        files.put("/tv", "not a playlist");
        play("/tv");
        showControlsAndPress(2);
        // A plain TS stream has no subtitle renditions, which gives a toast.
        assertEquals("No subtitles in this video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectCyclesAndSizesTheSurface() throws Exception {
        media("/v.m3u8", 0, 5, true);
        // One 640×480 variant makes the video 4:3.
        files.put("/sd.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x480\nv.m3u8\n");
        play("/sd.m3u8");
        View layer = get("playerLayer"), surface = get("playerSurface");
        int w = layer.getWidth(), h = layer.getHeight();
        assertTrue(w > h);
        // Expected surface sizes for Fill, Stretch, 16:9 and 4:3 for a w×h layer. For a 1920×1080
        // layer they would be 1920×1440, 1920×1080, 1920×1080 and 1440×1080.
        int[][] sizes = {{w, Math.round(w * 3 / 4f)}, {w, h}, {w, Math.round(w * 9 / 16f)}, {Math.round(h * 4 / 3f), h}};
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        // The default Fit mode sizes a 4:3 video by height in a landscape layer: width h × 4/3.
        assertEquals(Math.round(h * 4 / 3f), surface.getLayoutParams().width);
        String[] names = {"Fill", "Stretch", "16:9", "4:3"};
        for (int i = 0; i < 4; i++) {
            button(3);
            assertEquals("Aspect: " + names[i], text("aspectBtn"));
            assertEquals(sizes[i][0], surface.getLayoutParams().width);
            assertEquals(sizes[i][1], surface.getLayoutParams().height);
        }
        // A fifth press wraps the cycle back to Fit.
        button(3);
        assertEquals("Aspect: Fit", text("aspectBtn"));
    }

    @Test
    public void backUnwindsOneLayerAtATime() throws Exception {
        playVod();
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        // Each back press removes one layer: first the channel panel, then the controls while the
        // player stays.
        activity.onBackPressed();
        assertNull(get("channelPanel"));
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        activity.onBackPressed();
        assertEquals(View.GONE, ((View) get("controls")).getVisibility());
        assertNotNull(get("nativePlayer"));
        shadowOf(web()).setCanGoBack(true);
        // With page history, back closes the player and calls goBack exactly once. Without history
        // it loads HOME.
        activity.onBackPressed();
        assertNull(get("nativePlayer"));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        playVod();
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(HOME, web().getUrl());

        View video = new View(activity);
        shadowOf(web()).getWebChromeClient().onShowCustomView(video, () -> {});
        // Back during HTML fullscreen removes the custom view and shows the page again.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web().getVisibility());

        // From another watch page back goes HOME. /watch/?brand=dorvavik counts as home despite
        // its extra slash, so back then finishes the activity.
        shadowOf(web()).pushEntryToHistory("https://tv-portal.example/watch/5/?x=1");
        activity.onBackPressed();
        assertEquals(HOME, web().getUrl());
        assertFalse(activity.isFinishing());
        shadowOf(web()).pushEntryToHistory("https://tv-portal.example/watch/?brand=dorvavik");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void htmlFullscreenShowsOneViewOverThePageAndRestoresIt() {
        android.webkit.WebChromeClient client = shadowOf(web()).getWebChromeClient();
        View video = new View(activity), second = new View(activity);
        boolean[] hidden = new boolean[2];
        // A second custom view while one is shown is refused: its hide callback fires at once and
        // the first view stays.
        client.onShowCustomView(video, () -> hidden[0] = true);
        client.onShowCustomView(second, () -> hidden[1] = true);
        assertTrue(hidden[1] && !hidden[0]);
        assertNull(second.getParent());
        // The video replaces the page in the WebView's own parent; the page is hidden and the
        // system UI goes fullscreen.
        assertEquals(web().getParent(), video.getParent());
        assertEquals(View.GONE, web().getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        client.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
