/*
 * Keeps one training day's summary values as strings and gathers that day's measurements into a
 * list owned by the object.
 */
package com.torledor.misa.core.data;

import java.util.ArrayList;

/**
 * Display row for one training day; values are kept as preformatted strings, with the day's
 * measurements as its children.
 */
public class Training {
    private String best;
    private String count;
    private String date;
    private String unit;
    /**
     * The list is created here and is final, so it is never null, and the getter hands out this
     * same list, so a caller's edits to it change the Training.
     */
    private final ArrayList<Measurement> measurementArrayList = new ArrayList<>();

    public String getBest() {
        return best;
    }

    public void setBest(String best) {
        this.best = best;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public ArrayList<Measurement> getMeasurementArrayList() {
        return measurementArrayList;
    }

    /**
     * Appends rather than replaces, so passing the same list twice stores each measurement twice.
     */
    public void addMeasurementArrayList(ArrayList<Measurement> measurements) {
        measurementArrayList.addAll(measurements);
    }
}
