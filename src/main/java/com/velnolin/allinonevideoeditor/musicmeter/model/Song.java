/*
 * Holds one audio track as read from MediaStore. It can be written to and rebuilt from a Parcel
 * and is ordered by title. The no-argument constructor produces a placeholder with ids and numbers
 * at -1 and empty strings, which the loaders return when nothing is found. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package com.velnolin.allinonevideoeditor.musicmeter.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Song implements Parcelable, Comparable<Song> {

    public final long songId;
    public final long albumId;
    public final long artistId;
    public final String title;
    public final String artist;
    public final String album;
    public final int duration;
    public final int track;
    public final String data;
    /**
     * year is the only non-final field, so it can be reassigned after construction.
     */
    public int year;
    public final String composer;

    /**
     * The Parcelable mechanism looks up this static CREATOR field to rebuild instances.
     */
    public static final Creator<Song> CREATOR = new SongCreator();

    public Song() {
        this.songId =       -1;
        this.albumId =      -1;
        this.artistId =     -1;
        this.title =        "";
        this.artist =       "";
        this.album =        "";
        this.duration =     -1;
        this.track =        -1;
        this.data =         "";
        this.year =         -1;
        // composer defaults to unknown rather than an empty string, unlike the other text fields.
        this.composer =     "unknown";
    }

    public Song(long songId, long albumId, long artistId, String title, String artist, String album, int duration, int trackNumber, String data, int year, String composer) {
        this.songId =       songId;
        this.albumId =      albumId;
        this.artistId =     artistId;
        this.title =        title;
        this.artist =       artist;
        this.album =        album;
        this.duration =     duration;
        this.track =        trackNumber;
        this.data =         data;
        this.year =         year;
        this.composer =     composer;
    }

    /**
     * Read order must match writeToParcel exactly, starting with albumId and then album;
     * reordering either side shifts every later field.
     */
    protected Song(Parcel in) {
        albumId =       in.readLong();
        album =         in.readString();
        artistId =      in.readLong();
        artist =        in.readString();
        duration =      in.readInt();
        songId = in.readLong();
        title = in.readString();
        data = in.readString();
        track = in.readInt();
        year = in.readInt();
        composer = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {

        dest.writeLong(this.albumId);
        dest.writeString(this.album);
        dest.writeLong(this.artistId);
        dest.writeString(this.artist);
        dest.writeInt(this.duration);
        dest.writeLong(this.songId);
        dest.writeString(this.title);
        dest.writeString(this.data);
        dest.writeInt(this.track);
        dest.writeInt(this.year);
        dest.writeString(this.composer);
    }

    @Override
    public int compareTo(Song song) {
        return compareByTitle(song);
    }

    /**
     * Lowercases both titles with the English locale and strips one leading article from each. The
     * Wall and wall compare equal (0), and A Song sorts as song. Only one prefix is removed, so
     * the a thing becomes a thing. A null title on either side throws NullPointerException.
     */
    public int compareByTitle(Song song) {

        String o1str;
        String o2str;
        o1str = this.title.toLowerCase(Locale.ENGLISH);
        o2str = song.title.toLowerCase(Locale.ENGLISH);

        // ignore a leading "the " or "a ".
        if (o1str.startsWith("the ")) {
            o1str = o1str.substring(4);
        } else if (o1str.startsWith("a ")) {
            o1str = o1str.substring(2);
        }

        if (o2str.startsWith("the ")) {
            o2str = o2str.substring(4);
        } else if (o2str.startsWith("a ")) {
            o2str = o2str.substring(2);
        }

        return o1str.compareTo(o2str);

    }

    /**
     * Both Creator methods delegate to named helpers; parseParcel calls the protected Parcel
     * constructor.
     */
    static class SongCreator implements Parcelable.Creator<Song> {

        @Override
        public Song createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        @Override
        public Song[] newArray(int size) {
            return newSongArray(size);
        }

        public Song parseParcel(Parcel parcel) {
            return new Song(parcel);
        }

        public Song[] newSongArray(int size) {
            return new Song[size];
        }
    }
}
