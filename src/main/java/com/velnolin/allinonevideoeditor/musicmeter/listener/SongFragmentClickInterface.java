/*
 * Each of the first, second and third actions has a Song variant and a Video variant, and every
 * method receives the item together with its list position.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;

public interface SongFragmentClickInterface {

    void onSongFirstAction(Song song, int position);
    void onVideoFirstAction(Video video, int position);

    void onSongSecondAction(Song song, int position);
    void onVideoSecondAction(Video video, int position);

    void onSongThirdAction(Song song, int position);
    void onVideoThirdAction(Video video, int position);

}
