// Stand-in for the SDK's main part (the update server delivers it): logs and keeps each switch to the full resources.
package com.galtenor.lebian.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GameUtil {

    public static final String TAG = "LebianMain";

    public static int lastType;
    public static Bundle lastBundle;

    public static void switchToDownloadFullRes(Context context, int type, Bundle bundle) {
        Log.i(TAG, "GameUtil.switchToDownloadFullRes(type=" + type + ", bundle=" + bundle + ")");
        lastType = type;
        lastBundle = bundle;
    }
}
