// Stand-in for ExoPlayer r1's BandwidthMeter (library not served): the app calls none of its members.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
}
