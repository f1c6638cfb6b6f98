/*
 * Reads video rows from the MediaStore external video table into Video objects and drops rows
 * whose file extension is gif. queryVideosWithSelection builds each query with a filter requiring
 * a non-empty display name and title, requests six columns in a fixed order and sorts by title.
 * The converters read those columns by index and close the cursor when done.
 */
package com.velnolin.allinonevideoeditor.musicmeter.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnolin.allinonevideoeditor.musicmeter.model.Video;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Utils;

import java.util.ArrayList;

public class VideoLoader {

    public static ArrayList<Video> getAllVideos(Context context) {
        return cursorToVideos(queryVideos(context, null,null));
    }

    /**
     * Reads columns 0 to 5 by position. String.matches must match the whole extension, so only an
     * extension of exactly gif in lower case is skipped.
     */
    private static ArrayList<Video> cursorToVideos(Cursor cursor) {

        ArrayList<Video> videos = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String extension = Utils.getExtension(cursor.getString(1)); // extension of _data
                if (!extension.matches("gif")) {
                    long id = cursor.getLong(0);
                    String data = cursor.getString(1); //_data
                    String title = cursor.getString(2);
                    String size = cursor.getString(3);
                    int duration = cursor.getInt(4);
                    String resolution = cursor.getString(5);

                    videos.add(new Video(id, data, title, size, duration, resolution));
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return videos;
    }

    /**
     * Prefix LIKE match on DATA, so a path also matches sibling folders that start with the same
     * text; an exception leaves the result null.
     */
    public static ArrayList<Video> getVideosByPath(Context context, String path) {
        ArrayList<Video> videos = null;
        try {
            videos = cursorToVideos(queryVideosWithSelection(context, MediaStore.Video.Media.DATA + " LIKE ?", new String[] { path + "%" }, null));
        } catch (Exception e) {
        }

        return videos;
    }

    /**
     * Walks every row but keeps only the last one whose path is non-null and not gif. With rows
     * a.mp4, b.gif and c.mp4 it returns c.mp4; with no such row it returns the default Video with
     * videoId -1.
     */
    public static Video cursorToVideo(Cursor cursor) {

        Video video = new Video();

        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                String path = cursor.getString(1);
                if (path != null && !Utils.getExtension(path).matches("gif")) {
                    video = new Video(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5));
                }
                if (!cursor.moveToNext()) {
                    break;
                }
            }

        }

        if (cursor != null) {
            cursor.close();
        }
        return video;
    }

    /**
     * Returns a raw cursor the caller must close unless it is passed to a converter.
     */
    public static Cursor queryVideos(Context context, String selection, String[] selectionArgs) {
        return queryVideosWithSelection(context, selection, selectionArgs, null);
    }


    /**
     * Both non-empty filters are joined with AND before the caller's selection and add no
     * placeholders, so selectionArgs still align.
     */
    private static Cursor queryVideosWithSelection(Context context, String selection, String[] selectionArgs, String orderBy) {

        if (!TextUtils.isEmpty(selection)) {
            selection = MediaStore.Video.Media.DISPLAY_NAME + " != ''" + " AND "
                    + MediaStore.Video.Media.TITLE + " != ''"
                    + " AND " + selection;
        } else {
            selection = MediaStore.Video.Media.DISPLAY_NAME + " != ''" + " AND "
                    + MediaStore.Video.Media.TITLE + " != ''";
        }
        System.gc();

        return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE,  MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION}, selection, selectionArgs,
                MediaStore.Video.Media.TITLE );
    }
}
