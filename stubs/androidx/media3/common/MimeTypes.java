// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String VIDEO_MP2T = "video/mp2t";

    private MimeTypes() {}
}
