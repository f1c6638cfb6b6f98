/*
 * Lists the device's songs, read from the media store on a worker thread, and sends a tapped song
 * either back to the caller or into an audio tool. onCreate reads the optional "song_key" extra,
 * binds the views, wires the back and refresh buttons and starts ListLoadTask. The task calls
 * readItems off the main thread, then shows either the empty layout or a list built by
 * setupRecyclerView. readItems, setupRecyclerView and the video callbacks are package-visible
 * hooks that AllVideoListActivity replaces to show videos on the same screen. The songs list is
 * shared by the adapter and the delete dialog, which removes rows by position.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.adapter.AdapterForJoinAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.listener.SongFragmentClickInterface;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

/**
 * Lists the device's songs. With a "song_key" extra a tap opens that tool with the song; without
 * it the screen was started to pick a song, and a tap returns the song as the "song" extra.
 */
public class AllSongListActivity extends AppCompatActivity implements SongFragmentClickInterface {

    /**
     * Matched in onActivityResult, so only a refresh that ends with RESULT_OK reloads the list.
     */
    static final int REFRESH_REQUEST = 100;

    RecyclerView recyclerView;
    RelativeLayout noDataLayout;
    RelativeLayout addLayout;
    ImageView backArrow;
    ImageView refreshImage;
    MyTextView titleText;
    AdView adView;
    AdapterForJoinAudioFragment adapter;
    ArrayList<Song> songs;
    /**
     * Null when the intent has no extras or no "song_key"; onSongFirstAction treats null as
     * picking mode and returns the song instead of opening a tool.
     */
    String songKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_song_list);

        Bundle extras = getIntent().getExtras();
        // getString gives null for a missing key, which leaves the screen in picking mode.
        if (extras != null)
            songKey = extras.getString("song_key");

        // initViews must run first because the listeners attach to views it finds, and loadItems
        // must run last because onPostExecute touches recyclerView and noDataLayout.
        initViews();
        setupClickListeners();
        loadItems();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.song_list);
        noDataLayout = findViewById(R.id.no_data_relative);
        backArrow = findViewById(R.id.back_arrow);
        refreshImage = findViewById(R.id.refresh);
        titleText = findViewById(R.id.title);
        // The layout manager is set once; each later load only replaces the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initAdView();
    }

    private void setupClickListeners() {
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // RefreshActivity returns RESULT_OK once it has counted to 100%; the list is then read
        // again in onActivityResult.
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(AllSongListActivity.this, RefreshActivity.class), REFRESH_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refresh screen closed without RESULT_OK leaves the current list as it is.
        if (requestCode == REFRESH_REQUEST && resultCode == RESULT_OK)
            loadItems();
    }

    void loadItems() {
        // Each call starts a new task; the "" argument is ignored by doInBackground. Every load
        // replaces the list field rather than adding to it.
        new ListLoadTask().execute("");
    }

    /**
     * Runs on the worker thread; returns how many rows were found.
     */
    int readItems() {
        // Runs on the worker thread and assigns the songs field that the main thread reads later
        // in onPostExecute and in the delete dialog.
        songs = SongLoader.getAllSongs(this);
        return songs.size();
    }

    void setupRecyclerView() {
        // A new adapter is built on every load, so after a refresh the old adapter and its list
        // are dropped. The activity is the adapter's listener, so row actions arrive in the onSong
        // callbacks.
        adapter = new AdapterForJoinAudioFragment(this, songs);
        adapter.setSongFragmentClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @SuppressLint("WrongConstant")
    void showNoData() {
        // Also used when the last song is deleted, not only when a load finds nothing.
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the media store off the main thread, then shows either the list or the empty state.
     */
    private class ListLoadTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return readItems();
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Integer count) {
            // The boxed count is unboxed here; zero rows show the empty layout and build no
            // adapter.
            if (count == 0) {
                showNoData();
                return;
            }
            // The list is made visible again because an earlier load or delete may have hidden it.
            recyclerView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            setupRecyclerView();
        }
    }

    @Override
    public void onSongFirstAction(Song song, int position) {
        // Picking for a join or a mix: the song goes back to the caller.
        if (songKey == null) {
            Intent intent = new Intent();
            intent.putExtra("song", song);
            // The result is set before finish so the caller's onActivityResult receives RESULT_OK
            // with the "song" extra, as JoinPreviewActivity expects.
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        Class<?> toolClass;
        // Each known key selects one tool screen; for example "speed_audio" opens
        // AudioSpeedActivity with the tapped song. Any other key reaches the final else and the
        // tap does nothing.
        if (songKey.equals("cut_audio")) {
            toolClass = CutAudioActivity.class;
        } else if (songKey.equals("convert_audio")) {
            toolClass = ConvertAudioActivity.class;
        } else if (songKey.equals("omit_audio")) {
            toolClass = OmitAudioActivity.class;
        } else if (songKey.equals("split_audio")) {
            toolClass = SplitAudioActivity.class;
        } else if (songKey.equals("bitrate_audio")) {
            toolClass = AudioBitrateActivity.class;
        } else if (songKey.equals("speed_audio")) {
            toolClass = AudioSpeedActivity.class;
        } else if (songKey.equals("reverse_audio")) {
            toolClass = ReverseAudioActivity.class;
        } else {
            return;
        }
        Intent intent = new Intent(this, toolClass);
        intent.putExtra("song", song);
        startActivity(intent);
    }

    @Override
    public void onSongSecondAction(Song song, int position) {
        // The song is shared through a content URI built from its file path.
        Utils.shareAudio(this, Utils.getAudioUri(this, song.data));
    }

    @Override
    public void onSongThirdAction(Song song, int position) {
        showDeleteDialog(song, position);
    }

    /**
     * The video callbacks do nothing on the song screen; AllVideoListActivity overrides the first
     * one.
     */
    @Override
    public void onVideoFirstAction(Video video, int position) {

    }

    @Override
    public void onVideoSecondAction(Video video, int position) {

    }

    @Override
    public void onVideoThirdAction(Video video, int position) {

    }

    /**
     * Nothing is deleted unless the delete text is tapped; the list changes only when the delete
     * succeeds.
     */
    @SuppressLint("WrongConstant")
    private void showDeleteDialog(final Song song, final int pos) {
        // The permission_alert layout is reused as a confirm dialog: the ok text is relabelled as
        // delete and the cancel text is made visible.
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        // Taps outside the dialog do not close it, so the dialog ends through the cancel image,
        // the cancel text or the delete text.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = dialog.findViewById(R.id.message_text);
        MyTextView okText = dialog.findViewById(R.id.ok_text);
        okText.setAllCaps(true);
        okText.setText(getResources().getString(R.string.delete));
        MyTextView cancelText = dialog.findViewById(R.id.cancel_text);
        ImageView cancelImage = dialog.findViewById(R.id.cancel_image);

        cancelImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelText.setVisibility(View.VISIBLE);
        messageText.setText(getResources().getString(R.string.delete_alert) + " " + song.title + " ?");
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Deletes by the id of the song at the row position captured when the dialog
                // opened; the song argument only supplies the title. If deleteSongs returns false,
                // the list and the adapter stay unchanged.
                if (Utils.deleteSongs(AllSongListActivity.this, new long[]{songs.get(pos).songId})) {
                    songs.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    // Rows from pos onward are rebound so each captured position matches its new
                    // index. For example, with 5 songs and pos 2, 4 songs remain and rows from
                    // index 2 onward are refreshed.
                    adapter.notifyItemRangeChanged(pos, songs.size());
                    // Deleting the only remaining song switches to the empty layout.
                    if (songs.size() == 0)
                        showNoData();
                }
            }
        });
        dialog.show();
    }

    @SuppressLint("WrongConstant")
    private void initAdView() {
        addLayout = findViewById(R.id.addlayout);
        // createBannerAd checks the network again and returns null when offline. A null adView
        // means no ad is added and the container stays hidden.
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
        // adView is null when there was no network at creation, so each lifecycle call checks for
        // null first.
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
