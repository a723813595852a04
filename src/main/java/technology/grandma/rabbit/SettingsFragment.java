/*
 * Settings screen built from the root_preferences XML. When its view is created it turns on the
 * host action bar's up arrow, sets the settings title and opts into the options menu.
 */
package technology.grandma.rabbit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

import technology.grandma.margriver.R;

/**
 * The settings screen fragment
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            // requireNonNull throws at once if the host activity has no support action bar.
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
            appCompatActivity.getSupportActionBar().setTitle(R.string.action_settings);
        }

        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // When rootKey is non-null, only that sub-screen of root_preferences is
        // shown.
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}
