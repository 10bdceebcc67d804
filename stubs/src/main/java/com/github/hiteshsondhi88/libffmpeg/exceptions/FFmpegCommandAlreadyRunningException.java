// Stand-in replacement for the FFmpegAndroid library that runs Debian's ffmpeg binary.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.execute while an earlier command is still running. */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
