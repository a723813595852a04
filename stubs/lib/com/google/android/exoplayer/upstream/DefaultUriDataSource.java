// Stand-in for ExoPlayer r1's DefaultUriDataSource (library not served): opens http(s) URLs (with the user
// agent), file:///android_asset/ assets, files and content URIs.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements UriDataSource {
    private static final String ASSET_PREFIX = "/android_asset/";
    private final Context context;
    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    /** The listener is not told of transfers: nothing in the stand-in measures them. */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            int code = connection.getResponseCode();
            // Only 200 counts as success here, while ExoPlayer's HTTP source accepts any 2xx
            // response.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return connection.getInputStream();
        }
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            if (path != null && path.startsWith(ASSET_PREFIX)) {
                return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
            }
            return new FileInputStream(path);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }
}
