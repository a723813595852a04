/*
 * Shows HTML-formatted info text in a frameless dialog placed at a screen point, with a cancel
 * button and, when an entry id or photo name is set, a "more" button. Arguments from newInstance
 * are read in onCreate, and onCreateDialog builds the dialog with an empty positive handler.
 * onResume then wires that button to open the entry pager or the photo view. newInstance stores an
 * empty entry id, so dialogs it creates can only open a photo.
 */
package technology.grandma.rabbit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import technology.grandma.margriver.R;

public class PointInfoDialogFragment extends DialogFragment {
    private String info;
    private String entryId;
    private String photoName;
    private int pointX;     // anchor point, counting from top left of window
    private int pointY;

    /**
     * Opens the entry in EntryPagerActivity and dismisses the dialog itself, since the listener
     * set directly on the button bypasses the dialog's automatic dismiss.
     */
    private void openEntry(AlertDialog dialog, View v) {
        Activity activity = getActivity();
        Intent intent = EntryPagerActivity.createIntent(activity, entryId, "single_no_map_button","", "","");
        activity.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Starts the photo view but leaves the dialog open behind it.
     */
    private void openPhoto(View v) {
        Activity activity = getActivity();
        Intent intent = PhotoDetailedActivity.createIntent(activity, photoName);
        activity.startActivity(intent);
    }

    public static PointInfoDialogFragment newInstance(String info, String photoName, int x, int y) {
        PointInfoDialogFragment pdif = new PointInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("info", info);
        args.putString("entry_id", "");
        args.putString("photo_name", photoName);
        args.putInt("x",x);
        args.putInt("y",y);
        pdif.setArguments(args);
        return pdif;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = getArguments().getString("info");
        entryId = getArguments().getString("entry_id");
        photoName = getArguments().getString("photo_name");
        pointX = getArguments().getInt("x");
        pointY = getArguments().getInt("y");
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs in onResume because the AlertDialog's buttons exist only once the dialog has been
        // shown. Setting the button's click listener directly replaces the default one that would
        // dismiss the dialog.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            // Entry takes precedence over photo. With neither set, onCreateDialog adds no positive button and
            // no handler is set.
            if (!entryId.equals("")) {
                button.setOnClickListener(view -> openEntry(alertDialog, view));
            } else if (!photoName.equals("")) {
                button.setOnClickListener(view -> openPhoto(view));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.fragment_point_info_dialog, null);
        TextView t = (TextView)view.findViewById(R.id.point_dialog_info_textView);

        // Info is parsed as HTML, so markup in it is rendered rather than shown as text.
        t.setText(Html.fromHtml(info));
        builder.setView(view);
        if (!entryId.equals("")||!photoName.equals("")) {
            // Left empty; onResume gives the button its real click handler once the dialog exists.
            builder.setPositiveButton(R.string.more, (dialog, id) -> {
            });
        }
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if (dialog != null) {
                    dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // position the dialog near the clicked point
        Window window = dialog.getWindow();
        if (window != null) {
            // A value of -1 in either coordinate centers the dialog; otherwise x and y offset its
            // window from the top-left corner.
            if (pointX==-1 || pointY == -1) {
                window.setGravity(Gravity.CENTER);
            }
            else {
                window.setGravity(Gravity.START | Gravity.TOP);
                WindowManager.LayoutParams params = window.getAttributes();
                params.x = pointX;
                params.y = pointY;
                window.setAttributes(params);
            }
        }
        return dialog;
    }

}
