/*
 * Formats a millisecond count as a clock-style duration string, zero-padding each field to two
 * digits and leaving out the hours field when it is zero.
 */
package com.torledor.misa.core.client.controls;

class Format {

    /**
     * Truncates to whole seconds first, e.g. 3725999 ms gives 3725 s, then 1 h, 2 min, 5 s, so
     * "01:02:05"; 65000 ms gives "01:05". Hours are not capped, so 100 h prints three digits.
     */
    public static String duration(long miliseconds) {
        long totalSeconds = miliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds - hours * 3600) / 60;
        long seconds = totalSeconds - (hours * 3600 + minutes * 60);
        String durationValue;
        if (hours == 0) {
            durationValue = Format.asTwoDigit(minutes) + ":" + Format.asTwoDigit(seconds);
        } else {
            durationValue = Format.asTwoDigit(hours) + ":" + Format.asTwoDigit(minutes) + ":" + Format.asTwoDigit(seconds);
        }

        return durationValue;
    }

    /**
     * Pads with a single leading "0" below ten, e.g. 7 becomes "07"; values of ten or more are
     * printed unchanged.
     */
    private static String asTwoDigit(long number) {
        String value = "";
        if (number < 10)
            value = "0";

        value = value + String.valueOf(number);

        return value;
    }
}
