/*
 * Shows a small dialog that plays a bundled audio asset through AudioPlayService, with play, pause
 * and stop buttons, a seek bar and elapsed/total time labels. onCreate reads the arguments,
 * measures the asset's length in whole seconds and registers a local broadcast receiver. That
 * receiver turns the service's position reports into the elapsed label and seek-bar percentage,
 * and rewinds everything when playback finishes. Playback is started by launching the service with
 * currentPosition as the offset and halted by stopping the service. currentPosition, in
 * milliseconds, is shared by the receiver, the seek bar listener and playAudio. The window is
 * pinned at the given coordinates unless either of them is -1.
 */
package technology.grandma.rabbit;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Locale;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.audioplay.AudioPlayService;

public class AudiofilePlayDialog extends DialogFragment {
    private String fileName;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private int posX;
    private int posY;
    /**
     * Milliseconds into the clip, used as the start offset for playAudio; it keeps its value
     * across pause so play resumes there.
     */
    private long currentPosition = 0;
    private BroadcastReceiver progressReceiver;
    /**
     * Whole seconds, truncated; a 2500 ms clip gives 2 and a clip under one second gives 0.
     */
    private int durationSeconds;

    /**
     * Reads the duration metadata in milliseconds from the asset under audio/ and truncates it to
     * seconds. A missing asset throws IOException, and missing metadata makes parseInt throw,
     * which onCreate catches.
     */
    private int readDuration() throws IOException {
        AssetFileDescriptor afd = requireActivity().getApplicationContext().getAssets().openFd("audio/" + fileName);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        String durationMilliSeconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        afd.close();
        return (Integer.parseInt(durationMilliSeconds) / 1000);
    }

