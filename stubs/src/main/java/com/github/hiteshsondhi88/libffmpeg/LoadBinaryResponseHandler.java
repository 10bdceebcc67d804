// Stand-in replacement for the FFmpegAndroid library that runs Debian's ffmpeg binary.
package com.github.hiteshsondhi88.libffmpeg;

/** Callbacks of FFmpeg.loadBinary, delivered on the main thread; all are no-ops by default. */
public class LoadBinaryResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
