/*
 * Shows an entry's title and summary in a frameless dialog whose window is anchored at a tap
 * position, with a close button that dismisses it. newInstance packs the title, the summary and
 * the point's coordinates into arguments, and onCreate reads them back. onCreateView fills the
 * layout and positions the window.
 */
package technology.grandma.rabbit;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import technology.grandma.margriver.R;

public class SummaryDialogFragment extends DialogFragment {

    private String title;
    private String summary;
    private int pointX;
    private int pointY;

    static SummaryDialogFragment newInstance(String title, String summary, org.mapsforge.core.model.Point point) {
        SummaryDialogFragment sdf = new SummaryDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("summary", summary);
        // Coordinates are truncated to whole pixels, so 120.7 becomes 120.
        args.putInt("x", (int) point.x);
        args.putInt("y", (int) point.y);
        sdf.setArguments(args);
        return sdf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        summary = getArguments().getString("summary");
        pointX = getArguments().getInt("x");
        pointY = getArguments().getInt("y");
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary_dialog, container, false);
        TextView t = (TextView) view.findViewById(R.id.summary_dialog_title_textView);
        TextView s = (TextView) view.findViewById(R.id.summary_dialog_summary_textView);
        t.setText(title);
        s.setText(summary);
        View button = view.findViewById(R.id.summary_dialog_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The position is applied only when the fragment is shown as a dialog with a window. With
        // START and TOP gravity, the offsets count from the window's top-left corner.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.START | Gravity.TOP);
                WindowManager.LayoutParams params = window.getAttributes();
                params.x = pointX;
                params.y = pointY;
                window.setAttributes(params);
            }
        }
        return view;
    }
}
