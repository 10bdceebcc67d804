// Stand-in replacement for the FFmpegAndroid library that runs Debian's ffmpeg binary.
package com.github.hiteshsondhi88.libffmpeg;

/** Callbacks of FFmpeg.execute, delivered on the main thread; all are no-ops by default. */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /** One line of ffmpeg's output (stdout and stderr merged). */
    public void onProgress(String message) {
    }

    /** The whole output, when ffmpeg exited with code 0. */
    public void onSuccess(String message) {
    }

    /** The whole output (or the error), when ffmpeg failed. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
