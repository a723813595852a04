// Stand-in for ExoPlayer r1's HlsTrackSelector (library not served): the app calls none of its members.
package com.google.android.exoplayer.hls;

public interface HlsTrackSelector {
}
