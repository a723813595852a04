/*
 * Plays one audio source at a time as a started service, using ExoPlayer with a single MediaCodec
 * audio renderer. A start intent from createPlayIntent carries the source URI as its data and a
 * start offset in milliseconds under seek. onStartCommand prepares the player and requests audio
 * focus, and playback begins only if focus is granted or no AudioManager is available. On the
 * first ready state the player seeks to the offset and the service starts broadcasting the
 * position every second through LocalBroadcastManager; the end of playback and player errors
 * broadcast a finished message. Focus changes pause, duck or stop playback, and onDestroy stops
 * the broadcasts, releases the player and gives focus back.
 */
package technology.grandma.rabbit.audioplay;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;

/**
 * This Service uses ExoPlayer to play audio.
 */


public class AudioPlayService extends Service implements
        ExoPlayer.Listener, AudioManager.OnAudioFocusChangeListener
{
    public static Intent createIntent(Context context) {
        return new Intent(context, AudioPlayService.class);
    }

    /**
     * The seek extra is read back with a default of 0, so leaving it out plays from the start.
     */
    public static Intent createPlayIntent(Context context, Uri source, long seek) {
        Intent intent = new Intent(context, AudioPlayService.class);
        intent.setData(source);
        intent.putExtra("seek", seek);
        return intent;
    }

    // private members

    private ExoPlayer player;
    /**
     * Kept so focus changes can send volume messages to the same renderer the player was prepared
     * with.
     */
    private TrackRenderer audioRenderer;
    /**
     * Created on the main thread, where services are constructed, so the position broadcasts run
     * there.
     */
    private final Handler handler = new Handler(); // to broadcast the position periodically
    private Runnable positionUpdater = null; // broadcasts the position every second
    /**
     * Offset from the latest start intent that was acted on, applied once when the player first
     * becomes ready.
     */
    private long seekPosition = 0;

    private void broadcastPosition() {
        // Send a broad cast message with the current reading
        Intent intent = new Intent("audioplayCurrentPosition");
        // Position in milliseconds, which receivers read under currentPosition.
        long elapsedTime = this.player.getCurrentPosition();
        intent.putExtra("currentPosition", elapsedTime);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void broadcastFinished() {
        // Send a broad cast message that playback has finished
        Intent intent = new Intent("audioplayFinished");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                broadcastFinished();
                break;
            // READY can recur after buffering or a seek; the null check limits the seek and the
            // updater to the first time, because positionUpdater is cleared only in onDestroy.
            case ExoPlayer.STATE_READY:
                // Now we have to track the position until the end
                if (this.positionUpdater == null) {
                    // Only the first transition to ready seeks to the start offset.
                    this.player.seekTo(this.seekPosition);
                    this.positionUpdater = new Runnable() {
                        @Override
                        public void run() {
                            broadcastPosition();
                            // Re-posts itself, so broadcasts continue every 1000 ms, also while
                            // paused or ended, until onDestroy removes the callback.
                            handler.postDelayed(this, 1000);
                        }
                    };
                    handler.post(this.positionUpdater);
                } // if
        } // switch
    } // onPlayerStateChanged

    @Override
    public void onPlayWhenReadyCommitted() {}

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String msg = "onPlayerError() callback, error=" + e.getMessage();
        // stopSelf leads to onDestroy, which releases the player; receivers get the same finished
        // broadcast as at the end of playback.
        stopSelf();
        broadcastFinished();
    } // onPlayerError

    // service lifecycle

    @Override
    public void onCreate() {
        // One renderer slot, matching the single audio renderer passed to prepare.
        this.player = ExoPlayer.Factory.newInstance(1);
        this.player.addListener(this);
    } // onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updater must be removed before release, because it reads the player's position and
        // the player field is nulled just after.
        if (this.positionUpdater != null) {
            this.handler.removeCallbacks(this.positionUpdater);
            this.positionUpdater = null;
        }
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    } // onDestroy

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start command while the player is set to play is ignored, so repeated starts do not
        // restart the track; otherwise the player is prepared afresh with the new source and
        // offset.
        if (! this.player.getPlayWhenReady()) {
            Uri source = intent.getData();
            this.seekPosition = intent.getLongExtra("seek", 0);

            // Samples are buffered in 64 KiB allocations, up to 16 MiB in total.
            DefaultAllocator allocator = new DefaultAllocator(65536);
            String userAgent = Util.getUserAgent(getApplicationContext(), "SampleApp");
            DefaultUriDataSource dataSource = new DefaultUriDataSource(getApplicationContext(), null, userAgent);
            ExtractorSampleSource extractorSampleSource = new ExtractorSampleSource(
                    source, dataSource, allocator, 16777216);
            // Stored in the field so onAudioFocusChange can address volume messages to it.
            this.audioRenderer = new MediaCodecAudioTrackRenderer(extractorSampleSource, MediaCodecSelector.DEFAULT);
            this.player.prepare(this.audioRenderer);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Focus is requested for the music stream without a time limit; if it is not
                // granted, the player stays prepared but paused.
                int result = audioManager.requestAudioFocus(
                        this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    this.player.setPlayWhenReady(true); // start playback
                } // if play audio now
            } else {
                // Without an AudioManager, playback starts without any focus handling.
                this.player.setPlayWhenReady(true); // start playback
            }
        } // if first start

        // A service killed by the system is not recreated, so interrupted playback is not resumed.
        return Service.START_NOT_STICKY;
    } // onStartCommand

    // AudioManager.OnAudioFocusChangeListener

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Local copy so the null check and the calls below use the same reference even if
        // onDestroy clears the field.
        ExoPlayer player = this.player;
        if (player != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback at full volume
                    player.setPlayWhenReady(true);
                    // Restores full volume after ducking.
                    player.sendMessage(this.audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 1.0F);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: stop the service, which releases the player
                    stopSelf();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop playback.
                    player.setPlayWhenReady(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but its ok to keep playing at an attenuated level
                    player.sendMessage(this.audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.3F);
                    break;
            } // switch focusChange
        }
    } // onAudioFocusChange

}
