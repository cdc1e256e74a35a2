// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.datasource;

import android.content.Context;

import java.io.IOException;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    /** Hands every http(s) load to the given HTTP factory. */
    public static final class Factory {
        private final DefaultHttpDataSource.Factory http;

        public Factory(Context context, DefaultHttpDataSource.Factory http) { this.http = http; }

        /**
         * Sends every URL to the HTTP factory, where Media3 serves file, asset and content URIs
         * itself.
         */
        public byte[] read(String url, int max) throws IOException { return http.read(url, max); }
    }
}
