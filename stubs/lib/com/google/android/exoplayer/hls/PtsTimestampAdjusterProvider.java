// Stand-in for ExoPlayer r1's PtsTimestampAdjusterProvider (library not served). It would line up MPEG-TS
// timestamps across segments; the MediaPlayer that the stand-in uses plays each segment from its own start.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
