/*
 * Process-wide static settings: four activity class slots, a general-app flag that starts false, a
 * server URL and a preferences name.
 */
package com.torledor.misa.core.Helper;

public class Constants {

    public static Class<?> MainActivityClass;
    public static Class<?> LoginActivityClass;
    public static Class<?> CameraActivityClass;
    public static Class<?> PlayVideoActivityClass;


    public static boolean GeneralApp = false;
    /**
     * Used as the POST URL prefix in SendDataToServerTask and null until something assigns it.
     */
    public static String ParseUrl;

    public static final String PREFS_NAME = "TorledorPrefs";

}
