/*
 * Checks NetworkUtil under Robolectric in two ways. The first sends HTTP requests to a local
 * UpdateServer whose domain is stored as sDomain, which is where BaseUtil builds its URL root
 * from. The second drives isConnected and isWifi through a shadowed active network and a shadowed
 * Wi-Fi connection. The second test shows that isWifi needs a connected Wi-Fi network, and is also
 * false for some SSIDs and for a metered network.
 */
package com.galtenor.lebian.base;

import static com.galtenor.lebian.base.NetworkUtil.isConnected;
import static com.galtenor.lebian.base.NetworkUtil.isWifi;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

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
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test, so each test gets its own shadow, through which
     * it sets the active network.
     */
    ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void requestReachesTheStoredDomain() throws Exception {
        Files.write(dir.newFile("a.txt").toPath(), "body".getBytes());
        // The server serves the temporary folder, so a.txt exists there and b.txt does not.
        UpdateServer server = new UpdateServer(dir.getRoot());
        String root;
        try {
            PreferencesHelper.putString(app, "lebian_module_base", "sDomain", server.getDomain());
            root = BaseUtil.getInstance(app).getUrlRoot();
            assertEquals("http://" + server.getDomain(), root);
            ResultHolder r = NetworkUtil.request(root + "a.txt", app);
            assertEquals(200, r.code);
            assertEquals("body", r.body);
            // A missing file gives status 404 and a null body.
            r = NetworkUtil.request(root + "b.txt", app);
            assertEquals(404, r.code);
            assertNull(r.body);
        } finally {
            server.stop();
        }
        // Once the server has stopped, request reports code -1 instead of throwing.
        assertEquals(-1, NetworkUtil.request(root + "a.txt", app).code);
    }

    /**
     * Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE.
     */
    void net(int type, State state) {
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test
    public void connectedAndWifiExcludingHotspotsAndMeteredNetworks() {
        // A Wi-Fi connection with SSID Home is installed up front, so isWifi then depends on the
        // active network and later on the SSID and the metered hint.
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(w);
        shadowOf(w).setSSID("Home");
        cm.setActiveNetworkInfo(null);
        // With no active network, neither check holds.
        assertFalse(isConnected(app) || isWifi(app));
        net(1, State.DISCONNECTED);
        assertFalse(isConnected(app) || isWifi(app));
        // A connected mobile network counts as connected but not as Wi-Fi.
        net(0, State.CONNECTED);
        assertTrue(isConnected(app));
        assertFalse(isWifi(app));
        net(1, State.CONNECTED);
        assertTrue(isWifi(app));
        // Each of these SSIDs must make isWifi false even on a connected Wi-Fi network; the SSID
        // is the failure message.
        for (String ssid : new String[]{"*Bob's IPHONE_", "ExampleWifiA", "ExampleWifiB"}) {
            shadowOf(w).setSSID(ssid);
            assertFalse(ssid, isWifi(app));
        }
        shadowOf(w).setSSID("Home");
        // With the SSID back to Home, a metered hint alone makes isWifi false.
        w.setMeteredHint(true);
        assertFalse(isWifi(app));
    }
}
