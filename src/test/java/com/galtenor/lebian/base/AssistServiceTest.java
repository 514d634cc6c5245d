/*
 * Checks that the manifest declares AssistService, and that binding to it returns a binder whose
 * service field is the very instance that answered the bind.
 */
package com.galtenor.lebian.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import com.galtenor.lebian.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistServiceTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void bindHandsBackTheService() {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(c, AssistService.class);
        // Resolves only if the manifest declares the service.
        assertNotNull(c.getPackageManager().resolveService(i, 0));
        AssistService s = Robolectric.buildService(AssistService.class, i).create().get();
        assertSame(s, ((AssistServiceBinder) s.onBind(i)).service);
    }
}
