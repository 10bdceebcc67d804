// Stand-in replacement for the FFmpegAndroid library that runs Debian's ffmpeg binary.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the system's {@code ffmpeg} executable (found on PATH, else /usr/bin/ffmpeg).
 * Callbacks are delivered on the main thread.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Reports onSuccess then onFinish when an ffmpeg executable is found, else onFailure then
     * onFinish. Never actually throws; the clause matches the callers' expectations.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // This only checks that an ffmpeg executable already exists on the system. The library, by
        // contrast, copies its own bundled binary from the app's assets and makes it executable.
        final boolean found = findFFmpeg() != null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    /**
     * Runs ffmpeg with exactly the given arguments on a background thread: onStart, onProgress per
     * output line, onSuccess(output) on exit code 0 else onFailure(output), then onFinish.
     */
    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (!running.compareAndSet(false, true)) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final List<String> command = new ArrayList<>();
        String binary = findFFmpeg();
        command.add(binary != null ? binary : "ffmpeg");
        command.addAll(Arrays.asList(cmd));

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStart();
                    }
                });
                boolean success = false;
                StringBuilder output = new StringBuilder();
                try {
                    ProcessBuilder builder = new ProcessBuilder(command);
                    builder.redirectErrorStream(true);
                    // stdin from /dev/null so ffmpeg never waits for keyboard input.
                    builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
                    Process process = builder.start();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append('\n');
                            final String progress = line;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onProgress(progress);
                                }
                            });
                        }
                    }
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    output.append(e.getMessage());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    output.append(e.getMessage());
                } finally {
                    running.set(false);
                }
                final boolean ok = success;
                final String result = output.toString();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(result);
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg-execute");
        worker.setDaemon(true);
        worker.start();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Absolute path of an executable ffmpeg on PATH (or /usr/bin/ffmpeg), else null. */
    private static String findFFmpeg() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (dir.isEmpty()) {
                    continue;
                }
                File f = new File(dir, "ffmpeg");
                if (f.isFile() && f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }
        File fallback = new File("/usr/bin/ffmpeg");
        return fallback.isFile() && fallback.canExecute() ? fallback.getAbsolutePath() : null;
    }
}
