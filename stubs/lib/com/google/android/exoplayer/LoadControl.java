// Stand-in for ExoPlayer r1's LoadControl (library not served).
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/**
 * Has only getAllocator, unlike the library's fuller interface.
 */
public interface LoadControl {
    Allocator getAllocator();
}
