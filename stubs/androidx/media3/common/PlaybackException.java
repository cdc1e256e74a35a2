// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * Media3's constructor also takes an int error code.
     */
    public PlaybackException(String message, Throwable cause) { super(message, cause); }
}
