/*
 * Starts an ACTION_VIEW intent for a URL, doing nothing for an empty URL, a null context or a
 * missing browser, and reports whether the active network is connected.
 */
package technology.grandma.rabbit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Opens web links in a browser and tells whether a network connection is up.
 */
public class LinkOpener {

    /**
     * Opens the URL with ACTION_VIEW. An empty or missing URL (an unset config value) does nothing.
     */
    public static void openLink(String url, Context context) {
        if (url == null || url.equals("") || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser: nothing to open the link with
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // A null NetworkInfo means there is no default network, so the result is false just as for
        // a disconnected one.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
