// Stand-in for ExoPlayer r1's BaseChunkSampleSourceEventListener (library not served).
package com.google.android.exoplayer.chunk;

import java.io.IOException;

/**
 * Lacks onUpstreamDiscarded, which ExoPlayer's listener also declares, so implementers here need
 * not provide it.
 */
public interface BaseChunkSampleSourceEventListener {
    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                       long mediaEndTimeMs);

    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs,
                         long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(int sourceId, long bytesLoaded);

    void onLoadError(int sourceId, IOException e);

    void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
}
