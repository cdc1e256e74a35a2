// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

import android.view.SurfaceView;

import androidx.media3.common.text.CueGroup;

/**
 * Declares a subset of Media3's Player; unlike the library, it omits STATE_IDLE and most methods
 * and Listener callbacks.
 */
public interface Player {
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onRenderedFirstFrame() {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayerError(PlaybackException error) {}

        default void onCues(CueGroup cueGroup) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}
    }

    void addListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    void setVideoSurfaceView(SurfaceView surfaceView);
    void prepare();
    void play();
    void pause();
    boolean isPlaying();
    void seekTo(long positionMs);
    void seekToDefaultPosition();
    long getCurrentPosition();
    long getDuration();
    boolean isCurrentMediaItemSeekable();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    void release();
}
