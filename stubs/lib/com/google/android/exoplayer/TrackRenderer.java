// Stand-in for ExoPlayer r1's TrackRenderer (library not served). The package-private methods are the
// stand-in's own contract between ExoPlayerImpl and its renderers.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    /** Starts loading; the renderer reports states and errors to the player on the player's thread. */
    abstract void enable(ExoPlayerImpl player);

    abstract void setPlaying(boolean playing);

    abstract void seekTo(long positionMs);

    abstract long getPositionMs();

    abstract void release();

    @Override
    public void handleMessage(int what, Object msg) throws ExoPlaybackException {
    }
}
