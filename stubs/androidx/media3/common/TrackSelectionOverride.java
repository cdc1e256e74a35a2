// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    /**
     * Holds a single index, where Media3 keeps a list of indices in trackIndices.
     */
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndex = trackIndex;
    }

    public int getType() { return mediaTrackGroup.type; }
}
