// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] selected;

        /**
         * Takes no adaptive or per-track support flags, unlike the Media3 constructor.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.selected = selected;
            this.length = mediaTrackGroup.length;
        }

        public int getType() { return mediaTrackGroup.type; }

        /** The stand-in decodes nothing, so it can switch to every track it lists. */
        public boolean isTrackSupported(int index) { return true; }

        public Format getTrackFormat(int index) { return mediaTrackGroup.getFormat(index); }

        public boolean isTrackSelected(int index) { return selected[index]; }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
    }
}
