/*
 * Reuses the song list screen for videos by overriding its load and display hooks. The parent
 * onCreate starts the load task, which calls this class's readItems on the worker thread and then
 * this class's setupRecyclerView, so videos is filled before the adapter is built. Rows use the
 * song row layout with the menu hidden, and a row tap opens VideoToAudioActivity with the tapped
 * video. The refresh button, empty state and ad handling come unchanged from the parent.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.loader.VideoLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Video;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

/**
 * The song list screen showing the device's videos ("video_key" extra); a tap opens
 * VideoToAudioActivity with the "video" extra.
 */
public class AllVideoListActivity extends AllSongListActivity {

    /**
     * Filled by readItems on the worker thread; the parent's songs field is never assigned on this
     * screen.
     */
    ArrayList<Video> videos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has bound titleText. The load task started there may still be
        // running.
        titleText.setText(getResources().getString(R.string.select_video_title));
    }

    @Override
    int readItems() {
        // Called by the parent's doInBackground; the returned size decides between the list and
        // the empty layout.
        videos = VideoLoader.getAllVideos(this);
        return videos.size();
    }

    @Override
    void setupRecyclerView() {
        // No listener is registered: the inner adapter calls the outer activity's
        // onVideoFirstAction directly.
        recyclerView.setAdapter(new VideoListAdapter(videos));
    }

    @Override
    public void onVideoFirstAction(Video video, int position) {
        Intent intent = new Intent(this, VideoToAudioActivity.class);
        intent.putExtra("video", video);
        startActivity(intent);
    }

    /**
     * Video rows in the song row layout: title, resolution, duration and format; a row tap goes
     * to onVideoFirstAction. Videos have no row menu.
     */
    class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.MyViewHolder> {

        /**
         * The same list object as the activity's videos field at the time the adapter was built.
         */
        ArrayList<Video> videos;

        VideoListAdapter(ArrayList<Video> videos) {
            this.videos = videos;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_list_item, parent, false));
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            Video video = videos.get(position);
            holder.songName.setText(video.title);
            holder.artistName.setText(video.resolution);
            // The duration is divided by 1000 before formatting, so 95000 becomes 95.
            holder.durationText.setText(Utils.formatDuration(AllVideoListActivity.this, video.duration / 1000));
            holder.formatText.setText(Utils.getFormat(video.data));
            holder.menuLayout.setVisibility(View.GONE);
            // Glide loads a thumbnail from the video's file path and shows the default artwork
            // until it arrives.
            Glide.with(AllVideoListActivity.this).load(video.data).placeholder(R.drawable.ic_default_artwork).centerCrop().into(holder.albumImage);
            holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind stays valid because this screen never changes
                    // the video list.
                    onVideoFirstAction(videos.get(position), position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            MyTextView songName;
            MyTextView artistName;
            MyTextView durationText;
            MyTextView formatText;
            LinearLayout cellLayout;
            LinearLayout menuLayout;
            ImageView albumImage;

            MyViewHolder(View view) {
                super(view);
                songName = view.findViewById(R.id.song_name);
                artistName = view.findViewById(R.id.artist_name);
                durationText = view.findViewById(R.id.duration_text);
                formatText = view.findViewById(R.id.formate_text);
                cellLayout = view.findViewById(R.id.cell_layout);
                menuLayout = view.findViewById(R.id.menu_layout);
                albumImage = view.findViewById(R.id.album_image);
            }
        }
    }
}
