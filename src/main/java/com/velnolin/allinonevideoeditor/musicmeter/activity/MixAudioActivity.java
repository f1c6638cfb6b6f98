/*
 * Turns the join screen into a two-song mixer. onCreate relabels the title and the button after
 * the parent has bound them. pickSong refuses a third pick, and onJoinClicked accepts exactly two
 * songs and opens AudioMixPreviewActivity with them instead of asking for a file name. Adding,
 * removing and the picker result all come from JoinPreviewActivity.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.content.Intent;
import android.os.Bundle;

import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;

/**
 * The join screen for a mix: exactly two songs, then AudioMixPreviewActivity with
 * "selected_song_list".
 */
public class MixAudioActivity extends JoinPreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it binds titleText and joinText.
        super.onCreate(savedInstanceState);
        titleText.setText(getResources().getString(R.string.audio_mixer));
        joinText.setText(getResources().getString(R.string.mix_audio));
    }

    @Override
    void pickSong() {
        // Checked before the picker starts: with two songs a tap only shows the toast, while zero
        // or one song opens the picker.
        if (selectedSongs.size() >= 2) {
            AppApplication.showCustomToast(this, getResources().getString(R.string.mix_song_error));
            return;
        }
        super.pickSong();
    }

    @Override
    void onJoinClicked() {
        // Fewer than two songs gives the same toast; with one song picked, nothing starts.
        if (selectedSongs.size() != 2) {
            AppApplication.showCustomToast(this, getResources().getString(R.string.mix_song_error));
            return;
        }
        Intent intent = new Intent(this, AudioMixPreviewActivity.class);
        // The mix screen gets the two songs in pick order, and no file name is asked here.
        intent.putParcelableArrayListExtra("selected_song_list", selectedSongs);
        startActivity(intent);
    }
}