    private void setupViews(View view) {
        // One scale animation instance is shared by all three buttons.
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);
        ImageButton playButton = view.findViewById(R.id.audiofile_play_imageButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                playAudio();
            }
        });
        // Pause only stops the service and leaves currentPosition untouched.
        ImageButton pauseButton = view.findViewById(R.id.audiofile_pause_imageButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                stopAudio();
            }
        });
        // Stop also rewinds position, seek bar and label to zero.
        ImageButton stopButton = view.findViewById(R.id.audiofile_stop_imageButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                stopAudio();
                resetPlayback();
            }
        });

        seekBar = view.findViewById(R.id.audiofile_seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last value the user dragged to. It is treated as a percentage elsewhere and is only
            // written for user changes, so the receiver's setProgress calls never overwrite it.
            int lastProgress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastProgress = progress;
                    updateElapsedFromProgress(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is halted while the thumb is held and restarted from the new spot on
                // release.
                stopAudio();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts a percentage to milliseconds: seconds * 1000 * progress / 100. For
                // example, 200 s at 25 gives 200 * 10 * 25 = 50000 ms.
                currentPosition = durationSeconds * 10 * lastProgress;
                updateElapsedFromProgress(lastProgress);
                playAudio();
            }
        });

        TextView totalTimeView = view.findViewById(R.id.totalTime_textView);
        // Formats m:ss, e.g. 125 s gives 2:05.
        int minutes = durationSeconds / 60;
        int remainingSeconds = durationSeconds % 60;
        totalTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, remainingSeconds));
        elapsedTimeView = view.findViewById(R.id.elapsedTime_textView);
        // Elapsed time starts from the stored position rather than zero, so a recreated view shows
        // where playback was.
        updateElapsedTime();
    }

    /**
     * Pass -1 for x or y to get a centred dialog instead of a positioned one.
     */
    static AudiofilePlayDialog newInstance(String fileName, int posX, int posY) {
        AudiofilePlayDialog audiofilePlayDialog = new AudiofilePlayDialog();
        Bundle args = new Bundle();
        args.putString("filename", fileName);
        args.putInt("x", posX);
        args.putInt("y", posY);
        audiofilePlayDialog.setArguments(args);
        return audiofilePlayDialog;
    }

    private void playAudio() {
        try {
            // The service receives an android_asset URI for the same file that readDuration
            // measured, plus the offset in milliseconds.
            Intent intent = AudioPlayService.createPlayIntent(requireActivity().getApplicationContext(),
                    Uri.parse("file:///android_asset/audio/" + fileName), currentPosition);
            requireActivity().getApplicationContext().startService(intent);
        }
        catch (Exception ex) {
            // Failures are only logged, and nothing is logged if the exception has no message.
            if (ex.getMessage() != null)
                Log.e("AudiofilePlay", ex.getMessage());
        }
    }

    private void updateElapsedFromProgress(int progress) {
        // For example, 200 s at progress 25 gives 50 s, shown as 0:50.
        int progressInSeconds = (durationSeconds * progress) / 100;
        int minutes = progressInSeconds / 60;
        int remainingSeconds = progressInSeconds % 60;
        elapsedTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, remainingSeconds));
    }
    private void updateElapsedTime() {
        // For example, 75500 ms gives 75 s, shown as 1:15.
        long minutes = (currentPosition / 1000) / 60;
        long seconds = (currentPosition / 1000) % 60;
        elapsedTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));
    }
    private void resetPlayback() {
        currentPosition = 0;
        seekBar.setProgress(0);
        elapsedTimeView.setText(R.string.time_zero);
    }
    private void stopAudio() {
        try {
            Intent intent = AudioPlayService.createIntent(requireActivity().getApplicationContext());
            requireActivity().getApplicationContext().stopService(intent);
        }
        catch (Exception ex) {
            if (ex.getMessage() != null)
                Log.e("AudiofilePlay", ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the dialog was built through newInstance.
        fileName = getArguments().getString("filename");
        try {
            // If this fails, durationSeconds stays 0, which the progress calculation below guards
            // against.
            durationSeconds = readDuration();
        }
        catch (Exception ex){
            Log.e("AudiofilePlay", "getFileDuration() failed for audio file=" + fileName);
            dismiss();
        }
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("audioplayCurrentPosition")) {
                        // The service reports its position in milliseconds; a missing extra reads
                        // as 0.
                        currentPosition = intent.getLongExtra("currentPosition", 0);
                        updateElapsedTime();
                        // seek bar progress is the played percentage of the duration; a clip under
                        // one second has 0 s and stays at 0
                        int progress = durationSeconds > 0 ? (int) (currentPosition / (10L * durationSeconds)) : 0;
                        seekBar.setProgress(progress);
                    }
                    else if (action.equals("audioplayFinished")) {
                        // At the end of the clip the service is stopped and the UI rewound, so the
                        // next play starts from the beginning.
                        stopAudio();
                        resetPlayback();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("audioplayCurrentPosition");
        intentFilter.addAction("audioplayFinished");
        // Registered once here and unregistered again in onDestroy after playback is stopped.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(progressReceiver, intentFilter);
        // A value of -1 in either coordinate selects centring in onCreateView.
        posX = getArguments().getInt("x");
        posY = getArguments().getInt("y");
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        // The retained instance keeps currentPosition and the receiver across configuration
        // changes, and onCreate is not repeated, so the receiver stays registered once.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audiofile_play_dialog, container, false);
        setupViews(view);

        Window window = getDialog().getWindow();
        if (window != null) {
            if (posX != -1 && posY != -1) {
                // With TOP|START gravity, x and y are offsets from the window's top-left corner.
                window.setGravity(Gravity.TOP | Gravity.START);
                WindowManager.LayoutParams params = window.getAttributes();
                params.x = posX;
                params.y = posY;
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            else
                window.setGravity(Gravity.CENTER);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Playback never outlives the fragment; the receiver is removed so no reports reach
        // detached views.
        stopAudio();
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the retained dialog's teardown during a configuration
        // change from being treated as a user dismissal that would remove the fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
