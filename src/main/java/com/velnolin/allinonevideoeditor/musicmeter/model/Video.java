/*
 * Holds one video row: id, file path, title, size and resolution as text, and duration, with
 * getters, Parcel support and title ordering. The default constructor yields a placeholder with
 * videoId -1 and duration 0, which VideoLoader returns when no row qualifies. writeToParcel and
 * the Parcel constructor use the same field order and must stay in step.
 */
package com.velnolin.allinonevideoeditor.musicmeter.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Video implements Parcelable, Comparable<Video> {

    public final long videoId;
    public final String data;
    public final String title;
    /**
     * size is kept as the string the provider returned, not as a number.
     */
    public final String size;
    public final int duration;
    public final String resolution;

    public static final Creator<Video> CREATOR = new VideoCreator();

    public Video() {
        this.videoId = -1;
        this.data = "";
        this.title = "";
        this.size = "";
        // The placeholder duration is 0, whereas Song's placeholder uses -1.
        this.duration = 0;
        this.resolution = "";
    }

    /**
     * Field order mirrors writeToParcel: videoId, data, title, size, duration, resolution.
     */
    protected Video(Parcel in) {
        videoId = in.readLong();
        data = in.readString();
        title = in.readString();
        size = in.readString();
        duration = in.readInt();
        resolution = in.readString();
    }

    public Video(long videoId, String data, String title, String size, int duration, String resolution) {
        this.videoId = videoId;
        this.data = data;
        this.title = title;
        this.size = size;
        this.duration = duration;
        this.resolution = resolution;
    }

    public long getVideoId() {
        return videoId;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public int getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {

        dest.writeLong(this.videoId);
        dest.writeString(this.data);
        dest.writeString(this.title);
        dest.writeString(this.size);
        dest.writeInt(this.duration);
        dest.writeString(this.resolution);
    }

    /**
     * Natural order is title order, so sorting a list of videos uses compareByTitle.
     */
    @Override
    public int compareTo(Video video) {
        return compareByTitle(video);
    }

    /**
     * Same rule as Song: lowercase with the English locale, drop one leading the or a, then
     * compare, so The Matrix and matrix compare equal.
     */
    public int compareByTitle(Video video) {

        String o1str;
        String o2str;
        o1str = this.title.toLowerCase(Locale.ENGLISH);
        o2str = video.title.toLowerCase(Locale.ENGLISH);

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
     * Creator whose methods forward to parseParcel and newVideoArray.
     */
    static class VideoCreator implements Parcelable.Creator<Video> {

        @Override
        public Video createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        @Override
        public Video[] newArray(int size) {
            return newVideoArray(size);
        }

        public Video parseParcel(Parcel parcel) {
            return new Video(parcel);
        }

        public Video[] newVideoArray(int size) {
            return new Video[size];
        }
    }
}
