/*
 * Gathers the static helpers the audio screens call: a path's extension, a second count as a clock
 * label, a path as a shareable content Uri, share intents, media-store deletes and setting a
 * default sound. Most public names only forward to getFileExtension, formatSeconds, getFileUri or
 * shareFile, so a change to one of those bodies reaches every name that forwards to it. The
 * media-store helpers find rows by the DATA path column or by _ID, and the share and set-as
 * helpers need a Context that can start activities and reach the content resolver.
 */
package com.velnolin.allinonevideoeditor.musicmeter.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;

import java.io.File;
import java.util.Locale;

/**
 * File names, duration labels, sharing, deleting and set-as helpers. Where several names stand for
 * one thing, they call one body.
 */
public class Utils {

    /**
     * Must equal the authority the manifest gives the app's FileProvider. getUriForFile throws for
     * any path outside the roots that provider is configured with.
     */
    private static final String AUTHORITY = "com.sigmacode.allinonevideoeditor.musicmeter.provider";

    // The text after the last dot of the file name, or "" when it has none. Example: "a/b.mp3"
    // gives "mp3".
    public static String getFileExtension(String path) {
        // getName drops the folders first, so a dot in a folder name is ignored: "music.v2/track"
        // gives "". A leading dot counts, so ".hidden" gives "hidden".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    public static String getExtension(String path) {
        return getFileExtension(path);
    }

    public static CharSequence getFormat(String path) {
        return getFileExtension(path);
    }

    // Example: 75 gives "01:15" and 3675 gives "1:01:15".
    public static String formatSeconds(Context context, long seconds) {
        // Hours appear only when non-zero and are not padded, while minutes and seconds always
        // take two digits. context is never read, which is why formatMillis can pass null.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }

    public static String formatDuration(Context context, long seconds) {
        return formatSeconds(context, seconds);
    }

    public static String formatTime(Context context, long seconds) {
        return formatSeconds(context, seconds);
    }

    /**
     * Integer division drops the part second, so 1999 gives "00:01".
     */
    public static String formatMillis(int millis) {
        return formatSeconds(null, millis / 1000);
    }

    // A content Uri that other apps may read, through the app's FileProvider.
    public static Uri getFileUri(Context context, String path) {
        // Every path handed in must lie under one of the provider's roots, or this call throws.
        return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
    }

    public static Uri getSongUri(Context context, String path) {
        return getFileUri(context, path);
    }

    public static Uri getAudioUri(Context context, String path) {
        return getFileUri(context, path);
    }

    public static Uri getUriFromPath(Context context, String path) {
        return getFileUri(context, path);
    }

    public static Uri getContentUri(Context context, String path) {
        return getFileUri(context, path);
    }

    public static Uri getShareUri(Context context, String path) {
        return getFileUri(context, path);
    }

    private static void sendFile(Context context, Uri uri, String type) {
        // The chooser lists the apps that accept ACTION_SEND for this type. The read-grant flag
        // lets the chosen app open the content Uri.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareFile(Context context, Uri uri) {
        sendFile(context, uri, "audio/*");
    }

    public static void shareSong(Context context, Uri uri) {
        shareFile(context, uri);
    }

    public static void shareAudio(Context context, Uri uri) {
        shareFile(context, uri);
    }

    public static void shareFile(Context context, String path) {
        shareFile(context, getFileUri(context, path));
    }

    public static void shareMedia(Activity activity, String path) {
        shareFile(activity, path);
    }

    public static void shareGif(Activity activity, String path) {
        sendFile(activity, getFileUri(activity, path), "image/gif");
    }

    // Deletes each song's file and its media-store row. True when every row was deleted.
    public static boolean deleteSongs(Context context, long[] ids) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        int deleted = 0;
        // The path is read from the row before the row is deleted, since it is gone afterwards. An
        // unknown or repeated id deletes nothing and adds zero, which makes the result false; an
        // empty array gives true.
        for (long id : ids) {
            String[] args = new String[]{String.valueOf(id)};
            Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?", args, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    new File(cursor.getString(0)).delete();
                }
                cursor.close();
            }
            deleted += resolver.delete(uri, MediaStore.Audio.Media._ID + "=?", args);
        }
        return deleted == ids.length;
    }

    public static boolean deleteTracks(Context context, long[] ids) {
        return deleteSongs(context, ids);
    }

    public static void deleteFile(Context context, String path) {
        // The row is matched on its exact DATA string, so a path written differently from the
        // stored one leaves the row in place.
        new File(path).delete();
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
    }

    // type is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
    public static void setAs(Context context, String path, int type) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null cursor, or no row for the path, leaves every setting unchanged.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            ContentValues values = new ContentValues();
            // Any type other than ringtone or notification marks the row as an alarm.
            if (type == RingtoneManager.TYPE_RINGTONE) {
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            } else {
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
            }
            // The flag is written to the row first. Then the default for type points at the row's
            // content Uri, for example the audio media Uri ending in /42 for id 42.
            resolver.update(uri, values, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)});
            RingtoneManager.setActualDefaultRingtoneUri(context, type, ContentUris.withAppendedId(uri, id));
        }
        cursor.close();
    }

    public static Uri getAlbumArt(long albumId) {
        // Delegates to SongLoader with a null Context.
        return SongLoader.getAlbumArtUri(null, albumId);
    }
}
