/*
 * Displays the audio files kept in the omit-audio output folder and handles play, share and delete
 * for each row. After onCreateView looks up the list and empty-state views, a background task
 * reads AppApplication.omitAudioDir into the songs field. On completion the task, now on the main
 * thread, attaches an adapter or shows the no-data layout. The adapter calls back through
 * SongFragmentClickInterface, and deletion edits the songs list in place before notifying the
 * adapter.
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

public class OmitAudioFragment extends Fragment implements SongFragmentClickInterface {
    RecyclerView recyclerView;
    View rootView;
    RelativeLayout noDataLayout;
    /**
     * Assigned by the loader task; null before it completes. The delete handler indexes it by
     * position.
     */
    ArrayList<Song> songs;
    /**
     * Only built by setupRecyclerView, which runs only for a non-empty list.
     */
    AdapterForJoinAudioFragment adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.join_audio_fragment, container, false);
        // initViews has to come first, because updateUi touches recyclerView and noDataLayout.
        initViews();
        loadSongs();
        return rootView;
    }

    private void loadSongs() {
        new OmitAudioLoadTask(this).execute("");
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
     * Moves the song query off the main thread. onPostExecute runs updateUi back on the main
     * thread, where it is allowed to change view visibility.
     */
    private class OmitAudioLoadTask extends AsyncTask<String, Void, String> {
        final OmitAudioFragment fragment;

        private OmitAudioLoadTask(OmitAudioFragment fragment) {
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
            // Only stores the result; nothing here touches views.
            fragment.songs = SongLoader.getSongsByPath(fragment.getActivity(), AppApplication.omitAudioDir);
            return "Executed";
        }

        /**
         * Null is handled like an empty list: the list is hidden and the no-data layout is shown.
         * One or more songs leads to setupRecyclerView.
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
        // Case-exact extension check. "x.flac" opens in an outside app, "x.m4a" in PlayNowActivity
        // as "video", and every other extension, e.g. "x.aac", in PlayNowActivity as "audio".
        String ext = Utils.getFileExtension(song.data);
        if (ext.equals("flac")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            // File URIs given to other apps throw FileUriExposedException from Android N on, so
            // those versions get a FileProvider content URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(song.data));
            } else {
                uri = FileProvider.getUriForFile(getActivity(), "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(song.data));
            }
            intent.setDataAndType(uri, "audio/*");
            // Gives the target app temporary read permission on the URI.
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

    @SuppressLint("ResourceType")
    private void showDeleteDialog(final Song song, final int position) {
        // The confirmation dialog reuses permission_alert, with the OK text changed to delete and
        // the cancel text shown. Touches outside don't dismiss it; the cancel image and the cancel
        // text dismiss without deleting.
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
        // For the title "Song", the text becomes the delete_alert string plus " Song ?".
        messageText.setText(OmitAudioFragment.this.getResources().getString(R.string.delete_alert) + " " + song.title + " ?");
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                // Closing happens before the delete call, so the dialog never stays open after a
                // failed delete.
                dialog.dismiss();
                // The id is looked up in the fragment's list at position. When deleteSongs returns
                // false, no row is removed.
                if (Utils.deleteSongs(OmitAudioFragment.this.getActivity(), new long[]{OmitAudioFragment.this.songs.get(position).songId})) {
                    OmitAudioFragment.this.songs.remove(position);
                    // Removes the row, then rebinds the rows from that index on so they reflect
                    // their shifted positions. With 3 songs, deleting position 0 rebinds from 0
                    // with a count of 2.
                    OmitAudioFragment.this.adapter.notifyItemRemoved(position);
                    OmitAudioFragment.this.adapter.notifyItemRangeChanged(position, OmitAudioFragment.this.songs.size());
                    // Removing the final song shows the same no-data layout as an empty load.
                    if (OmitAudioFragment.this.songs.size() == 0) {
                        OmitAudioFragment.this.recyclerView.setVisibility(View.GONE);
                        OmitAudioFragment.this.noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        dialog.show();
    }

}
