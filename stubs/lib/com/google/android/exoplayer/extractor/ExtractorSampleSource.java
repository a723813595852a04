// Stand-in for ExoPlayer r1's ExtractorSampleSource (library not served): loads the whole media file at the
// URI through its data source, in allocation-sized reads, up to the requested buffer size.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;
    private final Allocator allocator;
    private final int requestedBufferSize;
    private boolean loaded;

    /**
     * Extractors are ignored; the library sniffs the stream with them, or with its defaults when
     * none are given.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
        this.requestedBufferSize = requestedBufferSize;
    }

    @Override
    public byte[] readNext() throws IOException {
        if (loaded) {
            return null;
        }
        loaded = true;
        try (InputStream in = dataSource.open(uri)) {
            return allocator.readFully(in, requestedBufferSize);
        }
    }
}
