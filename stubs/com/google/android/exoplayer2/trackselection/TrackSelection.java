// Stand-in for ExoPlayer 2's TrackSelection (com.google.android.exoplayer2.trackselection): only its Factory
// type, which the screens name.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
