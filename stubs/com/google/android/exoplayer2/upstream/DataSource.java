// Stand-in for ExoPlayer 2's DataSource (com.google.android.exoplayer2.upstream): the type and its Factory,
// which the screens name.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
