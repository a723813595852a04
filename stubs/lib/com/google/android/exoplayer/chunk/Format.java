// Stand-in for ExoPlayer r1's chunk.Format (library not served): what a loaded chunk holds.
package com.google.android.exoplayer.chunk;

/**
 * Holds only an id and a MIME type, unlike the library's fuller Format.
 */
public class Format {
    public final String id;
    public final String mimeType;

    public Format(String id, String mimeType) {
        this.id = id;
        this.mimeType = mimeType;
    }
}
