// Stand-in for ExoPlayer r1's DefaultAllocator (library not served).
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    /**
     * Only the size is kept, while ExoPlayer's allocator pools and reuses its allocations.
     */
    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
