/*
 * Forwards every broadcast the receiver gets to BaseService after logging its action, so the
 * decision about what to do with it is left to the service.
 */
package com.galtenor.lebian.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtenor.lebian.log.Logger;

/**
 * Hands each broadcast it gets to BaseService (from=2, the broadcast as extra "intent").
 */
public class BaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("BaseReceiver", "action=" + intent.getAction());
        Intent service = new Intent(context, BaseService.class);
        service.putExtra("from", 2);
        // The whole broadcast goes along as a Parcelable extra, so the service sees its action and
        // its extras.
        service.putExtra("intent", intent);
        BaseUtil.startService(service, context);
    }
}
