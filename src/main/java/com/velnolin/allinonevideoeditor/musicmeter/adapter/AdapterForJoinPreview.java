/*
 * Shows the tracks picked for joining, each with title, artist, duration and album art, plus a
 * cancel icon that reports the row to a SongItemClickInterface. setSongs replaces the list
 * wholesale and refreshes the view. addSong and removeSong edit the list in place without
 * notifying, so the caller must make the matching notify call. Click handlers capture the position
 * they were bound with, so the list and the shown rows must stay in step for a cancel tap to reach
 * the right song.
 */
package com.velnolin.allinonevideoeditor.musicmeter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.listener.SongItemClickInterface;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

public class AdapterForJoinPreview extends RecyclerView.Adapter<AdapterForJoinPreview.MyViewHolder> {

    private Context context;
    ArrayList<Song> songs;
    SongItemClickInterface listener;

    public AdapterForJoinPreview(Context context, ArrayList<Song> songs) {
        this.songs = songs;
        this.context = context;
    }

    @Override
    public AdapterForJoinPreview.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public AdapterForJoinPreview.MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new AdapterForJoinPreview.MyViewHolder(this,LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_join_preview_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final AdapterForJoinPreview.MyViewHolder holder, final int position) {
        populateViewHolder(holder, position);
    }

    public void populateViewHolder(final AdapterForJoinPreview.MyViewHolder holder, final int position) {
        holder.durationText.setText(Utils.formatDuration(context,songs.get(position).duration/1000));
        holder.songName.setText(songs.get(position).title);
        holder.artistName.setText(songs.get(position).artist);
        // The value from Utils.getAlbumArt is turned into a string for Glide; centerCrop fills the
        // image view, and the placeholder shows while loading.
        Glide.with(context).load(Utils.getAlbumArt(songs.get(position).albumId).toString()).centerCrop().placeholder(R.drawable.ic_default_artwork).into(holder.albumImage);

   holder.cancelSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must be set through setSongItemClickListener before the first
                // cancel tap, since it is called without a check.
                listener.onSongItemClick(songs.get(position),position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void setSongItemClickListener(SongItemClickInterface songItemClickListener) {
        this.listener = songItemClickListener;
    }

    /**
     * Replaces the list reference and refreshes every row in one step.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    public Song getSong(int position ){
       return songs.get(position);
    }

    /**
     * Inserting at position shifts later songs up one index, e.g. adding at 1 to [A,B,C] gives
     * [A,new,B,C]; no notify is raised here.
     */
    public void addSong( int position,Song song){
        songs.add(position,song);
    }

    /**
     * Removing shifts later songs down one index, e.g. removing 1 from [A,B,C] leaves [A,C]; the
     * caller must notify the RecyclerView.
     */
    public void removeSong( int position){
        songs.remove(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
         final AdapterForJoinPreview adapter;
         MyTextView songName;
         MyTextView artistName;
         MyTextView durationText;
         RelativeLayout cellLayout;
         ImageView albumImage;
        ImageView cancelSong;

        public MyViewHolder(AdapterForJoinPreview adapter, View view) {
            super(view);
            this.adapter = adapter;
            songName = (MyTextView) view.findViewById(R.id.song_name);
            artistName = (MyTextView) view.findViewById(R.id.artist_name);
            cellLayout = (RelativeLayout) view.findViewById(R.id.celllayout);
            albumImage=(ImageView)view.findViewById(R.id.album_image);
            cancelSong=(ImageView) view.findViewById(R.id.cancel_song);
            durationText=(MyTextView)view.findViewById(R.id.song_duration);
        }
    }
}
