package com.galtenor.lebian.base;

import android.app.Application;
import android.content.Context;
import android.net.*;
import android.net.NetworkInfo.State;
import android.net.wifi.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static com.galtenor.lebian.base.NetworkUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    void net(int type, State state) {
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test public void connectedAndWifiExcludingHotspotsAndMeteredNetworks() {
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(w);
        shadowOf(w).setSSID("Home");
        cm.setActiveNetworkInfo(null);
        assertFalse(isConnected(app) || isWifi(app));
        net(1, State.DISCONNECTED);
        assertFalse(isConnected(app) || isWifi(app));
        net(0, State.CONNECTED);
        assertTrue(isConnected(app));
        assertFalse(isWifi(app));
        net(1, State.CONNECTED);
        assertTrue(isWifi(app));
        for (String ssid : new String[]{"*Bob's IPHONE_", "ExampleWifiA", "ExampleWifiB"}) {
            shadowOf(w).setSSID(ssid);
            assertFalse(ssid, isWifi(app));
        }
        shadowOf(w).setSSID("Home");
        w.setMeteredHint(true);
        assertFalse(isWifi(app));
    }
}
