// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.exoplayer;

/** The stand-in loads one segment at a time and keeps no buffer, so these bounds go unused. */
public final class DefaultLoadControl {
    public static final class Builder {
        /**
         * Accepts any values, where Media3 throws if, for example, minBufferMs is below
         * bufferForPlaybackMs.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) { return this; }

        public Builder setTargetBufferBytes(int targetBufferBytes) { return this; }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
