/*
 * Checks that ForwardActivity finishes on every launch and forwards its "param" intent as an
 * activity, service or broadcast, according to "method".
 */
package com.galtenor.lebian.base;

import android.app.Application;
import android.content.Intent;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {
    @Test public void forwardsByMethodAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        for (int m = 0; m < 5; m++) {
            // m gives methods 1, 1, 2, 3, 0; the first run has no param, and a1 to a3 must come
            // out as an activity, a service and a broadcast, while the other runs only have to
            // finish.
            Intent i = new Intent().putExtra("method", m == 0 ? 1 : m % 4);
            if (m > 0) i.putExtra("param", new Intent("a" + m).setClassName(app, "X"));
            assertTrue(Robolectric.buildActivity(ForwardActivity.class, i).setup().get().isFinishing());
        }
        assertEquals("a1", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("a2", shadowOf(app).getNextStartedService().getAction());
        assertEquals("a3", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
