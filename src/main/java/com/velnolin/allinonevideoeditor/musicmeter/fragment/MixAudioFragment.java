/*
 * Shows the audio files saved in the mix-audio output folder, with play, share and delete actions
 * for each row. onCreateView finds the list and empty-state views, then runs a background task
 * that loads AppApplication.mixAudioDir into the songs field. On the main thread the task either
 * builds the adapter or reveals the empty-state layout. The adapter reports row actions through
 * SongFragmentClickInterface, and the delete action edits the same songs list.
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

public class MixAudioFragment extends Fragment implements SongFragmentClickInterface {
    View rootView;
    RecyclerView recyclerView;
    RelativeLayout noDataLayout;
    /**
     * Null until the loader finishes; the delete confirmation reads and removes entries from it by
     * position.
     */
    ArrayList<Song> songs;
    /**
     * Exists only after a non-empty load, since setupRecyclerView is the only place it is created.
     */
    AdapterForJoinAudioFragment adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.join_audio_fragment, viewGroup, false);
        // Must precede loadSongs, because the task's result step uses both views it assigns.
        initViews();
        loadSongs();
        return this.rootView;
    }

    private void loadSongs() {
        new MixAudioLoadTask(this).execute("");
    }

    private void initViews() {
        this.recyclerView = this.rootView.findViewById(R.id.join_audio_list);
        this.noDataLayout = this.rootView.findViewById(R.id.no_data_relative);
    }

    private void setupRecyclerView() {
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new AdapterForJoinAudioFragment(getActivity(), this.songs);
        this.adapter.setSongFragmentClickListener(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onSongFirstAction(final Song song, final int position) {
        // Branches on the exact extension text. "flac" is sent to an outside app, "m4a" opens
        // PlayNowActivity with "video", and anything else, such as "wav", opens it with "audio".
        String ext = Utils.getFileExtension(song.data);
        if (ext.equals("flac")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            // Before Android N a plain file URI can be shared; from N on it throws
            // FileUriExposedException, so FileProvider supplies a content URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(song.data));
            } else {
                uri = FileProvider.getUriForFile(getActivity(), "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(song.data));
            }
            intent.setDataAndType(uri, "audio/*");
            // Grants the viewing app read access to that content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else if (ext.equals("m4a")) {
            openPlayer("video", song.data);
        } else {
            openPlayer("audio", song.data);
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
        // Confirmation dialog built on the permission_alert layout. The OK text is relabeled as
        // delete, and the cancel text is made visible. Outside taps don't close it; the cancel
        // image and the cancel text just dismiss.
        final Dialog dialog = new Dialog(getActivity(), R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = dialog.findViewById(R.id.message_text);
        MyTextView okText = dialog.findViewById(R.id.ok_text);
        okText.setAllCaps(true);
        okText.setText(getResources().getString(R.string.delete));
        MyTextView cancelText = dialog.findViewById(R.id.cancel_text);
        ((ImageView) dialog.findViewById(R.id.cancel_image)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelText.setVisibility(View.VISIBLE);
        // Title "Beat" yields the delete_alert string, then " Beat ?".
        messageText.setText(MixAudioFragment.this.getResources().getString(R.string.delete_alert) + " " + song.title + " ?");
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                // Dismissed first, so the dialog closes even when deletion fails.
                dialog.dismiss();
                // Takes the id from songs at position, not from the song argument. A false result
                // from deleteSongs leaves the list and the view as they were.
                if (Utils.deleteSongs(MixAudioFragment.this.getActivity(), new long[]{MixAudioFragment.this.songs.get(position).songId})) {
                    MixAudioFragment.this.songs.remove(position);
                    // After the removal notice, the rows from position to the end are rebound with
                    // their new indexes. With 5 songs, deleting position 2 leaves 4 and rebinds
                    // from 2 with a count of 4.
                    MixAudioFragment.this.adapter.notifyItemRemoved(position);
                    MixAudioFragment.this.adapter.notifyItemRangeChanged(position, MixAudioFragment.this.songs.size());
                    // An emptied list falls back to the same no-data view the loader shows.
                    if (MixAudioFragment.this.songs.size() == 0) {
                        MixAudioFragment.this.recyclerView.setVisibility(View.GONE);
                        MixAudioFragment.this.noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Does the loading on a worker thread and the view updates in onPostExecute on the main
     * thread. The two overrides simply delegate to loadInBackground and updateUi, which write the
     * fragment's fields.
     */
    private class MixAudioLoadTask extends AsyncTask<String, Void, String> {
        final MixAudioFragment fragment;

        private MixAudioLoadTask(MixAudioFragment fragment) {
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
            // The worker thread only fills the field; the views are left to updateUi.
            this.fragment.songs = SongLoader.getSongsByPath(this.fragment.getActivity(), AppApplication.mixAudioDir);
            return "Executed";
        }

        @SuppressLint("WrongConstant")
        protected void updateUi(String s) {
            // Null and empty results both hide the list and show the no-data layout. Only a
            // non-empty list reaches setupRecyclerView.
            if (this.fragment.songs == null) {
                this.fragment.recyclerView.setVisibility(View.GONE);
                this.fragment.noDataLayout.setVisibility(View.VISIBLE);
            } else if (this.fragment.songs.size() != 0) {
                this.fragment.setupRecyclerView();
            } else {
                this.fragment.recyclerView.setVisibility(View.GONE);
                this.fragment.noDataLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
