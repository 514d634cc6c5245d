/*
 * Gives the app one static entry point, which asks BaseService through BaseUtil to run its launch
 * check.
 */
package com.galtenor.lebian;

import android.content.Context;
import android.content.Intent;

import com.galtenor.lebian.base.BaseService;
import com.galtenor.lebian.base.BaseUtil;

public class LebianSdk {

    /**
     * The private constructor leaves only the static method in use.
     */
    private LebianSdk() {
    }

    /**
     * Starts the launch check of BaseService (from=1).
     */
    public static void twiceLoad(Context context) {
        Intent intent = new Intent(context, BaseService.class);
        intent.putExtra("from", 1);
        BaseUtil.startService(intent, context);
    }
}
