/*
 * Shows one or two radio streams, each with an image and a play/pause button. Each button starts
 * or stops MyPlayService with a url from preferences, and only one stream plays at a time.
 * playing1 and playing2 record which stream is active, and a progress indicator stays up until the
 * service reports streamingPlaying or streamingStopped. onResume re-reads the active stream from
 * the service's static instance and registers a receiver for those broadcasts; onPause removes it.
 * Images are decoded after layout to fit their views, from assets or from internal files.
 */
package technology.grandma.rabbit.streaming;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.LinkOpener;
import technology.grandma.rabbit.catalog.ImageDisplayer;

public class RadioStreamingFragment extends Fragment {
    private static final String STREAMING_BANNER_FRAGMENT = "technology.grandma.rabbit.streaming.banner";

    private Button play1Button, play2Button;
    /**
     * True only when radioStreamingImage2 is non-empty; play2Button is never assigned otherwise,
     * so updateButtons checks this flag before touching it.
     */
    private boolean hasSecondStream;
    private RelativeLayout progress1Container, progress2Container;
    private String bannerName;
    private BroadcastReceiver streamReceiver;
    /**
     * At most one is true: each click handler clears the other flag before starting its own
     * stream.
     */
    private boolean playing1, playing2;

    /**
     * Kept so onDestroyView can recycle them.
     */
    private Bitmap image1Bitmap, image2Bitmap;

    /**
     * A non-empty title is saved as the banner; a null or empty one is replaced by the saved
     * banner, which is "" if none was ever stored.
     */
    public static RadioStreamingFragment newInstance(String title, Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (title != null && !title.equals("")) {
            // put banner in preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("streamingBanner", title);
            editor.apply();
        } else {
            // retrieve banner from preferences
            title = prefs.getString("streamingBanner", "");
        }
        Bundle args = new Bundle();
        args.putString(STREAMING_BANNER_FRAGMENT, title);
        RadioStreamingFragment fr = new RadioStreamingFragment();
        fr.setArguments(args);
        return fr;
    }

    /**
     * An empty url starts nothing, and the callers then leave their playing flag false. Failures
     * to start are only logged.
     */
    private void startPlayback(String streamId, String url) {
        Intent servIntent = new Intent(getActivity().getApplicationContext(), MyPlayService.class);
        if (!url.equals("")) {
            servIntent.putExtra("url", url);
            servIntent.putExtra("streamId", streamId);
            try {
                getActivity().getApplicationContext().startService(servIntent);
            } catch (Exception ex) {
                Log.e("RadioStreamingFragment", "playAudio() " + ex.getMessage());
            }
        }
    }

