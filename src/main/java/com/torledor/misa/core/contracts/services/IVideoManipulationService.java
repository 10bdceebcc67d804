/*
 * Declares subtitle text building, video clip processing with overlays and subtitles, and
 * registration of event handlers.
 */
package com.torledor.misa.core.contracts.services;

public interface IVideoManipulationService {
    String buildSubtitles(String[] labels, double[] durations, int font, int x, int y);

    void processVideoClip(String videoPath, String subtitlePath, String logoImagePath, String watermarkPath, String outputPath);

    void addHandler(IVideoManipulationHandler handler);

    void removeHandler(IVideoManipulationHandler handler);
}
