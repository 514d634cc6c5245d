/*
 * Robolectric tests of the launch-time configuration check that BaseService runs for from=1: each
 * fault it finds (missing permissions, a mismatched area, missing meta-data, a foreign provider
 * authority) starts a PromptActivity intent. check() runs the service and collects the activity
 * intents it started. The prompt test then opens each prompt, reads its title and text, and closes
 * it through its button.
 */
package com.galtenor.lebian.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.lebian.TestState;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.open.GlobalSettings;
import com.galtenor.open.PromptActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchCheckTest {
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        ctx = RuntimeEnvironment.getApplication();
        // no update query: the check runs without a server
        PreferencesHelper.putLong(ctx, "lebian_module_base", "last_chksdk", System.currentTimeMillis());
    }

    private List<Intent> check() {
        Robolectric.buildService(BaseService.class).create().get()
                .onHandleIntent(new Intent(ctx, BaseService.class).putExtra("from", 1));
        List<Intent> started = new ArrayList<Intent>();
        // Each popped intent is put at the front, which reverses the order in which they are
        // popped.
        for (Intent i; (i = shadowOf(ctx).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started;
    }

    @Test
    public void shippedConfigurationReportsNothing() {
        assertEquals(new ArrayList<Intent>(), check());
    }

    @Test
    public void faultsOpenThePromptWhichShowsThemAndCloses() {
        // Removing WAKE_LOCK, blanking LEBIAN_SECID and choosing area 0 produce three prompts.
        PackageInfo pi = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        List<String> perms = new ArrayList<String>(Arrays.asList(pi.requestedPermissions));
        perms.remove("android.permission.WAKE_LOCK");
        pi.requestedPermissions = perms.toArray(new String[0]);
        PreferencesHelper.putString(ctx, "lebian_module_extractinfo", "LEBIAN_SECID", "");
        // A static field, so it is reset in finally even if the check throws.
        GlobalSettings.SELECTED_AREA = 0;
        List<Intent> started;
        try {
            started = check();
        } finally {
            GlobalSettings.SELECTED_AREA = 2;
        }
        List<String> got = new ArrayList<String>();
        for (Intent i : started) {
            assertEquals(PromptActivity.class.getName(),
                    ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
            // errMsg is used when present, otherwise errContent.
            String content = i.hasExtra("errMsg") ? i.getStringExtra("errMsg") : i.getStringExtra("errContent");
            got.add(i.getIntExtra("dialogtype", 0) + " " + i.getIntExtra("mergeErrType", 0) + " " + content);
            Activity a = Robolectric.buildActivity(PromptActivity.class, i).setup().get();
            // The prompt's first content child holds its text at index 0 and its close button at
            // index 1, and the click must finish the activity.
            ViewGroup box = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            String shown = a.getTitle() + "|" + ((TextView) box.getChildAt(0)).getText();
            got.add(shown);
            box.getChildAt(1).performClick();
            assertTrue(a.isFinishing());
        }
        // The area prompt also carries the MainChId it was checked against.
        assertEquals(800101, started.get(1).getIntExtra("MainChId", 0));
        assertEquals(Arrays.asList(
                "6 1 \r\nandroid.permission.WAKE_LOCK",
                "Permissions missing|AndroidManifest.xml lacks these permissions:\r\nandroid.permission.WAKE_LOCK",
                "6 4 LBConfig.AREA_OVS or LBConfig.AREA_TW",
                "Area does not match MainChId|MainChId 800101 needs the area LBConfig.AREA_OVS or LBConfig.AREA_TW",
                "13 0 LEBIAN_SECID",
                "Meta-data missing|AndroidManifest.xml lacks the meta-data LEBIAN_SECID"), got);
    }

    @Test
    public void noPermissionsOrAnAuthorityWithoutMarkerAreReported() {
        PackageInfo pi = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        // No permissions at all, plus a provider whose authority does not match the expected form,
        // produce two reports.
        pi.requestedPermissions = null;
        ProviderInfo p = new ProviderInfo();
        p.name = "com.galtenor.lebian.Provider";
        p.authority = "other.auth";
        p.packageName = pi.packageName;
        p.applicationInfo = pi.applicationInfo;
        pi.providers = new ProviderInfo[]{p};
        List<Intent> started = check();
        // The content starts with "\r\n", so splitting leaves an empty first piece; "\r\nA\r\nB",
        // for example, splits into 3 pieces for 2 names, hence the minus 1, with 7 permissions
        // expected.
        assertEquals(7, started.get(0).getStringExtra("errContent").split("\r\n").length - 1);
        assertEquals("\r\nother.auth", started.get(1).getStringExtra("errContent"));
    }

    @Test
    public void lowMainChIdAgainstOverseasAreaAsksForChina() {
        // A MainChId of 100 with the shipped area 2 yields a prompt asking for LBConfig.AREA_CN.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.putInt("MainChId", 100);
        assertEquals("LBConfig.AREA_CN", check().get(0).getStringExtra("errContent"));
    }
}
