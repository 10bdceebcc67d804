/*
 * Holds one measurement's display values as a plain mutable bean. Count, speed, speed unit and
 * date are kept as strings, not parsed numbers or times. Boolean flags record whether pitch type,
 * throw type and video are available. Getters and setters read and write the fields directly with
 * no checks.
 */
package com.torledor.misa.core.data;

public class Measurement {
    /**
     * Nothing is initialised, so unset strings read as null, unset flags as false and the int as
     * 0.
     */
    private String count;
    private String pitch_type;
    /**
     * No code here ties this flag to pitch_type; callers set the value and the flag separately,
     * and throw_type works the same way.
     */
    private boolean pitch_type_available;
    private String throw_type;
    private boolean throw_type_available;
    /**
     * Stored and returned as is; nothing here resolves or checks it.
     */
    private int throw_type_drawable;
    private String speed_unit;
    private String speed;
    private String date;
    /**
     * Kept as a String with no format check.
     */
    private String uuid;
    private boolean video_available;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getPitch_type() {
        return pitch_type;
    }

    public void setPitch_type(String pitch_type) {
        this.pitch_type = pitch_type;
    }

    public boolean isThrow_type_available() {
        return throw_type_available;
    }

    public void setThrow_type_available(boolean throw_type_available) {
        this.throw_type_available = throw_type_available;
    }

    public String getThrow_type() {
        return throw_type;
    }

    public void setThrow_type(String throw_type) {
        this.throw_type = throw_type;
    }

    public String getSpeed_unit() {
        return speed_unit;
    }

    public void setSpeed_unit(String speed_unit) {
        this.speed_unit = speed_unit;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isPitch_type_available() {
        return pitch_type_available;
    }

    public void setPitch_type_available(boolean pitch_type_available) {
        this.pitch_type_available = pitch_type_available;
    }

    public int getThrow_type_drawable() {
        return throw_type_drawable;
    }

    public void setThrow_type_drawable(int throw_type_drawable) {
        this.throw_type_drawable = throw_type_drawable;
    }

    public boolean isVideo_available() {
        return video_available;
    }

    public void setVideo_available(boolean video_available) {
        this.video_available = video_available;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
