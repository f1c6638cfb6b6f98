package com.velnolin.allinonevideoeditor.musicmeter.command;

/**
 * Builds an ffmpeg-style argument list that copies only the audio streams of a segment.
 */
public class VideoCommand {


    public static String[] buildCutArgs(String oldFilePath, String newFilePath, int startMs, int endMs) {
        // Integer division truncates: a start of 65500 ms gives 65 s, and -t receives endSec minus startSec.
        long startSec = startMs / 1000;
        long endSec = endMs / 1000;
        return new String[]{
                "-i", oldFilePath,
                "-ss", "" + startSec,
                "-t", "" + (endSec - startSec),
                "-q:a", "0",
                "-map", "a",
                newFilePath
        };
    }
}
