package com.velnolin.allinonevideoeditor.musicmeter.utils;

/**
 * Builds the ffmpeg argument lists of the audio tools. Re-encoding commands let ffmpeg pick the
 * encoder from the output file's extension.
 */
public class Command {

    // Re-encodes startSec..startSec+lengthSec (whole seconds) into the output's container. A stream
    // copy would keep the source's length in a flac header.
    public static String[] cutAudioCommand(long startSec, String inputPath, long lengthSec, String outputPath) {
        return new String[]{
                "-y",
                "-ss", "" + startSec,
                "-i", inputPath,
                "-t", "" + lengthSec,
                "-vn",
                outputPath
        };
    }

    // One run with two outputs: 0..splitMs into the first file, splitMs..end into the second.
    public static String[] buildSplitCommand(String inputPath, int splitMs, String firstOutputPath, String secondOutputPath) {
        return splitAudio(splitMs, splitMs, inputPath, firstOutputPath, secondOutputPath);
    }

    public static String[] convertAudio(String inputPath, String outputPath) {
        return new String[]{
                "-y",
                "-i", inputPath,
                "-vn",
                outputPath
        };
    }

    public static String[] changeBitrate(String inputPath, int bitrate, String outputPath) {
        return new String[]{
                "-y",
                "-i", inputPath,
                "-vn",
                "-b:a", bitrate + "k",
                outputPath
        };
    }

    // asetrate plays the samples at sampleRate (source rate x pitch), aresample brings the rate back
    // to one mp3 takes, atempo then changes the speed only. Both the tempo and the pitch bars stay
    // within 0.5..2, the range one atempo accepts.
    public static String[] changeSpeed(String inputPath, float tempo, float sampleRate, String outputPath) {
        return new String[]{
                "-y",
                "-i", inputPath,
                "-vn",
                "-af", "asetrate=" + sampleRate + ",aresample=44100,atempo=" + tempo,
                outputPath
        };
    }

    public static String[] reverseAudio(String inputPath, String outputPath) {
        return new String[]{
                "-y",
                "-i", inputPath,
                "-vn",
                "-af", "areverse",
                outputPath
        };
    }

    // One run with two outputs: 0..minMs into the first part, maxMs..end into the second.
    public static String[] splitAudio(long minMs, long maxMs, String inputPath, String firstPartPath, String secondPartPath) {
        return new String[]{
                "-y",
                "-i", inputPath,
                "-vn",
                "-t", "" + (minMs / 1000.0),
                firstPartPath,
                "-vn",
                "-ss", "" + (maxMs / 1000.0),
                secondPartPath
        };
    }

    public static String[] concatAudio(String firstPartPath, String secondPartPath, String outputPath) {
        return new String[]{
                "-y",
                "-i", firstPartPath,
                "-i", secondPartPath,
                "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1[out]",
                "-map", "[out]",
                outputPath
        };
    }

    // The volumes are factors (1.0 = the song's own level). "short" ends the mix with the shorter
    // song, any other type with the longer one; duration (ms) is the caller's length for display.
    public static String[] mixAudio(String firstInputPath, String secondInputPath, float firstVolume, float secondVolume, String audioType, float duration, String outputPath) {
        String mixDuration = audioType.equals("short") ? "shortest" : "longest";
        return new String[]{
                "-y",
                "-i", firstInputPath,
                "-i", secondInputPath,
                "-filter_complex", "[0:a]volume=" + firstVolume + "[a0];[1:a]volume=" + secondVolume + "[a1];"
                + "[a0][a1]amix=inputs=2:duration=" + mixDuration + ":normalize=0[out]",
                "-map", "[out]",
                outputPath
        };
    }
}
