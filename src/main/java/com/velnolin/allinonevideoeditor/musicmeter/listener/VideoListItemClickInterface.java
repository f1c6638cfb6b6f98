/*
 * Per-item actions for a Video list (play, share, delete and details), each given the video and
 * its position; unlike the song list there is no add action.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

import com.velnolin.allinonevideoeditor.musicmeter.model.Video;

public interface VideoListItemClickInterface {

    void onPlayClicked(Video video, int position);
    void onShareClicked(Video video, int position);
    void onDeleteClicked(Video video, int position);
    void onDetailsClicked(Video video, int position);
}
