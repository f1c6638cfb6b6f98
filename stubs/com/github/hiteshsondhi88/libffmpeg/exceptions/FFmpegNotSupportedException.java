// Stand-in for FFmpegAndroid's FFmpegNotSupportedException (com.github.hiteshsondhi88.libffmpeg):
// declared by FFmpeg.loadBinary, as the library declares it.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
