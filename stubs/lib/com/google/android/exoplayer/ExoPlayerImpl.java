// Stand-in for ExoPlayer r1's player implementation (library not served). Keeps the state the renderers
// report and tells the listeners on the thread that made the player.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final int rendererCount;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private boolean playWhenReady;
    private int state = STATE_IDLE;

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.rendererCount = rendererCount;
    }

    Handler getHandler() {
        return handler;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (renderers.length != rendererCount) {
            throw new IllegalArgumentException(renderers.length + " renderers for a player made for " + rendererCount);
        }
        this.renderers = renderers;
        setState(STATE_PREPARING);
        for (TrackRenderer renderer : renderers) {
            renderer.setPlaying(playWhenReady);
            renderer.enable(this);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        for (TrackRenderer renderer : renderers) {
            renderer.setPlaying(playWhenReady);
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        for (TrackRenderer renderer : renderers) {
            renderer.seekTo(positionMs);
        }
    }

    @Override
    public void release() {
        for (TrackRenderer renderer : renderers) {
            renderer.release();
        }
        renderers = new TrackRenderer[0];
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
    }

    @Override
    public long getCurrentPosition() {
        return renderers.length > 0 ? renderers[0].getPositionMs() : 0;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int what, Object msg) {
        // Runs the message on the thread that made the player, unlike the library, which delivers
        // it on its own playback thread.
        handler.post(() -> {
            try {
                target.handleMessage(what, msg);
            } catch (ExoPlaybackException e) {
                onRendererError(e);
            }
        });
    }

    /** Called by a renderer on the player's thread. */
    void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Called by a renderer on the player's thread. */
    void onRendererError(ExoPlaybackException e) {
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(e);
        }
    }
}
