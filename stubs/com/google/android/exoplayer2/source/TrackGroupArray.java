// Stand-in for ExoPlayer 2's TrackGroupArray (com.google.android.exoplayer2.source): named by the listeners.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
