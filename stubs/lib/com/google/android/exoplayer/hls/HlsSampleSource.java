// Stand-in for ExoPlayer r1's HlsSampleSource (library not served): loads each segment the chunk source names
// through its data source and tells the event listener of each load on the given handler.
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLConnection;

public final class HlsSampleSource implements SampleSource {
    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private static final int TYPE_MEDIA = 1;
    private static final int TRIGGER_UNSPECIFIED = 0;

    private final HlsChunkSource chunkSource;
    private final LoadControl loadControl;
    private final int bufferSizeContribution;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private long mediaTimeMs;
    private String downstreamMimeType;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                           Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public byte[] readNext() throws IOException {
        HlsMediaPlaylist.Segment segment = chunkSource.nextSegment();
        if (segment == null) {
            return null;
        }
        Uri uri = Uri.parse(segment.url);
        Format format = new Format(uri.getLastPathSegment(), URLConnection.guessContentTypeFromName(uri.getPath()));
        long start = mediaTimeMs;
        long end = start + Math.round(segment.durationSecs * 1000);
        long loadStart = SystemClock.elapsedRealtime();
        event(l -> l.onLoadStarted(eventSourceId, -1, TYPE_MEDIA, TRIGGER_UNSPECIFIED, format, start, end));
        byte[] data;
        try (InputStream in = chunkSource.dataSource.open(uri)) {
            // bufferSizeContribution caps each segment alone here, while ExoPlayer registers it
            // with the load control as this source's share of the buffer.
            data = loadControl.getAllocator().readFully(in, bufferSizeContribution);
        } catch (IOException e) {
            event(l -> l.onLoadError(eventSourceId, e));
            throw e;
        }
        if (Thread.currentThread().isInterrupted()) {
            event(l -> l.onLoadCanceled(eventSourceId, data.length));
            throw new InterruptedIOException("stopped");
        }
        long now = SystemClock.elapsedRealtime();
        event(l -> l.onLoadCompleted(eventSourceId, data.length, TYPE_MEDIA, TRIGGER_UNSPECIFIED, format, start, end,
                now, now - loadStart));
        if (format.mimeType == null ? downstreamMimeType != null : !format.mimeType.equals(downstreamMimeType)) {
            downstreamMimeType = format.mimeType;
            event(l -> l.onDownstreamFormatChanged(eventSourceId, format, TRIGGER_UNSPECIFIED, start));
        }
        mediaTimeMs = end;
        return data;
    }

    private interface Event {
        void send(EventListener listener);
    }

    private void event(Event event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> event.send(eventListener));
        }
    }
}