    /**
     * Decodes in two passes: first only the bounds, to choose a sample size that fits the view,
     * then the sampled bitmap. It tries the asset "images/<filename>" first and falls back to the
     * app's internal file of the same name. It returns null when both fail or memory runs out.
     */
    private Bitmap loadImage(ImageView view, String filename) {
        Bitmap bitmap = null;
        InputStream stream;
        // get dimensions of view holding image
        int reqWidth = view.getWidth();
        int reqHeight = view.getHeight();
        try {
            // get the image from its asset
            stream = getActivity().getAssets().open("images/" + filename);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reading only the bounds fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                options.inSampleSize = ImageDisplayer.computeCropSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                // close current stream and open a new one
                stream.close();
                // The bounds pass consumed the stream, so a fresh one is needed for the real
                // decode.
                stream = getActivity().getAssets().open("images/" + filename);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                view.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                Log.e("RadioStreamingFragment", "OutOfMemoryError: " + e.getMessage());
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            // not an asset: try to get it as a file from internal storage
            stream = null;
            Context ctx = getActivity().getApplicationContext();
            try {
                // get image from local file
                stream = ctx.openFileInput(filename);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    options.inSampleSize = ImageDisplayer.computeCropSampleSize(options, reqWidth, reqHeight);
                    options.inJustDecodeBounds = false;
                    // Decodes by path; the stream opened above serves only the bounds pass.
                    bitmap = BitmapFactory.decodeFile(ctx.getFilesDir() + "/" + filename, options);
                    view.setImageBitmap(bitmap);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e1) {
                Log.e("RadioStreamingFragment", "image missing: " + filename);
            } catch (OutOfMemoryError e1) {
                Log.e("RadioStreamingFragment", "OutOfMemoryError: " + e1.getMessage());
            }
        } catch (OutOfMemoryError e) {
            Log.e("RadioStreamingFragment", "OutOfMemoryError: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * The service's onDestroy then broadcasts streamingStopped, which the receiver uses to reset
     * the matching button.
     */
    private void stopPlayService() {
        Intent servIntent = new Intent(getActivity().getApplicationContext(), MyPlayService.class);
        try {
            getActivity().getApplicationContext().stopService(servIntent);
        } catch (Exception e) {
            Log.e("RadioStreamingFragment", "stopMyPlayService() " + e.getMessage());
        }
    }

    /**
     * Sets each button's label and icon to Pause when its stream is playing and to Play otherwise.
     */
    private void updateButtons() {
        if (playing1) {
            play1Button.setText(R.string.pause);
            play1Button.setCompoundDrawablesWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(getContext(), technology.grandma.margriver.R.drawable.ic_pause_circle_outline_36dp), null, null, null);
        } else {
            play1Button.setText(R.string.play);
            play1Button.setCompoundDrawablesWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(getContext(), technology.grandma.margriver.R.drawable.ic_play_circle_outline_36dp), null, null, null);
        }
        if (hasSecondStream) {
            if (playing2) {
                play2Button.setText(R.string.pause);
                play2Button.setCompoundDrawablesWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(getContext(), technology.grandma.margriver.R.drawable.ic_pause_circle_outline_36dp), null, null, null);
            } else {
                play2Button.setText(R.string.play);
                play2Button.setCompoundDrawablesWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(getContext(), technology.grandma.margriver.R.drawable.ic_play_circle_outline_36dp), null, null, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerName = getArguments().getString(STREAMING_BANNER_FRAGMENT);
        // The fragment instance, with its flags and bitmap fields, survives configuration changes;
        // only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_streaming, container, false);

        // image 1
        final ImageView imageView1 = (ImageView) view.findViewById(R.id.streaming_image1_imageView);
        // Runs on the first layout pass, once the view has a size, and then removes itself so the
        // image is decoded only once.
        imageView1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(15)
            public void onGlobalLayout() {
                // Image and url settings live in the "preferencesConfig" file, not in the default
                // preferences that hold the banner.
                SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
                String image1 = preferences.getString("radioStreamingImage1", "");
                image1Bitmap = loadImage(imageView1, image1);
                imageView1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // image 2
        final String image2;
        final ImageView view2;
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
        image2 = preferences.getString("radioStreamingImage2", "");
        RelativeLayout stream2Layout = (RelativeLayout) view.findViewById(R.id.stream2_layout);

        // An empty image name hides the second stream's layout and skips wiring its button.
        if (image2.equals("")) {
            // no image 2
            stream2Layout.setVisibility(View.GONE);
            hasSecondStream = false;
        } else {
            // there is an image 2
            stream2Layout.setVisibility(View.VISIBLE);
            hasSecondStream = true;
            view2 = (ImageView) view.findViewById(R.id.streaming_image2_imageView);
            view2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(15)
                public void onGlobalLayout() {
                    image2Bitmap = loadImage(view2, image2);
                    view2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        progress1Container = (RelativeLayout) view.findViewById(R.id.play1_progressBarContainer);
        progress2Container = (RelativeLayout) view.findViewById(R.id.play2_progressBarContainer);

        play1Button = (Button) view.findViewById(R.id.play1_button);
        // Example: stream two plays and button 1 is tapped, so the service is stopped, playing2 is
        // cleared, and stream one then starts. Tapping button 1 while stream one plays only stops
        // it.
        play1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop stream 2
                if (playing2) {
                    progress2Container.setVisibility(View.GONE);
                    stopPlayService();
                    playing2 = false;
                }
                if (playing1) {
                    progress1Container.setVisibility(View.GONE);
                    stopPlayService();
                    playing1 = false;
                } else {
                    // With no network nothing starts, and the button stays Play.
                    if (LinkOpener.isNetworkAvailable(getActivity())) {
                        // The progress indicator stays visible until streamingPlaying or
                        // streamingStopped arrives for "one"; without a url nothing starts.
                        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
                        String url1 = preferences.getString("radioStreamingUrl1", "");
                        startPlayback("one", url1);
                        playing1 = !url1.equals("");
                        progress1Container.setVisibility(playing1 ? View.VISIBLE : View.GONE);
                    }
                }
                updateButtons();
            }
        });

        if (hasSecondStream) {
            play2Button = (Button) view.findViewById(R.id.play2_button);
            // Mirrors button 1 with the roles of the two streams swapped.
            play2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stop stream 1
                    if (playing1) {
                        progress1Container.setVisibility(View.GONE);
                        stopPlayService();
                        playing1 = false;
                    }
                    if (playing2) {
                        progress2Container.setVisibility(View.GONE);
                        stopPlayService();
                        playing2 = false;
                    } else {
                        if (LinkOpener.isNetworkAvailable(getActivity())) {
                            // The progress indicator stays visible until streamingPlaying or
                            // streamingStopped arrives for "two"; without a url nothing starts.
                            SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
                            String url2 = preferences.getString("radioStreamingUrl2", "");
                            startPlayback("two", url2);
                            playing2 = !url2.equals("");
                            progress2Container.setVisibility(playing2 ? View.VISIBLE : View.GONE);
                        }
                    }
                    updateButtons();
                }
            });
        }

