/*
 * Shows a frameless error dialog whose cancel button finishes the hosting activity together with
 * every activity below it that shares its affinity, closing that task's part of the app.
 */
package technology.grandma.rabbit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import technology.grandma.margriver.R;

public class StoreErrorDialog extends DialogFragment {
    static StoreErrorDialog newInstance() {
        return new StoreErrorDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_error_dialog, container, false);
        View cancelButton = view.findViewById(R.id.store_error_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this activity and all activities below it with the same affinity, not
                // just the dialog.
                requireActivity().finishAffinity();
            }
        });
        return view;
    }
}
