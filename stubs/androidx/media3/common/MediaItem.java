// Stand-in for AndroidX Media3, which no registry reachable here serves (see README).
package androidx.media3.common;

public final class MediaItem {
    /**
     * Media3 keeps uri and mimeType inside localConfiguration, not as fields.
     */
    public final String uri, mimeType;

    private MediaItem(String uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static final class Builder {
        private String uri, mimeType;

        public Builder setUri(String uri) { this.uri = uri; return this; }

        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public MediaItem build() { return new MediaItem(uri, mimeType); }
    }
}
