package com.galtenor.lebian.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.galtenor.lebian.TestState;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.lebian.server.UpdateServer;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void requestReachesTheStoredDomain() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Files.write(dir.newFile("a.txt").toPath(), "body".getBytes());
        UpdateServer server = new UpdateServer(dir.getRoot());
        String root;
        try {
            PreferencesHelper.putString(c, "lebian_module_base", "sDomain", server.getDomain());
            root = BaseUtil.getInstance(c).getUrlRoot();
            assertEquals("http://" + server.getDomain(), root);
            ResultHolder r = NetworkUtil.request(root + "a.txt", c);
            assertEquals(200, r.code);
            assertEquals("body", r.label);
            r = NetworkUtil.request(root + "b.txt", c);
            assertEquals(404, r.code);
            assertNull(r.label);
        } finally {
            server.stop();
        }
        assertEquals(-1, NetworkUtil.request(root + "a.txt", c).code);
    }
}
