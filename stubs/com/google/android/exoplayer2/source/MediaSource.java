// Stand-in for ExoPlayer 2's MediaSource (com.google.android.exoplayer2.source): what the player is prepared
// with; getUri gives the stand-in player the source's Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    Uri getUri();
}
