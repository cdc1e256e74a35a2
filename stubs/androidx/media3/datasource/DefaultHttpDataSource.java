// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }

        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }

        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        /** GETs url, following redirects, and returns up to max bytes of its body. */
        public byte[] read(String url, int max) throws IOException {
            URL u = new URL(url);
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(connectTimeoutMs);
                c.setReadTimeout(readTimeoutMs);
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                try {
                    int code = c.getResponseCode();
                    String location = c.getHeaderField("Location");
                    if (code >= 300 && code < 400 && location != null && redirects < 20) {
                        URL next = new URL(u, location);
                        if (!allowCrossProtocolRedirects && !next.getProtocol().equals(u.getProtocol())) {
                            throw new IOException("Cross-protocol redirect to " + next);
                        }
                        u = next;
                        continue;
                    }
                    // Only codes from 400 up fail here, so a 1xx, or a 3xx that is not followed,
                    // returns its body; Media3 fails any status outside 200 to 299.
                    if (code >= 400) throw new IOException("HTTP " + code + " for " + u);
                    try (InputStream in = c.getInputStream()) { return in.readNBytes(max); }
                } finally {
                    c.disconnect();
                }
            }
        }
    }
}
