// Stand-in for ExoPlayer 2's TransferListener<S> (com.google.android.exoplayer2.upstream): the type the screens
// cast their bandwidth meter to.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
