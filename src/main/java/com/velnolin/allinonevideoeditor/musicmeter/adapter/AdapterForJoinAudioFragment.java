/*
 * Lists audio tracks with duration, format, title, artist and album art, and offers actions on
 * each row. A row tap, and the popup menu's delete and share entries, are forwarded to the
 * SongFragmentClickInterface set through setSongFragmentClickListener, which must be set before
 * any tap. Rename and set-as are handled here. showRenameDialog writes a new title to MediaStore
 * and replaces the matching Song in the shared songs list. showSetAsDialog passes the file path to
 * setAsTone, which either calls Utils.setAs or sends the user to the write-settings screen.
 */
package com.velnolin.allinonevideoeditor.musicmeter.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.listener.SongFragmentClickInterface;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

public class AdapterForJoinAudioFragment extends RecyclerView.Adapter<AdapterForJoinAudioFragment.MyViewHolder> {

    private Context context;
    /**
     * The caller's list is stored by reference, not copied, so a rename's songs.set is also seen
     * by whoever passed the list in.
     */
    ArrayList<Song> songs;
    SongFragmentClickInterface listener;

    public AdapterForJoinAudioFragment(Context context, ArrayList<Song> songs) {
        this.songs = songs;
        this.context = context;
    }

    @Override
    public AdapterForJoinAudioFragment.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public AdapterForJoinAudioFragment.MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false lets the row take its layout params
        // from the RecyclerView without being added to it yet.
        return new AdapterForJoinAudioFragment.MyViewHolder(this,LayoutInflater.from(parent.getContext())
                .inflate(R.layout.song_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final AdapterForJoinAudioFragment.MyViewHolder holder, final int position) {
        populateViewHolder(holder, position);
    }

    public void populateViewHolder(final AdapterForJoinAudioFragment.MyViewHolder holder, final int position) {
        // The stored duration is divided by 1000 before Utils.formatDuration formats it, and the
        // next line derives the format label from the file path in data.
        holder.durationText.setText(Utils.formatDuration(context,songs.get(position).duration/1000));

        holder.formatText.setText(Utils.getFormat(songs.get(position).data));
        holder.songName.setText(songs.get(position).title);
        holder.artistName.setText(songs.get(position).artist);

        // Album art is requested from the URI that SongLoader builds from the song and album ids;
        // the default artwork shows while it loads.
        Glide.with(context).load(SongLoader.getAlbumArtUri(songs.get(position).songId,songs.get(position).albumId)).placeholder(R.drawable.ic_default_artwork).centerCrop().into(holder.albumImage);

        holder.cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes both the Song and its bound position, so the listener can act on the
                // matching list entry.
                listener.onSongFirstAction(songs.get(position),position);
            }
        });

        holder.menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new PopupMenu is built from song_extra_menu on every tap, anchored to the
                // tapped menu area.
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.inflate(R.menu.song_extra_menu);
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
            }

            class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Delete maps to onSongThirdAction and share to onSongSecondAction on the
                    // listener; rename and set-as open this adapter's own dialogs with the same
                    // song and position.
                    switch (menuItem.getItemId()) {
                        case R.id.action_delete:
                        listener.onSongThirdAction(songs.get(position),position);
                            break;
                        case R.id.action_share:
                            listener.onSongSecondAction(songs.get(position),position);
                            break;
                        case R.id.rename:
                            showRenameDialog(songs.get(position),position);
                            break;
                        case R.id.set_as:
                            showSetAsDialog(songs.get(position),position);
                            break;
                    }
                    return false;
                }
            }
        });
    }

    /**
     * Builds a full-width dialog with three choices. Each choice first dismisses the dialog, then
     * calls setAsTone with the matching RingtoneManager type and the song's file path. The cancel
     * image only dismisses, and an outside tap does not close the dialog.
     */
    private void showSetAsDialog(final Song song, int position) {
        final Dialog dialog = new Dialog(context,R.style.NewDialog);
        dialog.setContentView(R.layout.set_as_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView cancelImage=(ImageView)dialog.findViewById(R.id.cancel_image);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
       MyTextView textAlarmTone=(MyTextView)dialog.findViewById(R.id.set_as_alarmtone);
        MyTextView textNotificationTone=(MyTextView)dialog.findViewById(R.id.set_as_notificationtone);
        MyTextView ringtoneText  =(MyTextView)dialog.findViewById(R.id.set_as_ringtone);
        ringtoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setAsTone(RingtoneManager.TYPE_RINGTONE,song.data);
            }
        });

        textAlarmTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setAsTone(RingtoneManager.TYPE_ALARM,song.data);
            }
        });

        textNotificationTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setAsTone(RingtoneManager.TYPE_NOTIFICATION,song.data);
            }
        });

        dialog.show();
    }


    // type: a RingtoneManager.TYPE_* value; asks for write-settings permission when needed
    @SuppressLint("WrongConstant")
    private void setAsTone(int type, String data) {
        // Before Android 6.0 (M), changing system settings needs no runtime grant, so the tone is
        // set at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Utils.setAs(context,data,type);
        } else {
            // On M and later, Settings.System.canWrite reports whether the app already holds the
            // write-settings grant.
            if (Settings.System.canWrite(context)) {
                Utils.setAs(context,data,type);
            } else {
                try {
                    // Without the grant, the system settings screen for this package opens instead
                    // and the tone is not set; the user must pick the tone again after granting.
                    // FLAG_ACTIVITY_NEW_TASK is added because context need not be an Activity, and
                    // any exception from starting the screen is swallowed.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * Shows a full-width dialog prefilled with the current title; the cancel text and the cancel
     * image both only dismiss it.
     */
    private void showRenameDialog(final Song song, final int position) {
        final Dialog dialog = new Dialog(context,R.style.NewDialog);
        dialog.setContentView(R.layout.enter_file_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView imageConvert=(ImageView)dialog.findViewById(R.id.convert_image);
        final MyEditText fileNameEdit=(MyEditText)dialog.findViewById(R.id.filename_edittext);
        ImageView cancelImage=(ImageView)dialog.findViewById(R.id.cancel_image);
        MyTextView textOk=(MyTextView)dialog.findViewById(R.id.ok_text);
        MyTextView cancelBtn=(MyTextView)dialog.findViewById(R.id.cancel_text);
        final MyTextView errorMessageText=(MyTextView)dialog.findViewById(R.id.error_message_text);
        MyTextView heading=(MyTextView)dialog.findViewById(R.id.all_done_text);
        heading.setText(imageConvert.getResources().getString(R.string.app_name));
        imageConvert.setImageResource(R.drawable.ic_save_file);
        fileNameEdit.setText(song.title);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();

            }
        });

        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        textOk.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                // An empty entry keeps the dialog open and shows the error text, while a title of
                // only spaces is not empty and is accepted.
                String newTitle=fileNameEdit.getText().toString();
                if (newTitle.isEmpty()){
                    errorMessageText.setVisibility(View.VISIBLE);
                    AppApplication.clearTextOnInput(fileNameEdit, errorMessageText);
                }else {
                    dialog.dismiss();
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
// The MediaStore row is matched on its _ID column against songId, which is passed as a selection
// argument rather than built into the query string.
String[] selectionArgs={Long.toString(song.songId)};
                    values.put(MediaStore.Audio.AudioColumns.TITLE, newTitle);
                    int updatedRows = resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            values, MediaStore.Audio.AudioColumns._ID + " =? ", selectionArgs);

                    // The list changes only when exactly one row was updated, so an unmatched id
                    // leaves the shown title as it was. The replacement Song copies every field of
                    // the old one except the title, notifyDataSetChanged redraws all rows, and
                    // exceptions from this step are swallowed.
                    if (updatedRows==1) {
try {
    songs.set(position,new Song(song.songId, song.albumId, song.artistId, newTitle, song.artist, song.album, song.duration, song.track, song.data, song.year, song.composer));
    notifyDataSetChanged();
} catch (Exception e){}
                    }
                }

            }
        });

        dialog.show();
    }

    @Override
    public int getItemCount() {
        // The row count follows the live size of the shared list, so renames and outside edits to
        // it are reflected after a notify.
        return songs.size();
    }

    public void setSongFragmentClickListener(SongFragmentClickInterface songFragmentClickListener) {
        this.listener = songFragmentClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
         final AdapterForJoinAudioFragment adapter;
         MyTextView songName;
         MyTextView artistName;
         MyTextView durationText;
         MyTextView formatText;
         LinearLayout cellLayout;
         ImageView albumImage;
         LinearLayout menuLayout;

        public MyViewHolder(AdapterForJoinAudioFragment adapter, View view) {
            super(view);
            this.adapter = adapter;
            songName = (MyTextView) view.findViewById(R.id.song_name);
            artistName = (MyTextView) view.findViewById(R.id.artist_name);
            durationText = (MyTextView) view.findViewById(R.id.duration_text);
            formatText = (MyTextView) view.findViewById(R.id.formate_text);
            cellLayout = (LinearLayout) view.findViewById(R.id.cell_layout);
            menuLayout = (LinearLayout) view.findViewById(R.id.menu_layout);
            albumImage=(ImageView) view.findViewById(R.id.album_image);
        }
    }
}
