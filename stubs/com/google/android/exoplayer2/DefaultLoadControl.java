// Stand-in for ExoPlayer 2's DefaultLoadControl (com.google.android.exoplayer2): passed to the factory.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
