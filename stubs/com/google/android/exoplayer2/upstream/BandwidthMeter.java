// Stand-in for ExoPlayer 2's BandwidthMeter (com.google.android.exoplayer2.upstream): the type the screens
// keep their meter as.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
