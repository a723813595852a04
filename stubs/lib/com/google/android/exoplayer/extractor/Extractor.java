// Stand-in for ExoPlayer r1's Extractor (library not served): the app passes none; the MediaPlayer that the
// stand-in renderer hands the media to extracts it.
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
