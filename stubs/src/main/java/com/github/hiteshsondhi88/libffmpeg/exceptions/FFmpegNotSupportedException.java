// Stand-in replacement for the FFmpegAndroid library that runs Debian's ffmpeg binary.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.loadBinary when ffmpeg cannot be used on this system. */
public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
