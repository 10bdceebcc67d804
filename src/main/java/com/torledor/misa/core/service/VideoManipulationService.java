/*
 * Wraps an FFmpeg runner to draw a logo, a watermark and optional subtitles onto a video, and
 * builds subtitle text. The constructor starts loading the binary before any handler can exist, so
 * a not-supported result is kept in notSupported and replayed by addHandler. processVideoClip
 * builds one argument array for execFFmpegBinary, whose callbacks pass each event to every
 * registered handler in the order they were added. buildSubtitles only returns text; the caller
 * must save it to the file later passed as subtitlePath.
 */
package com.torledor.misa.core.service;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.torledor.misa.core.contracts.services.IVideoManipulationHandler;
import com.torledor.misa.core.contracts.services.IVideoManipulationService;

import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

public class VideoManipulationService implements IVideoManipulationService {

    private final FFmpeg ffmpeg;
    /**
     * Handlers are notified in insertion order. A handler added twice is notified twice, and
     * removeHandler drops only its first occurrence.
     */
    private final ArrayList<IVideoManipulationHandler> handlers;
    /** Why the binary can't run here, once loading has found so; told to each handler added. */
    private String notSupported;

    @Inject
    public VideoManipulationService(FFmpeg ffmpeg) {
        // The list must exist before loadFFMpegBinary runs, because its failure paths iterate it.
        handlers = new ArrayList<>();
        this.ffmpeg = ffmpeg;

        // Load binary
        loadFFMpegBinary();
    }

    @Override
    public void processVideoClip(String videoPath, String subtitlePath, String logoImagePath, String watermarkPath, String outputPath) {
        // With no subtitle path, the filter graph ends at the second overlay. Otherwise a path
        // such as "/s.srt" appends ",subtitles=/s.srt:force_style='Outline=0'" to that chain, so
        // the text is drawn over both overlays.
        String subtitleQuery = subtitlePath == null ? "" : ",subtitles=" + subtitlePath + ":force_style='Outline=0'";
        // Input 0 is the video, 1 is the logo placed 40px from the left and 30px from the bottom,
        // and 2 is the watermark placed 40px from the right and 55px from the bottom; audio is
        // copied unchanged.
        // Each path is one argument, spaces and all.
        String[] command = {"-i", videoPath, "-i", logoImagePath, "-i", watermarkPath,
                "-preset", "ultrafast", "-c:a", "copy",
                "-filter_complex",
                "[0:v][1:v]overlay=x=40:y=main_h-overlay_h-30[tc];" +
                "[tc][2:v]overlay=main_w-overlay_w-40:main_h-overlay_h-55" +
                subtitleQuery + "[out]",
                "-map", "[out]", "-map", "0:a", outputPath};
        execFFmpegBinary(command);
    }

    /**
     * Builds SRT-style cues, one per label, each starting where the previous one ended. durations
     * needs at least labels.length entries, or the loop throws ArrayIndexOutOfBoundsException.
     * Empty labels give an empty string. For durations {1.5, 2.0}, cue 1 runs 00:00:00,000 -->
     * 00:00:01,000 and cue 2 runs 00:00:01,000 --> 00:00:03,000, because start 1.5 and end 3.5 are
     * truncated to whole seconds.
     */
    @Override
    public String buildSubtitles(String[] labels, double[] durations, int font, int x, int y) {
        StringBuilder subBuilder = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        double start = 0;
        for (int i = 0; i < labels.length; i++) {
            double duration = durations[i];
            double end = start + duration;

            subBuilder.append(i + 1);
            subBuilder.append(newLine);

            String position = "X1:" + x + " X2:" + x + " Y1:" + y + " Y2:" + y;
            subBuilder.append(String.format(Locale.getDefault(), "%s --> %s %s",
                    getTimestampString(start), getTimestampString(end), position));
            subBuilder.append(newLine);

            subBuilder.append("<font color=\"#ffff\" border-size=\"0px\" size=\"" + font + "\">" + labels[i] + "</font>");
            subBuilder.append(newLine);
            subBuilder.append(newLine);

            // Adding the untruncated duration stops later cues from drifting, even though each
            // printed timestamp drops fractions.
            start += duration;
        }

        return subBuilder.toString();
    }

    /**
     * Splits seconds into hours, minutes and whole seconds, dropping fractions and always writing
     * ,000 milliseconds; each cast binds before its division. For 3725.8: hours = 3725 / 3600 = 1,
     * minutes = 125 / 60 = 2, seconds = 3725 - 3600 - 120 = 5, giving "01:02:05,000".
     */
    private String getTimestampString(double duration) {
        int hours = (int) duration / 3600;

        int minutes = (int) (duration - (hours * 3600)) / 60;
        int seconds = (int) duration - (hours * 3600) - (minutes * 60);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d,000", hours, minutes, seconds);
    }

    /**
     * Load failures are reported to the handlers registered by then; an unsupported device is
     * also reported to each handler added later.
     */
    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    for (IVideoManipulationHandler handler : handlers) {
                        handler.libraryLoadFailed();
                    }
                }
            });
        } catch (FFmpegNotSupportedException e) {
            notSupported = e.getMessage();
            for (IVideoManipulationHandler handler : handlers) {
                handler.libraryNotSupported(e.getMessage());
            }
        }
    }

    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    for (IVideoManipulationHandler handler : handlers) {
                        handler.commandFailed(s);
                    }
                }

                @Override
                public void onSuccess(String s) {
                    for (IVideoManipulationHandler handler : handlers) {
                        handler.commandSucceeded(s);
                    }
                }

                @Override
                public void onProgress(String s) {
                    for (IVideoManipulationHandler handler : handlers) {
                        handler.commandProgress(s);
                    }
                }

                @Override
                public void onStart() {
                    for (IVideoManipulationHandler handler : handlers) {
                        handler.commandStarted();
                    }
                }

                @Override
                public void onFinish() {
                    for (IVideoManipulationHandler handler : handlers) {
                        handler.commandFinished();
                    }
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            for (IVideoManipulationHandler handler : handlers) {
                // Starting a run while another is active reports only commandFailed with the
                // exception message; no commandStarted or commandFinished is sent for that
                // attempt.
                handler.commandFailed(e.getMessage());
            }
        }
    }

    @Override
    public void addHandler(IVideoManipulationHandler handler) {
        this.handlers.add(handler);
        // The new handler gets the stored message immediately, inside this call.
        if (notSupported != null) {
            handler.libraryNotSupported(notSupported);
        }
    }

    @Override
    public void removeHandler(IVideoManipulationHandler handler) {
        this.handlers.remove(handler);
    }
}
