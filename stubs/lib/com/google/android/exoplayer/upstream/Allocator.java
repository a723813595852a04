// Stand-in for ExoPlayer r1's Allocator (library not served): the sources read media in pieces of its size.
package com.google.android.exoplayer.upstream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface Allocator {
    int getIndividualAllocationLength();

    /** Reads the whole stream, one allocation at a time; more than maxBytes is an error. */
    default byte[] readFully(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] allocation = new byte[getIndividualAllocationLength()];
        for (int n; (n = in.read(allocation)) != -1; ) {
            if (out.size() + n > maxBytes) {
                throw new IOException("media larger than the buffer of " + maxBytes + " bytes");
            }
            out.write(allocation, 0, n);
        }
        return out.toByteArray();
    }
}
