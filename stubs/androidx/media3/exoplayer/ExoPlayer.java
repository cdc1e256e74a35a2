// Stand-in for AndroidX Media3, which no registry reachable here serves (see README). It decodes
// and draws nothing, but really loads the stream: HLS playlists, their segments as the position
// reaches them and WebVTT subtitles, or the first bytes of a progressive stream. Loads and events
// run on the main looper; the position moves with SystemClock.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExoPlayer implements Player {
    private static final int STATE_IDLE = 1;
    private static final long TICK_MS = 100;

    /** A time span: a segment (s is its URI) or a subtitle cue (s is its text). */
    private static final class Span {
        final long start, end;
        final String s;
        boolean loaded;

        Span(long start, long end, String s) { this.start = start; this.end = end; this.s = s; }
    }

    private final DefaultMediaSourceFactory sources;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private MediaItem item;
    /** Bumped by prepare() and release(): events and loads of an older generation are dropped. */
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady, firstFrameRendered, toDefaultPosition;
    /** The position at the time since (SystemClock.elapsedRealtime). */
    private long position, since;

    // What the last load found.
    private boolean hls, live, endList;
    private TrackGroup videoGroup, textGroup;
    private int video = -1, text = -1, defaultText = -1;
    private long targetMs, nextRefresh, lastSequence;
    private final List<Span> segments = new ArrayList<>(), cues = new ArrayList<>();
    private List<String> shownCues = new ArrayList<>();

    private ExoPlayer(DefaultMediaSourceFactory sources) { this.sources = sources; }

    public static final class Builder {
        private DefaultMediaSourceFactory sources;

        public Builder(Context context) {}

        /**
         * Drops the load control, where Media3 buffers within its bounds.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { sources = factory; return this; }

        public ExoPlayer build() { return new ExoPlayer(sources); }
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void setVideoSurfaceView(SurfaceView surfaceView) {}

    @Override public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem;
        position = 0;
        toDefaultPosition = true;
    }

    /**
     * Loads the item anew on every call, whatever the state; Media3 prepares only from STATE_IDLE
     * and otherwise does nothing.
     */
    @Override public void prepare() {
        int g = ++generation;
        firstFrameRendered = false;
        setState(STATE_BUFFERING);
        handler.post(() -> {
            if (g != generation) return;
            load();
            tick(g);
        });
    }

    /**
     * Posts no onPlayWhenReadyChanged or onIsPlayingChanged, which Media3 reports.
     */
    @Override public void play() { sync(); playWhenReady = true; checkFirstFrame(); }

    @Override public void pause() { sync(); playWhenReady = false; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    /**
     * Moves the position at once and reports no onPositionDiscontinuity, which Media3 sends for a
     * seek.
     */
    @Override public void seekTo(long positionMs) {
        sync();
        position = Math.max(0, positionMs);
        toDefaultPosition = false;
    }

    @Override public void seekToDefaultPosition() {
        sync();
        position = defaultPosition();
        toDefaultPosition = true;
    }

    @Override public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) return position;
        return Math.min(position + SystemClock.elapsedRealtime() - since, loadedEnd());
    }

    /**
     * Unset for live and progressive streams; Media3 reports the length of a live window.
     */
    @Override public long getDuration() { return hls && !live ? loadedEnd() : C.TIME_UNSET; }

    @Override public boolean isCurrentMediaItemSeekable() { return hls && !live; }

    @Override public Tracks getCurrentTracks() {
        List<Tracks.Group> groups = new ArrayList<>();
        if (videoGroup != null) groups.add(group(videoGroup, video));
        if (textGroup != null) groups.add(group(textGroup, text));
        return new Tracks(groups);
    }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters p) {
        parameters = p;
        if (videoGroup == null) return;   // nothing loaded yet: the next load applies them
        sync();
        try {
            int v = pick(C.TRACK_TYPE_VIDEO, videoGroup, highestBandwidth());
            // Switches the variant at once and posts no onTracksChanged, where Media3 announces
            // the new selection.
            if (v != video) { video = v; loadVariant(null); }
            int t = pick(C.TRACK_TYPE_TEXT, textGroup, defaultText);
            if (t != text) { text = t; loadText(); }
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    @Override public void release() {
        generation++;
        state = STATE_IDLE;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    private void load() {
        try {
            boolean m3u8 = MimeTypes.APPLICATION_M3U8.equals(item.mimeType);
            byte[] head = sources.load(item.uri, m3u8 ? Integer.MAX_VALUE : 7);
            boolean playlist = m3u8 || new String(head, StandardCharsets.UTF_8).equals("#EXTM3U");
            if (playlist) {
                String body = m3u8 ? new String(head, StandardCharsets.UTF_8) : fetch(item.uri);
                if (!body.startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist: " + item.uri);
                parseMaster(item.uri, body);
                // Starts on the variant with the highest bitrate and never switches; Media3 picks
                // and changes variants by measured bandwidth.
                video = pick(C.TRACK_TYPE_VIDEO, videoGroup, highestBandwidth());
                text = pick(C.TRACK_TYPE_TEXT, textGroup, defaultText);
                // A media playlist given directly is its own only variant: its body is at hand.
                loadVariant(videoGroup.getFormat(video).id.equals(item.uri) ? body : null);
                loadText();
                nextRefresh = SystemClock.elapsedRealtime() + targetMs;
            } else if (head.length == 0) {
                throw new IOException("No data: " + item.uri);
            } else {
                videoGroup = textGroup = null;
            }
            // Set once all loaded, so that a failed reload keeps the timeline known before it.
            hls = playlist;
            live = playlist && !endList;
            if (toDefaultPosition) position = defaultPosition();
            toDefaultPosition = false;
            settle();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    private void parseMaster(String base, String body) throws IOException {
        List<Format> variants = new ArrayList<>(), subtitles = new ArrayList<>();
        defaultText = -1;
        String[] lines = body.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim();
            if (l.startsWith("#EXT-X-STREAM-INF:")) {
                String resolution = attribute(l, "RESOLUTION"), bandwidth = attribute(l, "BANDWIDTH");
                String[] wh = resolution == null ? new String[]{"-1", "-1"} : resolution.split("x");
                while (++i < lines.length && (lines[i].isBlank() || lines[i].startsWith("#"))) {}
                variants.add(new Format(resolve(base, lines[i].trim()), Integer.parseInt(wh[0]),
                        Integer.parseInt(wh[1]), bandwidth == null ? -1 : Integer.parseInt(bandwidth), null, null));
            } else if (l.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(attribute(l, "TYPE"))) {
                if ("YES".equals(attribute(l, "DEFAULT"))) defaultText = subtitles.size();
                subtitles.add(new Format(resolve(base, attribute(l, "URI")), -1, -1, -1,
                        attribute(l, "NAME"), attribute(l, "LANGUAGE")));
            }
        }
        // A media playlist given directly is one variant of unknown size.
        if (variants.isEmpty()) variants.add(new Format(base, -1, -1, -1, null, null));
        videoGroup = new TrackGroup(C.TRACK_TYPE_VIDEO, variants.toArray(new Format[0]));
        textGroup = subtitles.isEmpty() ? null : new TrackGroup(C.TRACK_TYPE_TEXT, subtitles.toArray(new Format[0]));
    }

    /** Reads the playing variant's media playlist (fetched unless given) in place of the segments known so far. */
    private void loadVariant(String given) throws IOException {
        Format f = videoGroup.getFormat(video);
        String body = given != null ? given : fetch(f.id);
        segments.clear();
        lastSequence = -1;
        endList = false;
        parseMedia(f.id, body);
        if (f.width > 0 && f.height > 0) {
            VideoSize size = new VideoSize(f.width, f.height);
            // Reports the RESOLUTION from the playlist as the video size; Media3 reports the size
            // of the decoded frames.
            post(l -> l.onVideoSizeChanged(size));
        }
    }

    /** Appends the segments of a media playlist whose sequence numbers are new. */
    private void parseMedia(String base, String body) throws IOException {
        long sequence = 0, duration = -1;
        for (String l : body.split("\r?\n")) {
            l = l.trim();
            String value = l.substring(l.indexOf(':') + 1).trim();
            if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = Long.parseLong(value);
            else if (l.startsWith("#EXT-X-TARGETDURATION:")) targetMs = Math.round(Double.parseDouble(value) * 1000);
            else if (l.startsWith("#EXT-X-ENDLIST")) endList = true;
            else if (l.startsWith("#EXTINF:")) duration = Math.round(Double.parseDouble(value.split(",")[0]) * 1000);
            else if (!l.isEmpty() && !l.startsWith("#") && duration >= 0) {
                if (sequence > lastSequence) {
                    long start = segmentsEnd();
                    segments.add(new Span(start, start + duration, resolve(base, l)));
                    lastSequence = sequence;
                }
                sequence++;
                duration = -1;
            }
        }
    }

    /** Loads the cues of every WebVTT segment of the playing subtitle rendition. */
    private void loadText() throws IOException {
        cues.clear();
        if (text < 0) return;
        String base = textGroup.getFormat(text).id;
        for (String l : fetch(base).split("\r?\n")) {
            if (l.isBlank() || l.startsWith("#")) continue;
            String[] lines = fetch(resolve(base, l.trim())).split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].contains("-->")) continue;
                String[] times = lines[i].split("-->");
                StringBuilder cue = new StringBuilder();
                while (++i < lines.length && !lines[i].isBlank()) {
                    cue.append(cue.length() > 0 ? "\n" : "").append(lines[i].trim());
                }
                // Takes cue times as written and skips any X-TIMESTAMP-MAP header, which Media3
                // applies to line WebVTT up with the media.
                cues.add(new Span(vttTime(times[0]), vttTime(times[1]), cue.toString()));
            }
        }
    }

    // ── Playback ────────────────────────────────────────────────────────────

    /** Runs every TICK_MS while prepared: live refresh, segment loads, state and cues. */
    private void tick(int g) {
        if (g != generation || state == STATE_IDLE) return;
        try {
            long now = SystemClock.elapsedRealtime();
            if (live && !endList && playWhenReady && now >= nextRefresh) {
                nextRefresh = now + targetMs;
                sync();
                String uri = videoGroup.getFormat(video).id;
                parseMedia(uri, fetch(uri));
            }
            settle();
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        long p = getCurrentPosition();
        List<String> active = new ArrayList<>();
        for (Span c : cues) if (c.start <= p && p < c.end) active.add(c.s);
        if (!active.equals(shownCues)) {
            shownCues = active;
            List<Cue> group = new ArrayList<>();
            for (String s : active) group.add(new Cue(s));
            post(l -> l.onCues(new CueGroup(group)));
        }
        handler.postDelayed(() -> tick(g), TICK_MS);
    }

    /** Loads the segment at the position and sets the state from what is loaded. */
    private void settle() throws IOException {
        long p = getCurrentPosition();
        if (p >= loadedEnd()) { setState(endList ? STATE_ENDED : STATE_BUFFERING); return; }
        for (Span s : segments) {
            if (s.start <= p && p < s.end && !s.loaded) {
                sources.load(s.s, Integer.MAX_VALUE);
                s.loaded = true;
            }
        }
        setState(STATE_READY);
    }

    private void fail(Exception e) {
        setState(STATE_IDLE);
        PlaybackException error = new PlaybackException(e.getMessage(), e);
        post(l -> l.onPlayerError(error));
    }

    private void setState(int s) {
        if (s == state) return;
        sync();
        state = s;
        post(l -> l.onPlaybackStateChanged(s));
        checkFirstFrame();
    }

    private void checkFirstFrame() {
        if (firstFrameRendered || state != STATE_READY || !playWhenReady) return;
        firstFrameRendered = true;
        // Fires once the player is first ready and playing, with or without a surface; Media3
        // waits for a frame rendered to the surface.
        post(Listener::onRenderedFirstFrame);
    }

    /** Fixes the moving position at now, before anything that could stop or start it. */
    private void sync() {
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
    }

    private void post(Consumer<Listener> event) {
        int g = generation;
        handler.post(() -> {
            if (g == generation) for (Listener l : new ArrayList<>(listeners)) event.accept(l);
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** The end of the segments loaded; a progressive stream has no end. */
    private long loadedEnd() { return hls ? segmentsEnd() : Long.MAX_VALUE; }

    private long segmentsEnd() { return segments.isEmpty() ? 0 : segments.get(segments.size() - 1).end; }

    /** 0 on VOD; on live three target durations before the end of what is loaded. */
    private long defaultPosition() { return hls && live ? Math.max(0, loadedEnd() - 3 * targetMs) : 0; }

    private int highestBandwidth() {
        int best = 0;
        for (int i = 1; i < videoGroup.length; i++) {
            if (videoGroup.getFormat(i).bitrate > videoGroup.getFormat(best).bitrate) best = i;
        }
        return best;
    }

    /** The track of group g to play: the override's, else the fallback; none while the type is off. */
    private int pick(int type, TrackGroup g, int fallback) {
        if (g == null || parameters.disabledTrackTypes.contains(type)) return -1;
        TrackSelectionOverride o = parameters.overrides.get(type);
        return o != null && o.mediaTrackGroup == g ? o.trackIndex : fallback;
    }

    private static Tracks.Group group(TrackGroup g, int selected) {
        boolean[] flags = new boolean[g.length];
        if (selected >= 0) flags[selected] = true;
        return new Tracks.Group(g, flags);
    }

    private String fetch(String url) throws IOException {
        return new String(sources.load(url, Integer.MAX_VALUE), StandardCharsets.UTF_8);
    }

    private static String resolve(String base, String uri) throws IOException {
        return new URL(new URL(base), uri).toString();
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** "hh:mm:ss.mmm" or "mm:ss.mmm", with any cue settings after it, in ms. */
    private static long vttTime(String s) {
        double t = 0;
        for (String part : s.trim().split("\\s+")[0].split(":")) t = t * 60 + Double.parseDouble(part);
        return Math.round(t * 1000);
    }
}
