// Stand-in for ExoPlayer 2's ExoPlaybackException (com.google.android.exoplayer2): named by the listeners.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
