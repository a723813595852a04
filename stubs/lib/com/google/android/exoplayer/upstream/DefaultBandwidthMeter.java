// Stand-in for ExoPlayer r1's DefaultBandwidthMeter (library not served). It would steer the choice between
// the variants of a master playlist; the stand-in plays media playlists only, so it measures nothing.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
