/*
 * Package-private holder of a measurement list with a date, a count and a best value. Only the
 * constructor sets them, because every setter is private, so an instance cannot change its fields
 * after creation. The list reference is stored as passed, not copied, so changes made through it
 * stay visible via getMeasurement_list.
 */
package com.torledor.misa.core.Helper;

import com.parse.ParseObject;

import java.util.LinkedList;

class Statistics {

    private LinkedList<ParseObject> measurement_list;
    /**
     * Count and best are kept as strings exactly as passed, not as numbers.
     */
    private String date, count, best;

    public Statistics(LinkedList<ParseObject> measurement_list, String date, String count, String best) {
        setMeasurement_list(measurement_list);
        setDate(date);
        setCount(count);
        setBest(best);
    }

    public LinkedList<ParseObject> getMeasurement_list() {
        return measurement_list;
    }

    private void setMeasurement_list(LinkedList<ParseObject> measurement_list) {
        this.measurement_list = measurement_list;
    }

    public String getDate() {
        return date;
    }

    private void setDate(String date) {
        this.date = date;
    }

    public String getCount() {
        return count;
    }

    private void setCount(String count) {
        this.count = count;
    }

    public String getBest() {
        return best;
    }

    private void setBest(String best) {
        this.best = best;
    }
}
