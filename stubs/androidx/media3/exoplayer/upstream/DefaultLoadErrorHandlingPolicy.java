// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.exoplayer.upstream;

public final class DefaultLoadErrorHandlingPolicy {
    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    public int getMinimumLoadableRetryCount(int dataType) { return minimumLoadableRetryCount; }
}
