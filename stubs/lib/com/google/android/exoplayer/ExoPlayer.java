// Stand-in for ExoPlayer r1's ExoPlayer interface (library not served): only the members this app calls.
// The player (ExoPlayerImpl) hands playback to android.media.MediaPlayer through its renderer.
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {
        private Factory() {
        }

        /** Makes a player on the calling thread's looper (the main looper if it has none). */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException e);
    }

    interface ExoPlayerComponent {
        void handleMessage(int what, Object msg) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void release();

    long getCurrentPosition();

    void sendMessage(ExoPlayerComponent target, int what, Object msg);
}
