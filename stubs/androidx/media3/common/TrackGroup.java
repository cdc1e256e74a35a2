// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

public final class TrackGroup {
    public final int length, type;
    private final Format[] formats;

    /**
     * Media3 infers the type from the formats; here it is passed in.
     */
    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
