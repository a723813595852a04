// Stand-in for ExoPlayer r1's HlsChunkSource (library not served): hands out the segments of a media playlist
// in order and, for a live playlist, reloads it through its data source until new segments appear.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class HlsChunkSource {
    public static final int ADAPTIVE_MODE_SPLICE = 1;

    final DataSource dataSource;
    private HlsMediaPlaylist playlist;
    private long nextSequence;

    /**
     * Track selector, bandwidth meter, timestamp adjusters and adaptive mode are ignored; the
     * library uses them to choose variants.
     */
    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, HlsTrackSelector trackSelector,
                          BandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider,
                          int adaptiveMode) {
        if (isMaster || !(playlist instanceof HlsMediaPlaylist)) {
            throw new IllegalArgumentException("only HLS media playlists are supported");
        }
        this.dataSource = dataSource;
        this.playlist = (HlsMediaPlaylist) playlist;
        this.nextSequence = this.playlist.mediaSequence;
    }

    /** The next segment, or null after the last one of an ended stream. Blocks while a live stream has none. */
    HlsMediaPlaylist.Segment nextSegment() throws IOException {
        while (true) {
            if (nextSequence < playlist.mediaSequence) {
                // Skips ahead to the oldest segment, where the library throws
                // BehindLiveWindowException.
                nextSequence = playlist.mediaSequence; // fell behind the live window
            }
            int index = (int) (nextSequence - playlist.mediaSequence);
            if (index < playlist.segments.size()) {
                nextSequence++;
                return playlist.segments.get(index);
            }
            if (!playlist.live) {
                return null;
            }
            try {
                Thread.sleep(Math.max(1, playlist.targetDurationSecs) * 500L);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("stopped");
            }
            try (InputStream in = dataSource.open(Uri.parse(playlist.baseUri))) {
                playlist = (HlsMediaPlaylist) new HlsPlaylistParser().parse(playlist.baseUri, in);
            }
        }
    }
}
