/*
 * Lists the audio files that SongLoader finds in AppApplication.reverseAudioDir, or shows a
 * placeholder when there are none. onCreateView binds the list and placeholder views, then starts
 * LoadSongsTask. That task fills songs off the main thread, then either builds the adapter or
 * shows the placeholder. The adapter gets this fragment as its SongFragmentClickInterface
 * listener: the first song action plays the file, the second shares it and the third asks before
 * deleting it.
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

public class ReverseAudioFragment extends Fragment implements SongFragmentClickInterface {

    /**
     * Hidden in favour of noDataLayout when the load yields nothing or the last row is deleted.
     */
    RecyclerView recyclerView;
    RelativeLayout noDataLayout;
    /**
     * Written by LoadSongsTask on its worker thread and read afterwards on the main thread.
     * Deletes index into it by adapter position, so it must stay in step with the rows on screen.
     */
    ArrayList<Song> songs;
    View rootView;
    /**
     * Created only in initRecyclerView, so it stays null when the load yields null or an empty
     * list.
     */
    AdapterForJoinAudioFragment adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching; returning the view lets the fragment place it in the
        // container.
        rootView = layoutInflater.inflate(R.layout.join_audio_fragment, viewGroup, false);
        // Views are bound before the load starts because showResult touches recyclerView and
        // noDataLayout when the task finishes.
        findViews();
        loadSongs();
        return rootView;
    }

    private void loadSongs() {
        // The argument only fills execute's varargs; the folder comes from
        // AppApplication.reverseAudioDir.
        new LoadSongsTask(this).execute("");
    }

    @Override
    public void onSongFirstAction(Song song, int position) {
        // Picks the player by extension, compared case-sensitively, so "FLAC" falls to the last
        // branch. An extension of "flac" goes to an outside app, "m4a" opens PlayNowActivity as
        // "video", and "mp3" opens it as "audio".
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
            // Lets the receiving app read the content URI for the duration of this intent.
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
        // Shares the song through a URI that Utils.getUriFromPath builds from its file path.
        Utils.shareAudio(getActivity(), Utils.getUriFromPath(getActivity(), song.data));
    }

    @Override
    public void onSongThirdAction(Song song, int position) {
        showDeleteDialog(song, position);
    }

    /**
     * The three video callbacks are empty, so a video action sent to this fragment does nothing.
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
        // Reuses the permission_alert layout as a delete confirmation and relabels its OK text
        // with the delete string.
        final Dialog deleteDialog = new Dialog(getActivity(), R.style.NewDialog);
        deleteDialog.setContentView(R.layout.permission_alert);
        // A touch outside does not close it; the cancel image, the cancel text and the OK text
        // each dismiss it.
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
        // The message reads as the delete_alert string, a space, the song title, then " ?".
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
                                          deleteDialog.dismiss();
                                          // The position was fixed when the dialog opened. The row is
                                          // removed from the list only if the delete succeeds, so
                                          // a failed delete leaves the screen unchanged.
                                          if (Utils.deleteSongs(getActivity(), new long[]{songs.get(position).songId})) {
                                              songs.remove(position);
                                              adapter.notifyItemRemoved(position);
                                              // The rows from position onward are rebound so that each
                                              // reports its new index. With 5 items, deleting
                                              // index 2 leaves 4, and the rows that were at 3 and
                                              // 4 now answer as 2 and 3.
                                              adapter.notifyItemRangeChanged(position, songs.size());
                                              // When the last row goes, the placeholder replaces
                                              // the list, the same view state showResult sets for
                                              // an empty load.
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
        // PlayNowActivity receives the mode under "from_where" and the file path under
        // "play_path".
        Intent intent = new Intent(getActivity(), PlayNowActivity.class);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("play_path", playPath);
        startActivity(intent);
    }

    private void initRecyclerView() {
        // Called only from showResult with a non-empty songs, so the adapter always starts with at
        // least one row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that adapter changes do not change its own size, so a removal does
        // not force a full layout of the parent.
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
     * Runs the folder scan on a worker thread and switches views on the main thread once it is
     * done.
     */
    private class LoadSongsTask extends AsyncTask<String, Void, String> {
        final ReverseAudioFragment fragment;

        private LoadSongsTask(ReverseAudioFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(String[] params) {
            // Runs on a worker thread; the returned string only marks completion.
            return loadSongsInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after doInBackground returns, so view changes are allowed
            // here.
            showResult(s);
        }

        protected void onPreExecute() {
        }

        protected String loadSongsInBackground(String... params) {
            // The loaded list goes straight into the fragment's songs field; showResult checks it
            // for null as well as for empty.
            fragment.songs = SongLoader.getSongsByPath(fragment.getActivity(), AppApplication.reverseAudioDir);
            return "Executed";
        }

        @SuppressLint("WrongConstant")
        protected void showResult(String s) {
            // A null result and an empty list both show the placeholder; only a non-empty list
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
