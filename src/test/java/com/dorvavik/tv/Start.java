/*
 * Launches MainActivity under Robolectric. When a stream is given, it advances the simulated main
 * looper and real time together in 100 ms ticks so network I/O and player callbacks keep pace with
 * playback.
 */
package com.dorvavik.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (surefire runs it only when named; see README): Robolectric launches
 * MainActivity from the manifest, and this prints the URL the portal page was opened at. Given
 * -Dstream=URL it plays the page's side for -Dseconds (default 10): it asks the XtraNative bridge to
 * play the stream, prints each script the app evaluates on the page and getState() once a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is found as the first child of the content view's first child, so this
        // depends on that nesting.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("portal: " + shadowOf(web).getLastLoadedUrl());
        String stream = System.getProperty("stream");
        if (stream == null || stream.isEmpty()) return;

        Object bridge = shadowOf(web).getJavascriptInterface("XtraNative");
        // getMethod finds only a public method with exactly this signature (String and four ints);
        // anything else throws NoSuchMethodException.
        Method play = bridge.getClass().getMethod("play", String.class, int.class, int.class, int.class, int.class);
        Method getState = bridge.getClass().getMethod("getState");
        play.setAccessible(true);
        getState.setAccessible(true);
        play.invoke(bridge, stream, 0, 0, 1280, 720);
        String shown = null;
        // The loop runs seconds × 10 ticks: 100 ticks of 100 ms for the default 10 s.
        for (int step = 1; step <= Integer.getInteger("seconds", 10) * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);   // keeps pace with a live stream
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // A script is printed only when it differs from the last one printed, so repeats of
            // the same script print once.
            if (script != null && !script.equals(shown)) System.out.println("page: " + (shown = script));
            // Every tenth tick prints getState(), once per simulated second.
            if (step % 10 == 0) System.out.println("getState(): " + getState.invoke(bridge));
        }
    }
}
