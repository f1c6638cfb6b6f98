/*
 * Lists the audio files found in AppApplication.textToSpeechDir and lets the user play, share or
 * delete each one. onCreateView inflates the layout, binds the list and empty-state views, then
 * starts LoadSongsTask. That task fills the shared songs field on a background thread and, back on
 * the UI thread, either builds the RecyclerView adapter or shows the empty-state layout. The
 * adapter calls back through SongFragmentClickInterface: the first action plays a song, the second
 * shares it and the third asks to delete it, with songs indexed by adapter position throughout.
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

public class TextToSpeechFragment extends Fragment implements SongFragmentClickInterface {

    View rootView;
    RecyclerView songList;
    RelativeLayout noDataLayout;
    /**
     * Stays null until LoadSongsTask finishes; the delete handler indexes into it by the adapter
     * position it was given.
     */
    ArrayList<Song> songs;
    /**
     * Created only in setupRecyclerView, so it stays null when no songs were found.
     */
    AdapterForJoinAudioFragment adapter;

    public TextToSpeechFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.join_audio_fragment, container, false);
        // Must run before loadSongs so that updateUi finds songList and noDataLayout already
        // bound.
        findViews();
        loadSongs();

        return rootView;
    }
    private void loadSongs() {
        // The empty-string argument is passed through but never read; execute runs doInBackground
        // off the UI thread and onPostExecute on it.
        new LoadSongsTask(this).execute("");
    }

    @Override
    public void onSongFirstAction(Song song, int position) {
        // FLAC files are handed to an external app through ACTION_VIEW; every other extension
        // opens in PlayNowActivity with the mode "audio".
        String ext = Utils.getFileExtension(song.data);
        if (ext.equals("flac")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(song.data));
            } else {
                uri = FileProvider.getUriForFile(getActivity(),
                        "com.sigmacode.allinonevideoeditor.musicmeter.provider",
                        new File(song.data));
            }
            intent.setDataAndType(uri, "audio/*");
            // Gives the receiving app temporary read access to the content URI, without which it
            // could not open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } else {
            openPlayer("audio", song.data);
        }
    }

    @SuppressLint({"WrongConstant"})
    private void showDeleteDialog(Song audioObject, final int position) {
        final Dialog dialog = new Dialog(getActivity(), R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        // Touching outside does not close it; only the cancel image, cancel text or delete button
        // do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        MyTextView message_text = dialog.findViewById(R.id.message_text);
        MyTextView ok_text = dialog.findViewById(R.id.ok_text);
        ok_text.setAllCaps(true);
        ok_text.setText(getResources().getString(R.string.delete));
        MyTextView cancel_text = dialog.findViewById(R.id.cancel_text);
        ImageView cancel_img = dialog.findViewById(R.id.cancel_image);
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancel_text.setVisibility(View.VISIBLE);
        // For a song titled "Intro" this reads the delete_alert string, a space, "Intro", then "
        // ?".
        message_text.setText(getResources().getString(R.string.delete_alert) + " " + audioObject.title + " ?");
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok_text.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint({"WrongConstant"})
            public void onClick(View view) {
                dialog.dismiss();
                // The id is read from songs at the captured position; the list and the view change
                // only when deleteTracks reports success, so a failed delete leaves everything as
                // it was.
                if (Utils.deleteTracks(getActivity(), new long[]{songs.get(position).songId})) {
                    songs.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Rebinds the rows from position onward so their click callbacks receive the
                    // shifted indices instead of the old ones.
                    adapter.notifyItemRangeChanged(position, songs.size());
                    // Removing the last song switches to the empty-state layout.
                    if (songs.size() == 0) {
                        songList.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onVideoFirstAction(Video videoObject, int position) {
    }

    @Override
    public void onSongSecondAction(Song song, int position) {
        // The file path is turned into a content URI before sharing.
        Utils.shareFile(getActivity(), Utils.getContentUri(getActivity(), song.data));
    }

    @Override
    public void onVideoSecondAction(Video videoObject, int position) {
    }

    @Override
    public void onSongThirdAction(Song audioObject, int position) {
        showDeleteDialog(audioObject, position);
    }

    @Override
    public void onVideoThirdAction(Video videoObject, int position) {
    }

    /**
     * Works by side effect on the outer songs field; its String parameter and result only satisfy
     * the AsyncTask signature.
     */
    private class LoadSongsTask extends AsyncTask<String, Void, String> {

        final TextToSpeechFragment fragment;

        private LoadSongsTask(TextToSpeechFragment mainFragment) {
            this.fragment = mainFragment;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String[] params) {
            return loadSongsInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            updateUi(result);
        }

        protected String loadSongsInBackground(String... params) {
            // Runs on the background thread and queries the loader with the outer fragment's
            // activity.
            songs = SongLoader.getSongsByPath(getActivity(), AppApplication.textToSpeechDir);
            // This value only signals completion; updateUi never reads it.
            return "Executed";
        }

        @SuppressLint({"WrongConstant"})
        protected void updateUi(String result) {
            // A null result and an empty list are handled the same way, by hiding the list and
            // showing noDataLayout.
            if (songs == null) {
                songList.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            } else if (songs.size() != 0) {
                setupRecyclerView();
            } else {
                songList.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The mode and the file path travel to PlayNowActivity as the extras "from_where" and
     * "play_path".
     */
    private void openPlayer(String fromWhere, String playPath) {
        Intent intent = new Intent(getActivity(), PlayNowActivity.class);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("play_path", playPath);
        startActivity(intent);
    }

    private void setupRecyclerView() {
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Row changes never alter the RecyclerView's own size, so it can skip relayout when items
        // are removed.
        songList.setHasFixedSize(true);
        adapter = new AdapterForJoinAudioFragment(getActivity(), songs);
        // Routes every row action back to this fragment's onSong*Action methods.
        adapter.setSongFragmentClickListener(this);
        songList.setAdapter(adapter);
    }

    private void findViews() {
        songList = rootView.findViewById(R.id.join_audio_list);
        noDataLayout = rootView.findViewById(R.id.no_data_relative);
    }
}
