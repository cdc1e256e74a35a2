// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common.text;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) { this.text = text; }
}
