/*
 * Hosts the radio streaming fragment in the drawer layout and passes the banner title from the
 * launching intent's extra into the fragment.
 */
package technology.grandma.rabbit.streaming;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import technology.grandma.rabbit.DrawerActivity;

public class RadioStreamingActivity extends DrawerActivity {
    private static final String STREAMING_BANNER_ACTIVITY = "technology.grandma.rabbit.streaming.banner";

    public static Intent createIntent(Context context, String title) {
        Intent intent = new Intent(context, RadioStreamingActivity.class);
        intent.putExtra(STREAMING_BANNER_ACTIVITY, title);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Null when the intent carries no title; the fragment then reuses the banner saved in
        // preferences.
        String banner = getIntent().getStringExtra(STREAMING_BANNER_ACTIVITY);
        return RadioStreamingFragment.newInstance(banner, getApplicationContext());
    }
}
