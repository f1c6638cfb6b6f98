// Stand-in for the device's media store: the provider behind content://media that answers
// MediaStore.Audio.Media and MediaStore.Video.Media (EXTERNAL_CONTENT_URI, INTERNAL_CONTENT_URI and their /<id>
// forms). Under Robolectric no provider answers that authority; the start and the tests register this one with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). Rows live in an in-memory SQLite database
// with the columns the app reads and writes. scan(Context, File) plays the device's media scanner.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Map<String, String> AUDIO_TYPES = new HashMap<>();
    private static final Map<String, String> VIDEO_TYPES = new HashMap<>();

    static {
        // The leading * takes the volume name and nothing reads it afterwards, so external and
        // internal Uris read and write the same table, unlike the device, which keeps the two
        // volumes apart.
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("wav", "audio/x-wav");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("aac", "audio/aac");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("amr", "audio/amr");
        VIDEO_TYPES.put("mp4", "video/mp4");
        VIDEO_TYPES.put("mkv", "video/x-matroska");
        VIDEO_TYPES.put("3gp", "video/3gpp");
        VIDEO_TYPES.put("webm", "video/webm");
        VIDEO_TYPES.put("avi", "video/avi");
        VIDEO_TYPES.put("mov", "video/quicktime");
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so a projection or selection naming another
                // media-store column fails here, while the device's tables carry many more.
                String common = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT, "
                        + "mime_type TEXT, _size INTEGER, date_added INTEGER, duration INTEGER";
                db.execSQL("CREATE TABLE audio (" + common + ", artist TEXT, album TEXT, artist_id INTEGER, "
                        + "album_id INTEGER, track INTEGER, year INTEGER, composer TEXT, is_music INTEGER, "
                        + "is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
                db.execSQL("CREATE TABLE video (" + common + ", resolution TEXT, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        Cursor cursor = helper.getReadableDatabase().query(table(match, uri), projection, selection(match, selection),
                selectionArgs(match, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while the device's media store answers these Uris with a MIME
        // type.
        return null;
    }

    // As the media store does, a row without a display name or title takes them from its file name.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != AUDIO && match != VIDEO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null) {
            String name = new File(data).getName();
            if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            }
            if (!row.containsKey(MediaStore.MediaColumns.TITLE)) {
                row.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            }
        }
        long id = helper.getWritableDatabase().insert(table(match, uri), null, row);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match, uri), values, selection(match, selection),
                selectionArgs(match, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().delete(table(match, uri), selection(match, selection),
                selectionArgs(match, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String table(int match, Uri uri) {
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // A /<id> Uri adds "_id=?" (its argument first) to the caller's selection.
    private static String selection(int match, String selection) {
        if (match != AUDIO_ID && match != VIDEO_ID) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] selectionArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != AUDIO_ID && match != VIDEO_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    /**
     * Plays the device's media scanner: walks dir and its subfolders and inserts, through the context's
     * content resolver, each audio file (mp3 wav m4a aac flac ogg amr) into MediaStore.Audio.Media and each video
     * file (mp4 mkv 3gp webm avi mov) into MediaStore.Video.Media, with its title (the name without extension),
     * display name, path, size, MIME type, date added and duration in ms (ffprobe); audio as music by an unknown
     * artist in the album named after its folder, videos with their resolution "WxH" (ffprobe).
     */
    public static void scan(Context context, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(context, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
            boolean audio = AUDIO_TYPES.containsKey(extension);
            if (!audio && !VIDEO_TYPES.containsKey(extension)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, name.substring(0, dot));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            // Duration and resolution come from the host's ffprobe; where it is missing or cannot
            // read the file they become 0 and an empty string, whereas the device's scanner parses
            // the file itself.
            String seconds = ffprobe(file, "-show_entries", "format=duration", "-of", "csv=p=0");
            long duration = 0;
            try {
                duration = Math.round(Double.parseDouble(seconds) * 1000);
            } catch (NumberFormatException e) {
                // not a media file ffprobe can read: duration 0
            }
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            if (audio) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, AUDIO_TYPES.get(extension));
                // Every audio file is marked as music, with the unknown artist and its folder's
                // name as album, where the device's scanner reads artist and album from the file's
                // tags.
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
                values.put(MediaStore.Audio.AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
                values.put(MediaStore.Audio.AudioColumns.ALBUM, file.getParentFile().getName());
                context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                values.put(MediaStore.MediaColumns.MIME_TYPE, VIDEO_TYPES.get(extension));
                values.put(MediaStore.Video.VideoColumns.RESOLUTION, ffprobe(file, "-select_streams", "v:0",
                        "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0"));
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    // The trimmed output of `ffprobe -v error <options> <file>`, or "" when it fails.
    private static String ffprobe(File file, String... options) {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(options));
        command.add(file.getAbsolutePath());
        try {
            Process process = new ProcessBuilder(command).redirectError(new File("/dev/null")).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            return process.waitFor() == 0 ? output.toString().trim() : "";
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }
}
