/*
 * Binder that carries an AssistService reference, which code in the same package reads directly
 * through its field.
 */
package com.galtenor.lebian.base;

import android.os.Binder;

public final class AssistServiceBinder extends Binder {

    final AssistService service;

    public AssistServiceBinder(AssistService service) {
        this.service = service;
    }

}
