/*
 * Per-item actions for a Song list (play, add, share, delete and details), each given the song and
 * its list position.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

import com.velnolin.allinonevideoeditor.musicmeter.model.Song;

public interface SongListItemClickInterface {

    void onPlayClicked(Song song, int position);
    void onAddClicked(Song song, int position);
    void onShareClicked(Song song, int position);
    void onDeleteClicked(Song song, int position);
    void onDetailsClicked(Song song, int position);
}
