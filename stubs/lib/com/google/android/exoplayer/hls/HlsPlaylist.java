// Stand-in for ExoPlayer r1's HlsPlaylist (library not served).
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
