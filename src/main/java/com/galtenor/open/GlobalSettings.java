/*
 * Plain static fields holding their defaults; since they are reached by reflection, renaming a
 * field breaks that lookup.
 */
package com.galtenor.open;

/**
 * The app's SDK settings, read (and USE_HTTP_OR_HTTPS written) by reflection.
 */
public class GlobalSettings {
    // 0 mainland China, 1 Hong Kong, 2 Taiwan, 3 Singapore: must agree with the MainChId meta-data
    public static int SELECTED_AREA = 2;
    // 0 http, 1 https
    public static int USE_HTTP_OR_HTTPS = 0;
    public static boolean USE_BWBX = true;
    public static boolean AUTO_CHECK_NEWVER_ONSTART = true;
    // the app holds no android.support.v4.content.FileProvider
    public static boolean USE_REGENG = false;
}
