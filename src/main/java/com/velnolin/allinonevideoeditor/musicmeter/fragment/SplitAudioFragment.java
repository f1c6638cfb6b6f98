/*
 * Presents the audio files SongLoader finds in AppApplication.splitAudioDir as a list, or a
 * placeholder when none are found. onCreateView inflates and binds the views, then starts
 * LoadSongsTask. The task fills songs on a worker thread, then on the main thread attaches the
 * adapter or shows the placeholder. As the adapter's SongFragmentClickInterface listener, this
 * fragment plays, shares or, after a confirmation dialog, deletes the chosen song. A successful
 * delete also updates songs and the adapter.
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

public class SplitAudioFragment extends Fragment implements SongFragmentClickInterface {

    RecyclerView recyclerView;
    RelativeLayout noDataLayout;
    /**
     * Assigned by LoadSongsTask from a worker thread and used afterwards on the main thread.
     * Deletes remove entries by adapter position, so it must mirror the displayed rows.
     */
    ArrayList<Song> songs;
    View rootView;
    /**
     * Only initRecyclerView creates it, so it remains null when the load gives null or an empty
     * list.
     */
    AdapterForJoinAudioFragment adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.join_audio_fragment, viewGroup, false);
        // Binding comes first, since the task's result handler toggles recyclerView and
        // noDataLayout.
        findViews();
        loadSongs();
        return rootView;
    }

    private void loadSongs() {
        // The argument only fills execute's varargs; the folder used is
        // AppApplication.splitAudioDir.
        new LoadSongsTask(this).execute("");
    }

    @Override
    public void onSongFirstAction(Song song, int position) {
        // Matching is case-sensitive. "flac" is handed to an outside app by ACTION_VIEW, "m4a"
        // opens PlayNowActivity with "video", and every other extension opens it with "audio".
        String ext = Utils.getFileExtension(song.data);
        if (ext.equals("flac")) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri songUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                songUri = FileProvider.getUriForFile(getActivity(),
                        "com.sigmacode.allinonevideoeditor.musicmeter.provider", new File(song.data));
            else songUri = Uri.fromFile(new File(song.data));
            intent.setDataAndType(songUri, "audio/*");
            // Without this flag the receiving app could not read the content URI.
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
        // Shares through a URI that Utils.getUriFromPath derives from the song's file path.
        Utils.shareAudio(getActivity(), Utils.getUriFromPath(getActivity(), song.data));
    }

    @Override
    public void onSongThirdAction(Song song, int position) {
        showDeleteDialog(song, position);
    }

    /**
     * All three video callbacks are empty, so any video action sent here is ignored.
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

    @SuppressLint("WrongConstant")
    private void showDeleteDialog(final Song song, final int position) {
        // The confirmation reuses the permission_alert layout, with its OK text relabelled as the
        // delete string.
        final Dialog deleteDialog = new Dialog(getActivity(), R.style.NewDialog);
        deleteDialog.setContentView(R.layout.permission_alert);
        // Touching outside does nothing; the cancel image, the cancel text and the OK text are the
        // three ways to close it.
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        MyTextView messageText = deleteDialog.findViewById(R.id.message_text);
        MyTextView okText = deleteDialog.findViewById(R.id.ok_text);
        okText.setAllCaps(true);
        okText.setText(getResources().getString(R.string.delete));
        MyTextView cancelText = deleteDialog.findViewById(R.id.cancel_text);
        ImageView cancelImage = deleteDialog.findViewById(R.id.cancel_image);

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        cancelText.setVisibility(View.VISIBLE);
        // The prompt is the delete_alert string, a space, the song title, then " ?".
        messageText.setText(getResources().getString(R.string.delete_alert) + " " + song.title + " ?");
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        okText.setOnClickListener(new View.OnClickListener() {
                                      @SuppressLint("WrongConstant")
                                      @Override
                                      public void onClick(View view) {
                                          // Dismissed before the delete is attempted, so the
                                          // dialog closes whether or not the delete succeeds.
                                          deleteDialog.dismiss();
                                          // The position is the row index from when the dialog opened.
                                          // Nothing is removed unless the delete succeeds.
                                          if (Utils.deleteSongs(getActivity(), new long[]{songs.get(position).songId})) {
                                              songs.remove(position);
                                              adapter.notifyItemRemoved(position);
                                              // The rows after position are rebound so their reported
                                              // index shifts down by one. With 3 items, deleting
                                              // index 0 makes the rows at 1 and 2 become 0 and 1.
                                              adapter.notifyItemRangeChanged(position, songs.size());
                                              // Removing the last row swaps the list for the
                                              // placeholder, the same state an empty load
                                              // produces.
                                              if (songs.size() == 0) {
                                                  recyclerView.setVisibility(View.GONE);
                                                  noDataLayout.setVisibility(View.VISIBLE);
                                              }
                                          }
                                      }
                                  }
        );

        deleteDialog.show();
    }

    private void openPlayer(String fromWhere, String playPath) {
        // PlayNowActivity gets the mode as "from_where" and the path as "play_path".
        Intent intent = new Intent(getActivity(), PlayNowActivity.class);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("play_path", playPath);
        startActivity(intent);
    }

    private void initRecyclerView() {
        // Only showResult calls this, and only when songs has at least one entry.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        adapter = new AdapterForJoinAudioFragment(getActivity(), songs);
        adapter.setSongFragmentClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        recyclerView = rootView.findViewById(R.id.join_audio_list);
        noDataLayout = rootView.findViewById(R.id.no_data_relative);
    }

    /**
     * Reads the folder on a worker thread and updates the views on the main thread when done.
     */
    private class LoadSongsTask extends AsyncTask<String, Void, String> {
        final SplitAudioFragment fragment;

        private LoadSongsTask(SplitAudioFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(String[] params) {
            // Runs off the main thread; the returned string serves only as a completion signal.
            return loadSongsInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            // Called on the main thread after the background work finishes, where touching views
            // is allowed.
            showResult(s);
        }

        protected void onPreExecute() {
        }

        protected String loadSongsInBackground(String... params) {
            // The loader's result is stored straight into the fragment; showResult handles both a
            // null and an empty list.
            fragment.songs = SongLoader.getSongsByPath(fragment.getActivity(), AppApplication.splitAudioDir);
            return "Executed";
        }

        @SuppressLint("WrongConstant")
        protected void showResult(String s) {
            // Null and empty both lead to the placeholder; a non-empty list leads to
            // initRecyclerView.
            if (fragment.songs == null) {
                fragment.recyclerView.setVisibility(View.GONE);
                fragment.noDataLayout.setVisibility(View.VISIBLE);
            } else if (fragment.songs.size() != 0) {
                fragment.initRecyclerView();
            } else {
                fragment.recyclerView.setVisibility(View.GONE);
                fragment.noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
