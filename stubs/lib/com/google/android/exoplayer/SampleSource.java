// Stand-in for ExoPlayer r1's SampleSource (library not served). Its one method is the stand-in's own contract:
// a renderer pulls the media piece by piece on a loader thread.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {
    /** Loads the next piece of media (a whole playable file); null once the source has ended. Blocks. */
    byte[] readNext() throws IOException;
}
