/*
 * Lists the audio files that SongLoader finds under AppApplication.convertAudioDir and lets the
 * user play, share or delete each one. onCreateView finds the list and empty-state views, then
 * starts ConvertSongLoadTask. That task fills the songs field on a worker thread and, back on the
 * main thread, either builds the RecyclerView adapter or shows the no-data layout. Adapter taps
 * arrive through the SongFragmentClickInterface callbacks: the first opens a player, the second
 * shares and the third confirms a delete. Deletion removes from the same list object given to the
 * adapter and then notifies the adapter.
 */
package com.velnolin.allinonevideoeditor.musicmeter.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.activity.PlayNowActivity;
import com.velnolin.allinonevideoeditor.musicmeter.adapter.AdapterForJoinAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.listener.SongFragmentClickInterface;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.io.File;
import java.util.ArrayList;

public class ConvertAudioFragment extends Fragment implements SongFragmentClickInterface {

    View rootView;
    AdapterForJoinAudioFragment adapter;
    RecyclerView recyclerView;
    RelativeLayout noDataLayout;

    /**
     * Stays null until the load task assigns it. Only a non-empty result reaches the adapter.
     */
    ArrayList<Song> songs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.join_audio_fragment, container, false);
        // This must run before the load, since the task's result handler changes recyclerView and
        // noDataLayout.
        bindViews();
        loadSongs();

        return rootView;
    }

    private void loadSongs() {
        // The "" argument and the "Executed" result carry nothing; the task only fills songs and
        // updates the views.
        new ConvertSongLoadTask(this).execute("");
    }

    @Override
    public void onSongFirstAction(Song song, int pos) {
        // FLAC files go to an outside app chosen by the system. m4a files go to PlayNowActivity in
        // "video" mode, and every other extension goes in "audio" mode, so a path ending in .wav
        // gives openPlayer("audio", path).
        String ext = Utils.getFileExtension(song.data);
        if (ext.equals("flac")) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            File file;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                file = new File(song.data);
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "audio/*");
            } else {
                file = new File(song.data);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.sigmacode.allinonevideoeditor.musicmeter.provider", file);
                intent.setDataAndType(uri, "audio/*");
            }
            // Lets the receiving app read the content URI without storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
            return;
        }

        if (ext.equals("m4a")) {
            openPlayer("video", song.data);
            return;
        }

        openPlayer("audio", song.data);
    }

    /**
     * The three video callbacks are empty because only Song items are given to this fragment's
     * adapter.
     */
    @Override
    public void onVideoFirstAction(Video video, int pos) {

    }


    @Override
    public void onVideoSecondAction(Video video, int pos) {

    }


    @Override
    public void onVideoThirdAction(Video video, int pos) {

    }

    @Override
    public void onSongSecondAction(Song song, int pos) {
        // Utils.getAudioUri converts the file path to a URI, and Utils.shareAudio passes that URI
        // on.
        Utils.shareAudio(getActivity(), Utils.getAudioUri(getActivity(), song.data));
    }

    @Override
    public void onSongThirdAction(Song song, int pos) {
        showDeleteDialog(song, pos);
    }


    @SuppressLint("WrongConstant")
    private void showDeleteDialog(final Song song, final int pos) {
        final Dialog dialog = new Dialog(getActivity(), R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        // Outside taps can't close the dialog. Only the cancel image, the cancel text or the
        // delete button end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = dialog.findViewById(R.id.message_text);
        MyTextView okText = dialog.findViewById(R.id.ok_text);
        okText.setAllCaps(true);
        // The permission alert layout is reused, with its confirm button relabelled as delete.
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
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                // The dialog closes whatever the outcome. If the delete fails, the list and
                // adapter stay as they were.
                dialog.dismiss();
                // Deletes by the songId of the item now at pos in songs, where pos was fixed when
                // the dialog was built.
                if (Utils.deleteSongs(getActivity(), new long[]{songs.get(pos).songId})) {
                    songs.remove(pos);
                    // notifyItemRemoved animates the row out. notifyItemRangeChanged rebinds the
                    // later rows so their positions shift down. For example, removing pos 2 of 6
                    // leaves 5 songs and rebinds from position 2 with a count of 5.
                    adapter.notifyItemRemoved(pos);
                    adapter.notifyItemRangeChanged(pos, songs.size());

                    // After the last song is deleted, the no-data layout replaces the empty list.
                    if (songs.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        dialog.show();
    }


    /**
     * PlayNowActivity gets the mode in the "from_where" extra and the path in "play_path".
     */
    private void openPlayer(String where, String path) {
        Intent intent = new Intent(getActivity(), PlayNowActivity.class);
        intent.putExtra("from_where", where);
        intent.putExtra("play_path", path);
        startActivity(intent);
    }


    /**
     * Reached only with a non-empty songs list. The adapter receives that list and this fragment
     * as its click listener.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        adapter = new AdapterForJoinAudioFragment(getActivity(), songs);
        adapter.setSongFragmentClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.join_audio_list);
        noDataLayout = rootView.findViewById(R.id.no_data_relative);
    }

    /**
     * Inner task that assigns the outer songs field directly. Its fragment field is the same
     * instance, so songs and fragment.songs are one field.
     */
    private class ConvertSongLoadTask extends AsyncTask<String, Void, String> {

        final ConvertAudioFragment fragment;

        private ConvertSongLoadTask(ConvertAudioFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the main thread. The views are updated later in onPostExecute, which runs on
         * the main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            return this.loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String loadInBackground(String... params) {
            // Stores what SongLoader returns for the convert folder, which may be null. showResult
            // handles that case.
            songs = SongLoader.getSongsByPath(fragment.getActivity(), AppApplication.convertAudioDir);
            return "Executed";
        }

        @SuppressLint("WrongConstant")
        protected void showResult(String result) {
            // A null or empty list shows the no-data layout; any loaded song builds the adapter.
            if (fragment.songs == null) {
                recyclerView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                return;
            }

            if (songs.size() != 0) {
                fragment.setupRecyclerView();
                return;
            }

            recyclerView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }
}
