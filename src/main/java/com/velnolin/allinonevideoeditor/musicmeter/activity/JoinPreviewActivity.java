/*
 * Collects an ordered list of songs and passes it to the join step. Each tap on add starts
 * AllSongListActivity for a result, onActivityResult appends the returned song through the
 * adapter, and a row's cancel icon removes a song. selectedSongs is handed to
 * AdapterForJoinPreview and changed in this class only through the adapter's addSong and
 * removeSong calls. A join needs at least two songs and a non-empty file name, after which
 * ShowProgressActivity receives the list, the first song's extension and the name. pickSong and
 * onJoinClicked are package-visible so MixAudioActivity can change the limits and the next screen.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.adapter.AdapterForJoinPreview;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.listener.SongItemClickInterface;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

/**
 * The songs picked for a join, in order. Add picks one more through AllSongListActivity, a row's
 * cancel icon removes it, and join (two songs or more) asks a file name and starts
 * ShowProgressActivity.
 */
public class JoinPreviewActivity extends AppCompatActivity implements SongItemClickInterface {

    /**
     * Differs from AllSongListActivity's refresh code and ties the picker's result to
     * onActivityResult here.
     */
    static final int PICK_SONG_REQUEST = 101;

    RecyclerView recyclerView;
    RelativeLayout addSongLayout;
    RelativeLayout joinNowLayout;
    RelativeLayout addLayout;
    ImageView backArrow;
    MyTextView titleText;
    MyTextView joinText;
    AdView adView;
    AdapterForJoinPreview adapter;
    /**
     * Starts empty whenever the activity is created; this class saves no picks to restore.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_preview);
        initViews();
        setupClickListeners();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.selected_song_list);
        addSongLayout = findViewById(R.id.add_song_layout);
        joinNowLayout = findViewById(R.id.join_now_layout);
        backArrow = findViewById(R.id.back_arrow);
        titleText = findViewById(R.id.title);
        joinText = findViewById(R.id.join_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built once over the selected list; later changes go through addSong and removeSong.
        adapter = new AdapterForJoinPreview(this, selectedSongs);
        adapter.setSongItemClickListener(this);
        recyclerView.setAdapter(adapter);
        initAdView();
    }

    private void setupClickListeners() {
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        addSongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickSong();
            }
        });
        joinNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onJoinClicked();
            }
        });
    }

    /**
     * AllSongListActivity without a "song_key" returns the tapped song.
     */
    void pickSong() {
        startActivityForResult(new Intent(this, AllSongListActivity.class), PICK_SONG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_SONG_REQUEST && resultCode == RESULT_OK) {
            // The data intent is read only after RESULT_OK, which AllSongListActivity sets
            // together with the "song" extra.
            Song song = data.getParcelableExtra("song");
            // Inserting at index selectedSongs.size() appends, so the join order is the pick
            // order; with two songs picked, the third goes to index 2.
            adapter.addSong(selectedSongs.size(), song);
            adapter.notifyDataSetChanged();
        }
    }

    void onJoinClicked() {
        // With zero or one song, a toast is shown and no dialog opens.
        if (selectedSongs.size() < 2) {
            AppApplication.showCustomToast(this, getResources().getString(R.string.join_song_error));
            return;
        }
        showFileNameDialog();
    }

    /**
     * The cancel icon of a row removes that song.
     */
    @Override
    public void onSongItemClick(Song song, int position) {
        // Removes by the position the adapter reports for the tapped row; the whole list is then
        // redrawn.
        adapter.removeSong(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onVideoItemClick(Video video, int position) {

    }

    /**
     * Reached only through onJoinClicked after its size check, so selectedSongs.get(0) always has
     * a song.
     */
    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        MyTextView ok = dialog.findViewById(R.id.ok_text);
        MyTextView cancel = dialog.findViewById(R.id.cancel_text);
        final MyTextView errorMessageText = dialog.findViewById(R.id.error_message_text);
        final MyEditText fileNameEditText = dialog.findViewById(R.id.filename_edittext);
        // The suggested name is the first song's title with a timestamp appended.
        fileNameEditText.setText(AppApplication.appendTimestamp(selectedSongs.get(0).title));
        ImageView convertImage = dialog.findViewById(R.id.convert_image);
        convertImage.setImageResource(R.drawable.ic_join);
        ImageView cancelImage = dialog.findViewById(R.id.cancel_image);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                String input = fileNameEditText.getText().toString();
                // An empty name keeps the dialog open and shows the error; an existing name is
                // numbered by ShowProgressActivity.
                if (input.isEmpty()) {
                    errorMessageText.setVisibility(View.VISIBLE);
                    // Adds a watcher that hides the error again once the user edits the name.
                    AppApplication.clearTextOnInput(fileNameEditText, errorMessageText);
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent(JoinPreviewActivity.this, ShowProgressActivity.class);
                    intent.putExtra("from_where", "join_audio");
                    // The whole list is passed in pick order.
                    intent.putParcelableArrayListExtra("selected_song_list", selectedSongs);
                    // The output format comes from the first song's file extension only.
                    intent.putExtra("input_file_formate", Utils.getFileExtension(selectedSongs.get(0).data));
                    intent.putExtra("file_name", input);
                    startActivity(intent);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressLint("WrongConstant")
    private void initAdView() {
        addLayout = findViewById(R.id.addlayout);
        // Without a network no ad view is created, and onResume, onPause and onDestroy skip the ad
        // because adView stays null.
        if (AppApplication.isNetworkConnected(this)) {
            adView = AppApplication.createBannerAd(this);
            if (adView != null) {
                findViewById(R.id.add_linear).setVisibility(View.VISIBLE);
                addLayout.addView(adView);
            }
        }
    }

    @Override
    public void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }
}
