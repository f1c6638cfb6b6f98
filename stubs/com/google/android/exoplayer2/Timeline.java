// Stand-in for ExoPlayer 2's Timeline (com.google.android.exoplayer2): only the type and its Window, which
// the screens name and create.
package com.google.android.exoplayer2;

public abstract class Timeline {

    public static final class Window {
    }
}
