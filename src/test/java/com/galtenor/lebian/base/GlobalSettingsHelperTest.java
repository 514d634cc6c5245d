/*
 * Checks that GlobalSettingsHelper reads GlobalSettings fields by name, and what it returns for
 * names it cannot read.
 */
package com.galtenor.lebian.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.lebian.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsHelperTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void readsSettingsByNameWithDefaults() {
        Context c = RuntimeEnvironment.getApplication();
        // 2 and 0 are also the values BaseUtilTest restores after each test.
        assertEquals(2, GlobalSettingsHelper.getGlobalInt(c, "SELECTED_AREA"));
        assertEquals(0, GlobalSettingsHelper.getGlobalInt(c, "USE_HTTP_OR_HTTPS"));
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(c, "USE_BWBX", false));
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(c, "AUTO_CHECK_NEWVER_ONSTART", false));
        assertFalse(GlobalSettingsHelper.getGlobalBoolean(c, "USE_REGENG", true));
        // An unknown name gives 0 as an int and the given default as a boolean; the int setting
        // SELECTED_AREA, read as a boolean with default true, also gives true.
        assertEquals(0, GlobalSettingsHelper.getGlobalInt(c, "NO_SUCH"));
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(c, "NO_SUCH", true));
        assertTrue(GlobalSettingsHelper.getGlobalBoolean(c, "SELECTED_AREA", true));
    }
}
