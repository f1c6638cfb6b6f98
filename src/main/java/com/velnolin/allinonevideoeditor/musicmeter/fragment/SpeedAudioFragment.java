/*
 * Shows the audio files that SongLoader finds in AppApplication.speedAudioDir, falling back to a
 * placeholder layout when there are none. onCreateView binds the views and starts LoadSongsTask.
 * The task loads songs on a worker thread, then on the main thread either attaches the adapter or
 * reveals the placeholder. Through SongFragmentClickInterface this fragment handles each song
 * row's play, share and delete actions. A delete changes the list only after Utils.deleteSongs
 * reports success.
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

public class SpeedAudioFragment extends Fragment implements SongFragmentClickInterface {

    RecyclerView recyclerView;
    RelativeLayout noDataLayout;
    /**
     * Filled by LoadSongsTask off the main thread. Row deletes remove entries from it by position,
     * so it must match the adapter's rows.
     */
    ArrayList<Song> songs;
    View rootView;
    /**
     * Null until initRecyclerView runs, which happens only when the load returns a non-empty list.
     */
    AdapterForJoinAudioFragment adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.join_audio_fragment, viewGroup, false);
        // Must run before loadSongs, because the task's result handler sets the visibility of
        // recyclerView and noDataLayout.
        findViews();
        loadSongs();
        return rootView;
    }

    private void loadSongs() {
        // The empty string only satisfies execute's varargs; the folder is fixed as
        // AppApplication.speedAudioDir.
        new LoadSongsTask(this).execute("");
    }

    @Override
    public void onSongFirstAction(Song song, int position) {
        // The extension comparisons are case-sensitive. "flac" is sent to an external viewer,
        // "m4a" opens PlayNowActivity in "video" mode, and any other extension opens it in "audio"
        // mode.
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
            // Grants the chosen app read access to the content URI carried by this intent.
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
        // Shares via a URI that Utils.getUriFromPath derives from the song's path.
        Utils.shareAudio(getActivity(), Utils.getUriFromPath(getActivity(), song.data));
    }

    @Override
    public void onSongThirdAction(Song song, int position) {
        showDeleteDialog(song, position);
    }

    /**
     * Video callbacks are left empty; a video action reaching this fragment has no effect.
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
    private void showDeleteDialog(Song song, int position) {
        // Builds a confirmation from the permission_alert layout, with the OK label replaced by
        // the delete string.
        final Dialog deleteDialog = new Dialog(getActivity(), R.style.NewDialog);
        deleteDialog.setContentView(R.layout.permission_alert);
        // Outside touches are ignored; only the cancel image, the cancel text or the OK text
        // closes it.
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
        // Example: the delete_alert text, a space, the title, then " ?".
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
                                          // The dialog closes before the delete runs, so a failed
                                          // delete just closes it and leaves the list as it was.
                                          deleteDialog.dismiss();
                                          // The position is fixed when the dialog opens, and the
                                          // song's id is passed in a one-element array. The row is
                                          // dropped only if deleteSongs returns true.
                                          if (Utils.deleteSongs(getActivity(), new long[]{songs.get(position).songId})) {
                                              songs.remove(position);
                                              adapter.notifyItemRemoved(position);
                                              // Rebinds the rows from position onward so each
                                              // reports its new index. With 4 items, deleting
                                              // index 1 leaves 3, and the rows that were at 2 and
                                              // 3 become 1 and 2.
                                              adapter.notifyItemRangeChanged(position, songs.size());
                                              // Once the last row is removed, the placeholder
                                              // takes the list's place, as it does after an empty
                                              // load.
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
        // The mode goes under "from_where" and the file path under "play_path" for
        // PlayNowActivity.
        Intent intent = new Intent(getActivity(), PlayNowActivity.class);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("play_path", playPath);
        startActivity(intent);
    }

    private void initRecyclerView() {
        // Reached only from showResult when songs is non-empty, so the adapter never starts empty.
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
     * Scans the folder on a worker thread, then applies the result to the views on the main
     * thread.
     */
    private class LoadSongsTask extends AsyncTask<String, Void, String> {
        final SpeedAudioFragment fragment;

        private LoadSongsTask(SpeedAudioFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(String[] params) {
            return loadSongsInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        protected void onPreExecute() {
        }

        protected String loadSongsInBackground(String... params) {
            // Stores the loader's result straight into the fragment's songs field. The returned
            // "Executed" only signals that the work is done.
            fragment.songs = SongLoader.getSongsByPath(fragment.getActivity(), AppApplication.speedAudioDir);
            return "Executed";
        }

        @SuppressLint("WrongConstant")
        protected void showResult(String s) {
            // Null and empty results both show noDataLayout; only a list with at least one song
            // builds the adapter.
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
