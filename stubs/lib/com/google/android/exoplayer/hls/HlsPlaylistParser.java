// Stand-in for ExoPlayer r1's HlsPlaylistParser (library not served): parses HLS media playlists (#EXTM3U,
// #EXT-X-TARGETDURATION, #EXT-X-MEDIA-SEQUENCE, #EXTINF, #EXT-X-ENDLIST, segment URIs resolved against the
// playlist's URL). Master playlists are refused.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().equals("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + connectionUrl);
        }
        long mediaSequence = 0;
        int targetDuration = 0;
        boolean live = true;
        double segmentDuration = 0;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        try {
            URI base = URI.create(connectionUrl);
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Master playlists end the parse with an error here, while ExoPlayer's parser
                // returns them as a master playlist listing variants.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    throw new IOException("master playlists are not supported: " + connectionUrl);
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDuration = Integer.parseInt(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Long.parseLong(line.substring(22).trim());
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    segmentDuration = Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    live = false;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    segments.add(new HlsMediaPlaylist.Segment(base.resolve(line).toString(), segmentDuration));
                    segmentDuration = 0;
                }
            }
        } catch (IllegalArgumentException e) { // NumberFormatException too
            throw new IOException("bad HLS playlist " + connectionUrl + ": " + e.getMessage(), e);
        }
        return new HlsMediaPlaylist(connectionUrl, mediaSequence, targetDuration, live, segments);
    }
}
