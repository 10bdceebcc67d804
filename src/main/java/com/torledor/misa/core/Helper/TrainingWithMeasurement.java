package com.torledor.misa.core.Helper;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.parse.ParseObject;

/**
 * Pairs a layout with a training, a measurement and a progress view. The constructor argument is
 * the measurements view, stored under the players-view field name. All fields except that view
 * start null.
 */
public class TrainingWithMeasurement {

    private LinearLayout additional_players_view;
    private ParseObject training;
    private ParseObject measurement;
    private RelativeLayout progress;

    public TrainingWithMeasurement(LinearLayout additional_measurements_view) {
        setAdditional_players_view(additional_measurements_view);
    }

    public LinearLayout getAdditional_players_view() {
        return additional_players_view;
    }

    private void setAdditional_players_view(LinearLayout additional_players_view) {
        this.additional_players_view = additional_players_view;
    }

    public ParseObject getTraining() {
        return training;
    }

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

    public void setProgress(RelativeLayout progress) {
        this.progress = progress;
    }
}
