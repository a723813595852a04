/*
 * Drives RadioStreamingActivity and MyPlayService under Robolectric against a local HLS radio
 * server. A played station starts the service with its playlist URL, hides its spinner once ready,
 * ignores a second start and logs the listening time when stopped. A station answered with 404 or
 * refused audio focus stops the service and logs no event; with no network nothing starts, and the
 * drawer's streaming item follows the service. Robolectric only records started services, so
 * runStartedService builds MyPlayService from the recorded intent and keeps its controller in the
 * service field, which the tests and stop() destroy.
 */
package technology.grandma.rabbit.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static technology.grandma.rabbit.AudioPlayDialogTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.RadioServer;
import technology.grandma.margriver.R;

/** The streaming screen and MyPlayService playing the radio stand-in (stubs/server) through the ExoPlayer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioStreamingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer radio;
    private ServiceController<MyPlayService> service;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Each test gets its own server, which stop() closes with no delay.
        radio = RadioServer.start(80);
        // The device (Robolectric's MediaPlayer shadow) plays each segment for its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(RadioServer.SEGMENT_SECONDS * 1000, 0));
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        activity = Robolectric.buildActivity(RadioStreamingActivity.class,
                RadioStreamingActivity.createIntent(app, "Radio")).setup().get();
    }

    @After
    public void stop() {
        // A test may already have destroyed the service or never built it, leaving the field null,
        // so the running instance decides whether to destroy.
        if (MyPlayService.getInstance() != null) {
            service.destroy();
        }
        radio.stop(0);
    }

    @Test
    public void playsAStationAndLogsTheListeningTimeWhenStopped() throws InterruptedException {
        // The second station's row is shown, and both station images have been loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream2_layout).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.streaming_image1_imageView)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.streaming_image2_imageView)).getDrawable());
        Button play1 = activity.findViewById(R.id.play1_button);
        View spinner1 = activity.findViewById(R.id.play1_progressBarContainer);

        play1.performClick();
        // The spinner and the Pause label appear at the click, before the service has run.
        assertEquals(View.VISIBLE, spinner1.getVisibility());
        assertEquals("Pause", play1.getText().toString());
        Intent started = runStartedService();
        assertEquals("http://radio-server.example/one/playlist.m3u8", started.getStringExtra("url"));
        waitFor(() -> spinner1.getVisibility() == View.GONE); // the player reported ready: streamingPlaying
        assertEquals("one", MyPlayService.getInstance().getStreamId());
        // A second start reaches the same service instance, as startId 2.
        service.withIntent(new Intent(app, MyPlayService.class).putExtra("streamId", "two")
                .putExtra("url", "http://radio-server.example/two/playlist.m3u8")).startCommand(0, 2);
        assertEquals("one", MyPlayService.getInstance().getStreamId()); // a start while playing changes nothing

        Thread.sleep(1100); // the listening time is wall-clock time
        play1.performClick();
        assertEquals("Play", play1.getText().toString());
        // The second click stopped the service, which the shadow application records.
        assertEquals(MyPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The event is checked only after onDestroy has run.
        service.destroy();
        // The message must name the played URL and give the same whole number of seconds for
        // elapsed and value; the back-reference \1 makes the two agree.
        Matcher event = Pattern.compile("Streaming URL=http://radio-server.example/one/playlist.m3u8 elapsed=(\\d+)\\.0 "
                + "value=\\1\\.0").matcher(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        // After the 1100 ms sleep, at least one second must have been counted.
        assertTrue(event.matches() && Integer.parseInt(event.group(1)) >= 1);
    }

    @Test
    public void aStationThatIsNotServedOrGetsNoAudioFocusStopsTheServiceAndLogsNoEvent() {
        // commit() writes at once, so the next click plays this URL.
        app.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).edit()
                .putString("radioStreamingUrl1", "http://radio-server.example/three/playlist.m3u8").commit();
        Button play1 = activity.findViewById(R.id.play1_button);
        play1.performClick();
        runStartedService();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf()); // the playlist fetch got 404
        service.destroy();
        // Idling the main looper runs the tasks queued while the service stopped, so the button
        // and spinner have been reset before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play", play1.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play1_progressBarContainer).getVisibility());
        // A station that never played logs no listening event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // the same with a served station while another app keeps the audio focus
        app.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).edit()
                .putString("radioStreamingUrl1", "http://radio-server.example/one/playlist.m3u8").commit();
        // The next audio-focus request fails, so the service stops even though this playlist is
        // served.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play1.performClick();
        runStartedService();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play", play1.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play1_progressBarContainer).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void withoutANetworkNothingStarts() {
        // With no active network the click is refused before any service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Button play2 = activity.findViewById(R.id.play2_button);
        play2.performClick();
        assertEquals("Play", play2.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play2_progressBarContainer).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void drawerStreamingItemShowsWhileTheServiceRuns() {
        // The streaming item in the toolbar's menu, hidden while no service runs.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu()
                .findItem(R.id.menu_item_streaming);
        assertFalse(item.isVisible());
        activity.findViewById(R.id.play2_button).performClick();
        runStartedService();
        waitFor(item::isVisible); // streamingStarted
        service.destroy();
        // The looper is idled so that the stop reaches the menu before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(item.isVisible()); // streamingStopped
    }

    /**
     * Takes the next intent the activity passed to startService and builds MyPlayService from it,
     * running onCreate and then onStartCommand with startId 1; the controller is kept for later
     * start commands and for destroy.
     */
    private Intent runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MyPlayService.class, intent).create().startCommand(0, 1);
        return intent;
    }
}
