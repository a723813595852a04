/*
 * Drives AudiofilePlayDialog in Robolectric through play, focus loss, pause, stop, drag and
 * running past the end, checking the times shown, the seek bar and the intents that start and stop
 * AudioPlayService. device sets up the media shadows so both the metadata retriever and every
 * MediaPlayer report the clip's length from the WAV header. Each start intent is run by hand in
 * runStartedService, and each stop is consumed and the controller destroyed in assertStopped, so
 * service always holds the running instance or null. players records every created MediaPlayer,
 * and last gives the newest.
 */
package technology.grandma.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.audioplay.AudioPlayService;

/** AudiofilePlayDialog with AudioPlayService playing the bundled clip through the ExoPlayer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioPlayService> service;
    private View view;

    /** The device (Robolectric's media shadows) learns the clip's length from its WAV header. */
    @Before
    public void device() throws Exception {
        // The canonical WAV header is 44 bytes; the length fields are read from it.
        byte[] header = new byte[44];
        try (InputStream in = app.getAssets().open("audio/clip.wav")) {
            assertEquals(44, in.read(header));
        }
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Worked in long so data size times 1000 cannot overflow int; e.g. 100000 bytes at 40000
        // bytes/s gives 2500 ms.
        int clipMs = (int) (wav.getInt(40) * 1000L / wav.getInt(28)); // data bytes / bytes per second
        // Gives each descriptor a key built from its offset, so the asset opened here and the one
        // the app opens are the same data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        clipDuration("" + clipMs);
        // Every source reports the clip's length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clipMs, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopService() {
        // Null when the last step already stopped the service through assertStopped.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void playsPausesResumesSeeksStopsAndRewindsAtTheEnd() {
        showDialog();
        assertEquals("0:02", text(R.id.totalTime_textView)); // 2.5 s, whole seconds
        SeekBar seekBar = view.findViewById(R.id.audiofile_seekBar);

        view.findViewById(R.id.audiofile_play_imageButton).performClick();
        // Consumes the start intent and runs the service until its player plays.
        Intent play = runStartedService();
        assertEquals("file:///android_asset/audio/clip.wav", play.getDataString());
        assertEquals(0, play.getLongExtra("seek", -1));
        // Advancing the main looper lets the player move on and the position updates reach the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.elapsedTime_textView));
        assertEquals(50, seekBar.getProgress()); // 1000 ms of 2 s

        // a phone call takes the focus for a while: playback pauses in place and resumes after it
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(last().isPlaying());
        // Allows 100 ms either way because the player keeps moving while the looper idles.
        assertEquals(1000, last().getCurrentPosition(), 100);
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last().isPlaying());
        assertEquals(1000, last().getCurrentPosition(), 100);

        view.findViewById(R.id.audiofile_pause_imageButton).performClick();
        assertStopped();
        view.findViewById(R.id.audiofile_play_imageButton).performClick();
        // The seek extra carries the paused position, so the new player starts from there.
        assertEquals(1000, runStartedService().getLongExtra("seek", -1)); // resumes where it paused
        assertEquals(1000, last().getCurrentPosition(), 100);

        view.findViewById(R.id.audiofile_stop_imageButton).performClick();
        assertStopped();
        // Stop rewinds the shown time, unlike pause.
        assertEquals("0:00", text(R.id.elapsedTime_textView));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Touching the bar stops playback before the drag.
        assertStopped();
        drag.onProgressChanged(seekBar, 60, true);
        drag.onStopTrackingTouch(seekBar);
        // 60 on the bar gives 1200 ms, the same scale as 50 for 1000 ms above.
        assertEquals(1200, runStartedService().getLongExtra("seek", -1));
        assertEquals(1200, last().getCurrentPosition(), 100);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // past the clip's end (2.5 s), before the next position tick
        // Polls because the end of playback and the rewind can take several looper rounds.
        waitFor(() -> seekBar.getProgress() == 0);
        assertStopped();
        assertEquals("0:00", text(R.id.elapsedTime_textView));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void aClipUnderOneSecondFollowsItsPosition() throws Exception {
        // Registered before the dialog opens so its metadata lookup sees 600 ms.
        clipDuration("600");
        showDialog();
        // Whole seconds: 600 ms shows as zero.
        assertEquals("0:00", text(R.id.totalTime_textView));

        // Sent as the service would send it, so the dialog's position handling is exercised
        // without playback.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("audioplayCurrentPosition").putExtra("currentPosition", 300L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:00", text(R.id.elapsedTime_textView));
    }

    /** What the device's metadata retriever reports as the clip's length. */
    private void clipDuration(String ms) throws Exception {
        // The offset and length from openFd build the data source the dialog asks the retriever
        // about.
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/clip.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        }
    }

    private void showDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Shown in a bare FragmentActivity; the idle afterwards lets the transaction create the
        // view.
        AudiofilePlayDialog.newInstance("clip.wav", -1, -1).show(activity.getSupportFragmentManager(), "audiofilePlayDialog");
        shadowOf(Looper.getMainLooper()).idle();
        view = ((AudiofilePlayDialog) activity.getSupportFragmentManager().findFragmentByTag("audiofilePlayDialog")).requireView();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private void assertStopped() {
        // Takes the next stop intent off the queue, so each stop must be asserted once, in order.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AudioPlayService.class.getName(), stopped.getComponent().getClassName());
        if (service != null) {
            // The stop intent alone leaves the controller's service alive, so it is destroyed
            // here.
            service.destroy();
            service = null;
        }
    }

    /** Runs the service the dialog started until its MediaPlayer plays. */
    private Intent runStartedService() {
        // Counted before the service starts so the wait needs a new player, not the one from an
        // earlier start.
        Intent intent = shadowOf(app).getNextStartedService();
        int created = players.size();
        // Runs onCreate then onStartCommand with no flags and start id 1.
        service = Robolectric.buildService(AudioPlayService.class, intent).create().startCommand(0, 1);
        waitFor(() -> players.size() > created && last().isPlaying());
        return intent;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of looper idle plus a 10 ms sleep, about ten seconds, before failing;
        // the sleep gives other threads time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
