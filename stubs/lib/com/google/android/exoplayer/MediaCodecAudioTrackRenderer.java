// Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer (library not served). It pulls each piece of media
// from its SampleSource on a loader thread and plays it with the platform's android.media.MediaPlayer, one
// after the other; the player's states, errors and position come from what the MediaPlayer reports.
package com.google.android.exoplayer;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    private final SampleSource source;
    private ExoPlayerImpl player;
    private ExecutorService loader;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long playedMs; // length of the pieces already played to their end
    private long pendingSeekMs = -1;
    private float volume = 1f;

    /** The MediaPlayer chooses its own decoder, so the selector is not consulted. */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }

    @Override
    void enable(ExoPlayerImpl player) {
        this.player = player;
        loader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ExoPlayerLoader");
            thread.setDaemon(true);
            return thread;
        });
        loadNext();
    }

    private void loadNext() {
        loader.execute(() -> {
            try {
                byte[] media = source.readNext();
                player.getHandler().post(() -> play(media));
            } catch (IOException | RuntimeException e) {
                player.getHandler().post(() -> fail(e));
            }
        });
    }

    private void play(byte[] media) {
        if (released) {
            return;
        }
        if (media == null) {
            player.setState(ExoPlayer.STATE_ENDED);
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        prepared = false;
        mp.setOnPreparedListener(m -> {
            prepared = true;
            m.setVolume(volume, volume);
            if (pendingSeekMs >= 0) {
                seekTo(pendingSeekMs);
            }
            if (playing) {
                m.start();
            }
            player.setState(ExoPlayer.STATE_READY);
        });
        mp.setOnCompletionListener(m -> {
            playedMs += m.getDuration();
            releaseMediaPlayer();
            player.setState(ExoPlayer.STATE_BUFFERING);
            loadNext();
        });
        mp.setOnErrorListener((m, what, extra) -> {
            fail(new IOException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        try {
            mp.setDataSource(new BytesDataSource(media));
            mp.prepareAsync();
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        if (!released) {
            release();
            player.onRendererError(new ExoPlaybackException(e));
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    @Override
    void setPlaying(boolean playing) {
        this.playing = playing;
        if (prepared) {
            if (playing) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Seeks only within the current piece, so a position before it lands at its start, unlike the
     * library, which seeks the source itself.
     */
    @Override
    void seekTo(long positionMs) {
        if (prepared) {
            pendingSeekMs = -1;
            mediaPlayer.seekTo((int) Math.max(0, positionMs - playedMs));
        } else {
            pendingSeekMs = positionMs;
        }
    }

    @Override
    long getPositionMs() {
        return playedMs + (prepared ? mediaPlayer.getCurrentPosition() : 0);
    }

    @Override
    void release() {
        released = true;
        if (loader != null) {
            loader.shutdownNow();
        }
        releaseMediaPlayer();
    }

    @Override
    public void handleMessage(int what, Object msg) throws ExoPlaybackException {
        if (what == MSG_SET_VOLUME) {
            volume = (Float) msg;
            if (prepared) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    /** Hands a loaded piece of media to the MediaPlayer from memory. */
    private static final class BytesDataSource extends MediaDataSource {
        private final byte[] data;

        BytesDataSource(byte[] data) {
            this.data = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            if (position >= data.length) {
                return -1;
            }
            int n = (int) Math.min(size, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            return n;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        @Override
        public void close() {
        }
    }
}
