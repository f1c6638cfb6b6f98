/*
 * Click callback with separate methods for Song and Video items, each passed the item and its
 * position.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;

public interface SongItemClickInterface {
    void onSongItemClick(Song song, int position);

    void onVideoItemClick(Video video, int position);
}
