/*
 * Robolectric tests of MainActivity's Google Play purchase path as Unity sees it. Each test starts
 * a fresh MainActivity whose Unity object is named "G", opens its own BillingClient, and records
 * the purchases already owned; tearDown consumes only those added since. news() drains the main
 * looper and returns only the Unity messages that arrived since its previous call, and sent()
 * rebuilds the exact message expected for a purchase.
 */
package com.calleno.esgame;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.galtenor.lebian.TestState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Goods ids are appended to this prefix as two digits: goods id "1" buys S + "01", that is
     * com.cyfun.endlessstrike.10001.
     */
    static final String S = "com.cyfun.endlessstrike.100";
    ActivityController<MainActivity> ac;
    MainActivity a;
    BillingClient client;
    List<Purchase> before;
    /**
     * How many Unity messages news() has already returned.
     */
    int seen;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        a.setUnityGameObjectName("G");
        // Drains the messages from setup and naming, so a test's first news() sees only what the
        // test itself caused.
        news();
        client = BillingClient.newBuilder(a).setListener((c, p) -> {}).build();
        before = owned();
    }

    @After
    public void tearDown() throws Exception {
        // Purchase equality against the list taken in setUp decides which purchases are new and
        // get consumed.
        for (Purchase p : owned())
            if (!before.contains(p)) client.consumeAsync(token(p), (c, t) -> {});
    }

    List<Purchase> owned() {
        return client.queryPurchases(INAPP).getPurchasesList();
    }

    static String token(Purchase p) throws Exception {
        return new JSONObject(p.getOriginalJson()).getString("purchaseToken");
    }

    List<String> news() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> m = TestState.unityMessages();
        // Only the messages past seen are returned: with 3 seen and 5 present, messages 3 and 4,
        // after which seen becomes 5.
        List<String> r = new ArrayList<>(m.subList(seen, m.size()));
        seen = m.size();
        return r;
    }

    List<String> logs() {
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("unity.support")) l.add(i.msg);
        return l;
    }

    void pay(String id, String order) {
        // Only the goods id and the order id vary; the order id comes back as the purchase's
        // developerPayload.
        a.requestPay(id, "n", "d", "q", order, "", "", "1", "1", "1", "s", "1", "r", "1", "0", "0", "1", "", "0");
    }

    static String sent(Purchase p) {
        // Purchase JSON, signature and a small SKU JSON joined by '|', sent as
        // handleGooglePlayPurchase to object G.
        return "G handleGooglePlayPurchase " + p.getOriginalJson() + "|" + p.getSignature()
                + "|{\"productId\":\"" + p.getSku() + "\",\"type\":\"inapp\"}";
    }

    @Test
    public void startQueriesTheWholeCatalogue() {
        // Launch is expected to query all 12 catalogue SKUs and log each one's details.
        assertTrue(logs().contains("responseCode:0 skuList size:12"));
        for (String n : "01 02 03 04 05 06 07 08 09 21 22 23".split(" "))
            assertTrue(n, logs().contains("SkuDetails: {\"productId\":\"" + S + n + "\",\"type\":\"inapp\"}"));
    }

    @Test
    public void payUnpaidPaidOwnedAndConsumed() throws Exception {
        pay("1", "o1");
        // With no payNextFlow, the flow is expected to end in onPayCancel with zeroed ids, not the
        // order passed in.
        assertEquals(Arrays.asList("G onPayCancel {\"cpOrderId\":\"0\", \"orderId\":\"0\",\"extraParam\":\"\"}"), news());
        BillingClient.payNextFlow(S + "01");
        pay("1", "o2");
        List<String> got = news();
        // The new purchase is expected at index before.size(), after the purchases owned at setup.
        Purchase p = owned().get(before.size());
        assertEquals(S + "01", p.getSku());
        assertEquals("o2", new JSONObject(p.getOriginalJson()).getString("developerPayload"));
        assertEquals(Arrays.asList(sent(p)), got);
        // Paying again for an owned, unconsumed SKU is expected to re-send the same purchase
        // rather than start a new one.
        pay("1", "o3");
        assertEquals(Arrays.asList(sent(p)), news());
        a.ConsumeToken(token(p));
        assertEquals(before, owned());
        // Once the purchase is consumed, a pause and resume is expected to send nothing.
        ac.pause().resume();
        assertEquals(Arrays.asList(), news());
    }

    @Test
    public void unknownGoodsIdIsLoggedOnly() {
        pay("99", "o");
        assertEquals(Arrays.asList(), news());
        // An unknown goods id produces no Unity message, only a log line.
        assertTrue(logs().contains("onPurchasesUpdated() got unknown resultCode: 5"));
    }

    @Test
    public void resumeSendsEveryOwnedPurchaseButLabyrinth() {
        BillingClient.payNextFlow(S + "02");
        pay("2", "o");
        BillingClient.payNextFlow(S + "21");
        pay("21", "o");
        BillingClient.payNextFlow("com.vsg.labyrinth.10014");
        // The labyrinth SKU is bought straight through the test's client rather than through
        // requestPay.
        client.launchBillingFlow(a, BillingFlowParams.newBuilder().setSku("com.vsg.labyrinth.10014").setType(INAPP).build());
        news();
        List<Purchase> own = owned();
        assertEquals(before.size() + 3, own.size());
        ac.pause().resume();
        List<String> want = new ArrayList<>();
        // Every owned purchase, including earlier ones, is expected in owned() order on resume,
        // except SKUs starting with com.vsg.
        for (Purchase p : own) if (!p.getSku().startsWith("com.vsg")) want.add(sent(p));
        assertEquals(want, news());
    }
}
