/*
 * Bundles a layout with a training, a measurement and a progress view. Only the layout is fixed:
 * it is set once by the constructor through a private setter and no public path changes it.
 * Training, measurement and progress are open slots whose public setters accept null and do no
 * checks.
 */
package com.torledor.misa.core.Helper;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.parse.ParseObject;

/**
 * Pairs a layout with a training, a measurement and a progress view. All fields except the
 * measurements view start null.
 */
public class TrainingWithMeasurement {

    private LinearLayout additional_measurements_view;
    private ParseObject training;
    private ParseObject measurement;
    private RelativeLayout progress;

    public TrainingWithMeasurement(LinearLayout additional_measurements_view) {
        setAdditional_measurements_view(additional_measurements_view);
    }

    public LinearLayout getAdditional_measurements_view() {
        return additional_measurements_view;
    }

    private void setAdditional_measurements_view(LinearLayout additional_measurements_view) {
        this.additional_measurements_view = additional_measurements_view;
    }

    public ParseObject getTraining() {
        return training;
    }

    /**
     * Setting a training leaves the measurement untouched, so nothing here ties the two together;
     * callers that swap one must update the other themselves.
     */
    public void setTraining(ParseObject training) {
        this.training = training;
    }

    public ParseObject getMeasurement() {
        return measurement;
    }

    public void setMeasurement(ParseObject measurement) {
        this.measurement = measurement;
    }

    public RelativeLayout getProgress() {
        return progress;
    }

    /**
     * The progress view is stored only; this class never shows, hides or inspects it.
     */
    public void setProgress(RelativeLayout progress) {
        this.progress = progress;
    }
}
