/*
 * Lists the audio files found in the join-audio output folder and lets the user play, share or
 * delete each one. onCreateView looks up the list and empty-state views, then starts a background
 * task that loads songs from AppApplication.joinAudioDir into the songs field. When the task
 * finishes on the main thread, it either builds the adapter or shows the empty-state layout. Row
 * actions come back through SongFragmentClickInterface: the first plays the file, the second
 * shares it, and the third confirms and deletes it.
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

public class JoinAudioFragment extends Fragment implements SongFragmentClickInterface {
    RecyclerView recyclerView;
    View rootView;
    RelativeLayout noDataLayout;
    /**
     * Filled by the background task and null until it finishes; the delete handler indexes into it
     * by adapter position.
     */
    ArrayList<Song> songs;
    /**
     * Created only when the loaded list is non-empty, in setupRecyclerView.
     */
    AdapterForJoinAudioFragment adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.join_audio_fragment, container, false);
        // Must run before loadSongs, because the task's completion step reads recyclerView and
        // noDataLayout.
        initViews();
        loadSongs();
        return rootView;
    }

    private void loadSongs() {
        new JoinAudioLoadTask(this).execute("");
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.join_audio_list);
        noDataLayout = rootView.findViewById(R.id.no_data_relative);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        adapter = new AdapterForJoinAudioFragment(getActivity(), songs);
        adapter.setSongFragmentClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Loads the songs off the main thread. doInBackground and onPostExecute only forward to
     * loadInBackground and updateUi, which write straight into the fragment's fields.
     */
    private class JoinAudioLoadTask extends AsyncTask<String, Void, String> {
        final JoinAudioFragment fragment;

        private JoinAudioLoadTask(JoinAudioFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            updateUi(s);
        }

        protected String loadInBackground(String... strings) {
            // Runs on the worker thread; the views are touched only later, in updateUi, which
            // AsyncTask calls on the main thread.
            fragment.songs = SongLoader.getSongsByPath(fragment.getActivity(), AppApplication.joinAudioDir);
            return "Executed";
        }

        /**
         * A null result and an empty list end in the same state: the list is hidden and the
         * empty-state layout is shown. Only a list with at least one song gets an adapter.
         */
        protected void updateUi(String s) {
            if (fragment.songs == null) {
                fragment.recyclerView.setVisibility(View.GONE);
                fragment.noDataLayout.setVisibility(View.VISIBLE);
                return;
            }
            if (fragment.songs.size() != 0) {
                fragment.setupRecyclerView();
            } else {
                fragment.recyclerView.setVisibility(View.GONE);
                fragment.noDataLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onPreExecute() {
        }
    }

    @Override
    public void onSongFirstAction(Song song, int position) {
        String ext = Utils.getFileExtension(song.data);
        if (ext.equals("flac")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(song.data));
            } else {
                uri = FileProvider.getUriForFile(getActivity(), "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(song.data));
            }
            intent.setDataAndType(uri, "audio/*");
            // Lets the receiving app read the content URI through this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            if (ext.equals("m4a")) {
                openPlayer("video", song.data);
            } else {
                openPlayer("audio", song.data);
            }
        }

    }

    @Override
    public void onSongSecondAction(Song song, int position) {
        Utils.shareSong(getActivity(), Utils.getSongUri(getActivity(), song.data));
    }

    @Override
    public void onSongThirdAction(Song song, int position) {
        showDeleteDialog(song, position);
    }

    @Override
    public void onVideoFirstAction(Video video, int position) {

    }

    @Override
    public void onVideoSecondAction(Video video, int position) {

    }

    @Override
    public void onVideoThirdAction(Video video, int position) {

    }

    private void openPlayer(String fromWhere, final String playPath) {
        Intent intent = new Intent(getActivity(), PlayNowActivity.class);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("play_path", playPath);
        startActivity(intent);
    }

    @SuppressLint({"WrongConstant", "ResourceType"})
    private void showDeleteDialog(final Song song, final int position) {

        final Dialog dialog = new Dialog(getActivity(), R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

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
        // For a song titled "Intro", the message reads as the delete_alert string followed by "
        // Intro ?".
        messageText.setText(getResources().getString(R.string.delete_alert) + " " + song.title + " ?");
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before deletion is tried, so it is gone whether or not the
                // delete succeeds.
                dialog.dismiss();
                // The id is read from the fragment's list at position. If deleteSongs returns
                // false, the list and the rows stay unchanged.
                if (Utils.deleteSongs(JoinAudioFragment.this.getActivity(), new long[]{JoinAudioFragment.this.songs.get(position).songId})) {
                    JoinAudioFragment.this.songs.remove(position);
                    // Removes the row, then rebinds the rows from position onward so they pick up
                    // their shifted indexes. For example, deleting position 1 of 4 leaves 3 songs
                    // and rebinds from 1 with a count of 3.
                    JoinAudioFragment.this.adapter.notifyItemRemoved(position);
                    JoinAudioFragment.this.adapter.notifyItemRangeChanged(position, JoinAudioFragment.this.songs.size());
                    // Deleting the last song switches to the same empty state the loader uses for
                    // an empty folder.
                    if (JoinAudioFragment.this.songs.size() == 0) {
                        JoinAudioFragment.this.recyclerView.setVisibility(View.GONE);
                        JoinAudioFragment.this.noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        dialog.show();
    }

}
