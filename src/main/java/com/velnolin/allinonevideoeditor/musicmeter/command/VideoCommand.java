package com.velnolin.allinonevideoeditor.musicmeter.command;

/**
 * Builds an ffmpeg-style argument list that copies only the audio streams of a segment.
 */
public class VideoCommand {


    public static String[] buildCutArgs(String oldFilePath, String newFilePath, int start, int end) {
        // Integer division truncates: start 65500 gives 65, and -t receives endMs minus startMs.
        long startMs = start / 1000;
        long endMs = end / 1000;
        return new String[]{
                "-i", oldFilePath,
                "-ss", "" + startMs,
                "-t", "" + (endMs - startMs),
                "-q:a", "0",
                "-map", "a",
                newFilePath
        };
    }
}
