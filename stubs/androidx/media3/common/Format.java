// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

/** One track: an HLS variant (id is its playlist URI) or a subtitle rendition. */
public final class Format {
    public final String id;
    public final int width, height, bitrate;
    public final String label, language;

    /**
     * Media3 creates Format only through Format.Builder; this public constructor exists only here.
     */
    public Format(String id, int width, int height, int bitrate, String label, String language) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.label = label;
        this.language = language;
    }
}