        // Shows the up arrow and the banner as the title; the up arrow is handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        androidx.appcompat.app.AppCompatActivity parentActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (parentActivity != null) {
            parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            parentActivity.getSupportActionBar().setTitle(bannerName);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Frees the bitmaps with the views; a rebuilt view decodes them again through its layout
        // listeners.
        if (image1Bitmap != null) {
            image1Bitmap.recycle();
        }
        if (image2Bitmap != null) {
            image2Bitmap.recycle();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the activity.
            case android.R.id.home:
                getActivity().finish();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister the broadcast receiver
        if (streamReceiver != null) {
            // Paired with the registration in onResume, so no broadcast reaches the views while
            // the fragment is paused.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(streamReceiver);
            streamReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // get status of streaming service
        MyPlayService playService = MyPlayService.getInstance();
        if (playService != null) {
            if (playService.getStreamId().equals("one")) {
                playing1 = true;
                playing2 = false;
            } else {
                playing1 = false;
                playing2 = true;
            }
        } else {
            playing1 = false;
            playing2 = false;
        }
        updateButtons();

        // add receiver, in case the service has been stopped
        streamReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("streamingStopped")) {
                    String streamId = intent.getStringExtra("streamId");
                    if (streamId.equals("one")) {
                        playing1 = false;
                        progress1Container.setVisibility(View.GONE);
                    } else if (streamId.equals("two")) {
                        playing2 = false;
                        progress2Container.setVisibility(View.GONE);
                    }
                    updateButtons();
                } else if (intent.getAction().equals("streamingPlaying")) {
                    String streamId = intent.getStringExtra("streamId");
                    if (streamId.equals("one")) {
                        progress1Container.setVisibility(View.GONE);
                    } else if (streamId.equals("two")) {
                        progress2Container.setVisibility(View.GONE);
                    }

                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("streamingStopped");
        intentFilter.addAction("streamingPlaying");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(streamReceiver, intentFilter);
    }
}
