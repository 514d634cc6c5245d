// Stand-in for the SDK's main part (the update server delivers it): logs and keeps each intent it is started with.
package com.galtenor.lebian.main;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BGService extends Service {

    public static final String TAG = "LebianMain";

    // every intent received, oldest first
    public static final List<Intent> received = new ArrayList<Intent>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StringBuilder extras = new StringBuilder();
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.append(extras.length() == 0 ? "" : ", ").append(key).append('=').append(bundle.get(key));
            }
        }
        Log.i(TAG, "BGService.onStartCommand(action=" + (intent == null ? null : intent.getAction())
                + ", target=" + (intent == null ? null : intent.getStringExtra("target"))
                + ", extras={" + extras + "})");
        synchronized (received) {
            received.add(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
