// Stand-in for ExoPlayer r1's DefaultHlsTrackSelector (library not served). It would pick among the variants
// of a master playlist; the stand-in plays media playlists only, which have one.
package com.google.android.exoplayer.hls;

import android.content.Context;

public final class DefaultHlsTrackSelector implements HlsTrackSelector {
    private DefaultHlsTrackSelector() {
    }

    /**
     * Ignores the context, unlike the library's selector.
     */
    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
