// Stand-in for ExoPlayer r1's UriDataSource (library not served).
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
}
