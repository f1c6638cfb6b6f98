// Stand-in for ExoPlayer 2's TrackSelectionArray (com.google.android.exoplayer2.trackselection): named by the
// listeners.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
