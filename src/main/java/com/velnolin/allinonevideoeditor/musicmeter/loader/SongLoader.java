/*
 * Reads audio rows from the MediaStore external audio table and turns them into Song objects.
 * queryAudioWithSelection builds the queries for getAllSongs, getSongsByPath and queryAudio,
 * always prepending a non-empty-title filter and requesting eleven columns in a fixed order.
 * cursorToSongs and cursorToSong read those columns by index, so the projection and the index
 * reads must change together. Both converters close the cursor they are given.
 */
package com.velnolin.allinonevideoeditor.musicmeter.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnolin.allinonevideoeditor.musicmeter.model.Song;

import java.util.ArrayList;

public class SongLoader {

    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    /**
     * Base for per-album art URIs; getAlbumArtUri appends the album id to it.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Reads columns 0 to 10 by position in the order queryAudioWithSelection requests; a null or
     * empty cursor yields an empty list.
     */
    public static ArrayList<Song> cursorToSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                int duration = cursor.getInt(4);
                int trackNumber = cursor.getInt(5);
                long artistId = cursor.getInt(6);
                long albumId = cursor.getLong(7);
                String data = cursor.getString(8);
                int year = cursor.getInt(9);
                String composer = cursor.getString(10);

                // Only add the song if the duration is non-zero
                if (duration != 0)
                    songs.add(new Song(id, albumId, artistId, title, artist, album, duration, trackNumber, data, year, composer));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return songs;
    }

    /**
     * Returns every audio row with a non-empty title and a non-zero duration.
     */
    public static ArrayList<Song> getAllSongs(Context context) {
        return cursorToSongs(queryAudio(context, null, null));
    }

    /**
     * Prefix match on the file path: path /sdcard/Music becomes the pattern /sdcard/Music%, which
     * matches /sdcard/Music/a.mp3 and also /sdcard/Music2/b.mp3. An exception from the query is
     * swallowed, and the method then returns null rather than an empty list.
     */
    public static ArrayList<Song> getSongsByPath(Context context, String path) {
        ArrayList<Song> songs = null;
        try {
            songs = cursorToSongs(queryAudioWithSelection(context, MediaStore.Audio.Media.DATA + " LIKE ?", new String[] { path + "%" }, null));
        } catch (Exception e) {
        }
        return songs;
    }

    /**
     * Returns a raw cursor that the caller must close, unless it hands the cursor to cursorToSongs
     * or cursorToSong, which close it.
     */
    public static Cursor queryAudio(Context context, String selection, String[] selectionArgs) {
        return queryAudioWithSelection(context, selection, selectionArgs, "");
    }

    /**
     * Looks up one song by exact DATA equality using its own projection, which must keep the
     * column order that cursorToSong reads. A null provider result or zero rows gives a default
     * Song with songId -1, never null.
     */
    public static Song getSongByPath(String path, Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.COMPOSER
                },
                MediaStore.Audio.Media.DATA + "=?", new String[] { path }, "title ASC");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Song song = cursorToSong(cursor);
                cursor.close();
                return song;
            } else {
                cursor.close();
                return new Song();
            }
        } else {
            return new Song();
        }

    }

    /**
     * Builds a Song from the first row only and ignores later rows; a null or empty cursor gives
     * the default Song. Unlike cursorToSongs, a zero duration is not filtered out.
     */
    public static Song cursorToSong(Cursor cursor) {
        Song song = new Song();

        if (cursor != null && cursor.moveToFirst()) {
            long artistId = cursor.getInt(6);

            song = new Song(cursor.getLong(0), cursor.getLong(7), artistId, cursor.getString(1),
                    cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(8),
                    cursor.getInt(9), cursor.getString(10));
        }

        if (cursor != null) {
            cursor.close();
        }

        return song;
    }

    /**
     * The title clause is joined with AND ahead of the caller's selection and adds no
     * placeholders, so selectionArgs still line up with the caller's question marks.
     */
    private static Cursor queryAudioWithSelection(Context context, String selection, String[] selectionArgs, String sortOrder) {
        if (!TextUtils.isEmpty(selection)) {
            selection = MediaStore.Audio.Media.TITLE + " != '' " + " AND " + selection;
        } else {
            selection = MediaStore.Audio.Media.TITLE + " != '' ";
        }
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.COMPOSER}
                , selection, selectionArgs, sortOrder);
    }

    /**
     * A non-negative albumId selects the album art URI (albumId 42 appends 42 to ALBUM_ART_URI); a
     * negative one falls back to a per-song path built from songId. A null albumId throws
     * NullPointerException when it is unboxed for the comparison.
     */
    public static Uri getAlbumArtUri(Long songId, Long albumId) {
        final Uri uri;
        if (albumId >= 0) {
            uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        } else {
            uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        }

        return uri;
    }
}
