/*
 * Implements IMeasurementDal as a plain holder for one measurement record. It keeps the maximum
 * and local speeds, each with the fft id it came from, the first and last valid fft ids, and the
 * count of valid ffts between them. It also keeps integer type and end_of_event codes. Every
 * accessor reads or writes its field directly, with no validation.
 */
package com.torledor.misa.core.data;

import com.torledor.misa.core.contracts.dal.IMeasurementDal;

public class MeasurementDal implements IMeasurementDal {
    /**
     * All fields default to 0 or 0.0 until set. The ids and the count are doubles, so a caller
     * that stores fft id 12 reads back 12.0.
     */
    private double max_speed;
    /* Corresponding fft id */
    private double max_speed_fft_id;
    private double local_speed;
    /* Corresponding fft id */
    private double local_speed_fft_id;
    /* Id of first valid fft */
    private double first_fft_id;
    /* Id of last valid fft */
    private double last_fft_id;
    /* Number of valid fft's between first and  last positions */
    private double number_of_valid_ffts;
    /**
     * type and end_of_event are plain ints; no range is enforced and no constants are defined
     * here.
     */
    private int type;
    private int end_of_event;

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getEnd_of_event() {
        return end_of_event;
    }

    @Override
    public void setEnd_of_event(int end_of_event) {
        this.end_of_event = end_of_event;
    }

    @Override
    public double getMax_speed() {
        return max_speed;
    }

    @Override
    public void setMax_speed(double max_speed) {
        this.max_speed = max_speed;
    }

    @Override
    public double getMax_speed_fft_id() {
        return max_speed_fft_id;
    }

    @Override
    public void setMax_speed_fft_id(double max_speed_fft_id) {
        this.max_speed_fft_id = max_speed_fft_id;
    }

    @Override
    public double getLocal_speed() {
        return local_speed;
    }

    @Override
    public void setLocal_speed(double local_speed) {
        this.local_speed = local_speed;
    }

    @Override
    public double getLocal_speed_fft_id() {
        return local_speed_fft_id;
    }

    @Override
    public void setLocal_speed_fft_id(double local_speed_fft_id) {
        this.local_speed_fft_id = local_speed_fft_id;
    }

    @Override
    public double getFirst_fft_id() {
        return first_fft_id;
    }

    @Override
    public void setFirst_fft_id(double first_fft_id) {
        this.first_fft_id = first_fft_id;
    }

    @Override
    public double getLast_fft_id() {
        return last_fft_id;
    }

    @Override
    public void setLast_fft_id(double last_fft_id) {
        this.last_fft_id = last_fft_id;
    }

    @Override
    public double getNumber_of_valid_ffts() {
        return number_of_valid_ffts;
    }

    /**
     * Accepts any double; nothing checks it against first_fft_id and last_fft_id or keeps the
     * fields consistent with each other.
     */
    @Override
    public void setNumber_of_valid_ffts(double number_of_valid_ffts) {
        this.number_of_valid_ffts = number_of_valid_ffts;
    }
}
