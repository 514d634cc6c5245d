/*
 * A bound-only service: each onBind returns a new AssistServiceBinder built around this service.
 */
package com.galtenor.lebian.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AssistService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AssistServiceBinder(this);
    }
}
