// Stand-in for ExoPlayer r1's HlsMediaPlaylist (library not served): the segments of one HLS media playlist.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public static final class Segment {
        public final String url; // absolute
        public final double durationSecs;

        public Segment(String url, double durationSecs) {
            this.url = url;
            this.durationSecs = durationSecs;
        }
    }

    public final long mediaSequence;
    public final int targetDurationSecs;
    public final boolean live; // no #EXT-X-ENDLIST: the server adds segments
    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, long mediaSequence, int targetDurationSecs, boolean live,
                            List<Segment> segments) {
        super(baseUri);
        this.mediaSequence = mediaSequence;
        this.targetDurationSecs = targetDurationSecs;
        this.live = live;
        this.segments = Collections.unmodifiableList(segments);
    }
}
