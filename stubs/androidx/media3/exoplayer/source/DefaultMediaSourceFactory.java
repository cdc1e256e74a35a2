// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.IOException;

public final class DefaultMediaSourceFactory {
    private final DefaultDataSource.Factory dataSourceFactory;
    private DefaultLoadErrorHandlingPolicy policy = new DefaultLoadErrorHandlingPolicy(3);

    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy policy) {
        this.policy = policy;
        return this;
    }

    /** Reads up to max bytes of url, tried again as many times as the policy allows. */
    public byte[] load(String url, int max) throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return dataSourceFactory.read(url, max);
            } catch (IOException e) {
                // Tries again at once; Media3's policy waits a longer delay after each failed
                // attempt.
                if (tries >= policy.getMinimumLoadableRetryCount(1 /* C.DATA_TYPE_MEDIA */)) throw e;
            }
        }
    }
}
