// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Overrides, one per track type, and the track types turned off. */
public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT =
            new TrackSelectionParameters(new HashMap<>(), new HashSet<>());

    /**
     * Keyed by track type, so each type holds one override; Media3 keys its overrides by
     * TrackGroup.
     */
    public final Map<Integer, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Map<Integer, TrackSelectionOverride> overrides, Set<Integer> disabled) {
        this.overrides = overrides;
        this.disabledTrackTypes = disabled;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Map<Integer, TrackSelectionOverride> overrides;
        private final Set<Integer> disabled;

        private Builder(TrackSelectionParameters p) {
            overrides = new HashMap<>(p.overrides);
            disabled = new HashSet<>(p.disabledTrackTypes);
        }

        public Builder clearOverridesOfType(int trackType) { overrides.remove(trackType); return this; }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            overrides.put(override.getType(), override);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }

        /**
         * Hands over the builder's own map and set without copying them, where Media3 builds
         * immutable copies.
         */
        public TrackSelectionParameters build() { return new TrackSelectionParameters(overrides, disabled); }
    }
}
