// Stand-in for ExoPlayer r1's MediaCodecSelector (library not served). The platform MediaPlayer that the
// stand-in renderer uses picks its own decoder, so the selector only names the default choice.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
