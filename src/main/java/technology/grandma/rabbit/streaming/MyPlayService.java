/*
 * Plays one HLS audio stream with ExoPlayer as a started service. onStartCommand fetches the
 * playlist when the player is not already set to play, and onSingleManifest builds the audio
 * renderer, prepares the player, registers the noisy-audio receiver and requests audio focus.
 * Player callbacks send local broadcasts tagged with the stream id: streamingStarted when play is
 * committed and streamingPlaying when the player is ready. Errors, loss of focus and noisy audio
 * all call stopSelf. onDestroy then releases the player, sends streamingStopped, gives up focus
 * and logs the listening time. A static field exposes the live instance from onCreate to
 * onDestroy, which lets the fragment find out which stream is playing.
 */
package technology.grandma.rabbit.streaming;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

public class MyPlayService extends Service implements ExoPlayer.Listener, HlsSampleSource.EventListener, ManifestFetcher.ManifestCallback<HlsPlaylist>, AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of the service
     * exists.
     */
    private static MyPlayService myPlayService = null;
    /**
     * Zero means play was never committed, and onDestroy then logs no analytics event.
     */
    private long startTime = 0;

    public static MyPlayService getInstance() {
        return myPlayService;
    }

    /**
     * Null after onDestroy; every callback that uses it checks for null first, so a manifest or
     * focus change that arrives late does nothing.
     */
    private volatile ExoPlayer player;
    /**
     * Set in onSingleManifest and used as the target of the volume messages in onAudioFocusChange.
     */
    private MediaCodecAudioTrackRenderer renderer;
    private Handler handler;
    private String userAgent;
    private String url;
    private String streamId;
    /**
     * LocalBinder has no members, so binding gives a client nothing to call; the fragment reads
     * state through getInstance instead.
     */
    private final IBinder binder = new LocalBinder();
    private NoisyReceiver noisyReceiver = null;
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Idempotent: a second call while registered does nothing, so onSingleManifest may run more than once.
     */
    private void registerNoisyReceiver() {
        if (noisyReceiver == null) {
            noisyReceiver = new NoisyReceiver();
            registerReceiver(noisyReceiver, noisyFilter);
        }
    }

    /**
     * The null check lets onDestroy call this even when no manifest ever arrived; clearing the
     * field lets a later registration happen again.
     */
    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Audio becoming noisy (for example, headphones unplugged) stops the whole service, and
     * onDestroy then tells the UI through streamingStopped.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stopSelf();
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only STATE_READY is reported; the fragment hides that stream's progress indicator when it
        // receives streamingPlaying.
        if (playbackState == ExoPlayer.STATE_READY) {
            Intent intentAck = new Intent("streamingPlaying");
            // The id ("one" or "two" from the fragment) lets the fragment hide the right progress
            // indicator.
            intentAck.putExtra("streamId", streamId);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAck);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Stopping leads to onDestroy, whose streamingStopped broadcast resets the fragment's
        // button and indicator.
        stopSelf();
    }

    @Override
    public void onSingleManifestError(IOException e) {
        // A failed playlist fetch ends the service the same way, so the fragment's indicator does
        // not spin forever.
        stopSelf();
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Runs when a setPlayWhenReady change takes effect, which includes the pause on transient
        // focus loss and the resume on regaining focus, so startTime counts from the latest
        // commit.
        Intent intentNext = new Intent("streamingStarted");
        intentNext.putExtra("streamId", streamId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNext);
        //... to compute elapsed time
        startTime = System.currentTimeMillis();
    }

    /**
     * Load events are ignored; only onPlayerError and onSingleManifestError stop the service.
     */
    @Override
    public void onDownstreamFormatChanged(int sourceId, com.google.android.exoplayer.chunk.Format format, int trigger, long mediaTimeMs) {
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, com.google.android.exoplayer.chunk.Format format,
                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type,
                             int trigger, com.google.android.exoplayer.chunk.Format format, long mediaStartTimeMs,
                             long mediaEndTimeMs) {
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    public String getStreamId() {
        // Null until the first onStartCommand that fetches a stream.
        return streamId;
    }

    @Override
    public synchronized void onSingleManifest(HlsPlaylist manifest) {
        // Synchronized with onDestroy and onStartCommand; the null check covers a service
        // destroyed before the fetch returned.
        if (player != null) {
            // The allocator hands out buffer segments of 64 KiB.
            DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(64 * 1024));
            com.google.android.exoplayer.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer.upstream.DefaultBandwidthMeter();
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
            com.google.android.exoplayer.upstream.DefaultUriDataSource chunkDataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(getApplicationContext(), bandwidthMeter, userAgent);
            com.google.android.exoplayer.hls.HlsChunkSource chunkSource = new com.google.android.exoplayer.hls.HlsChunkSource(false, chunkDataSource, manifest, com.google.android.exoplayer.hls.DefaultHlsTrackSelector.newDefaultInstance(getApplicationContext()), bandwidthMeter, timestampAdjusterProvider, com.google.android.exoplayer.hls.HlsChunkSource.ADAPTIVE_MODE_SPLICE);
            // Buffer contribution is 3 × 1,048,576 + 384 × 1,024 = 3,538,944 bytes; load events go
            // to this listener on the main handler with source id 0.
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, 1024 * 1024 * 3 + 384 * 1024, handler, this, 0);
            renderer = new MediaCodecAudioTrackRenderer(sampleSource, com.google.android.exoplayer.MediaCodecSelector.DEFAULT);
            // One renderer matches the single renderer slot the player was created with in
            // onCreate.
            player.prepare(renderer);
            registerNoisyReceiver();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // If focus is not granted, the service stops, and onDestroy tells the UI.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player.setPlayWhenReady(true);
            } else {
                stopSelf();
            }
        }
    }

    // OnAudioFocusChangeListener impl
    @Override
    public synchronized void onAudioFocusChange(int focusState) {
        // Focus is requested only after the renderer is built, so renderer is set whenever a focus
        // change reaches this switch.
        if (player != null) {
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // was ducking
                    player.setPlayWhenReady(true);
                    // Restores full volume after ducking; after a transient loss this also resumes
                    // the paused player.
                    player.sendMessage(renderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    stopSelf();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pauses without releasing anything, so AUDIOFOCUS_GAIN can resume the same
                    // stream.
                    player.setPlayWhenReady(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // lower the volume
                    player.sendMessage(renderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.3f);
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the empty binder.
        return binder;
    }

    @Override
    public void onCreate() {
        myPlayService = this;
        // The player is created once per service instance. onStartCommand and onSingleManifest both check for
        // null because onDestroy releases it.
        player = ExoPlayer.Factory.newInstance(1);
        // Registers this service for state changes, errors and play-commit callbacks.
        player.addListener(this);
    }

    @Override
    public synchronized void onDestroy() {
        if (player != null) {
            // Nulling after release makes later callbacks skip their work.
            player.release();
            player = null;
        }
        // Sent on every destroy: errors, focus loss, noisy audio or stopService from the fragment.
        // streamId is null if no stream was ever fetched.
        Intent intentExit = new Intent("streamingStopped");
        intentExit.putExtra("streamId", streamId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentExit);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        // Undoes the registration made in onSingleManifest; does nothing when it never happened.
        unregisterNoisyReceiver();
        if (startTime != 0) {
            // Whole seconds, truncated: 90,500 ms gives 90.
            long elapsedTime = (System.currentTimeMillis() - startTime) / 1000L;
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            Bundle params = new Bundle();
            // Both keys carry the same number of seconds.
            params.putDouble("value", elapsedTime);
            params.putDouble("elapsed", elapsedTime);
            // URL
            params.putString("URL", url);
            analytics.logEvent("Streaming", params);
        }
        myPlayService = null;
        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // While playWhenReady is true a new start intent is ignored, so changing streams requires
        // a stop first. The fragment's buttons always call stopService before starting the other
        // stream.
        if (player != null) {
            if (!player.getPlayWhenReady()) {
                // url and streamId change only with the fetch of a new stream.
                url = intent.getExtras().getString("url");
                streamId = intent.getExtras().getString("streamId");
                // onStartCommand runs on the main thread, so this Handler and the fetcher callback
                // to onSingleManifest use the main looper.
                handler = new Handler();

                userAgent = Util.getUserAgent(getApplicationContext(), "Grandma");
                com.google.android.exoplayer.upstream.DefaultUriDataSource manifestDataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(getApplicationContext(), userAgent);
                ManifestFetcher<HlsPlaylist> fetcher = new ManifestFetcher<>(url, manifestDataSource, new HlsPlaylistParser());
                // Loads the playlist once and calls onSingleManifest or onSingleManifestError on
                // the main looper.
                fetcher.singleLoad(handler.getLooper(), this);
            }
        }

        // If the system kills the service, it is restarted with the last intent, so the url and
        // stream id are available again.
        return START_REDELIVER_INTENT;
    }
}
