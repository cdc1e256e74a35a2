// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common.text;

import java.util.List;

public final class CueGroup {
    public final List<Cue> cues;

    /**
     * Takes no presentationTimeUs, unlike the Media3 constructor.
     */
    public CueGroup(List<Cue> cues) { this.cues = cues; }
}
