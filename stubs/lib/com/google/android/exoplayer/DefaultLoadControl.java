// Stand-in for ExoPlayer r1's DefaultLoadControl (library not served): gives the sources its allocator.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/**
 * Applies no buffering policy, unlike the library.
 */
public final class DefaultLoadControl implements LoadControl {
    private final Allocator allocator;

    public DefaultLoadControl(Allocator allocator) {
        this.allocator = allocator;
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }
}
