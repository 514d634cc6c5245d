/*
 * Checks the two preference wrappers under Robolectric: the static PreferencesHelper, keyed by
 * module name, and the instance-based PreferenceHelper. The module test shows that each module
 * name is its own SharedPreferences file, that getAll returns every value as a string, and that
 * remove and clear only touch the module they name.
 */
package com.galtenor.lebian.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.lebian.TestState;
import com.galtenor.lebian.base.PreferenceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * B is also the SharedPreferences file name, as the direct read below shows.
     */
    private static final String B = PreferencesHelper.MODULE_BASE, U = PreferencesHelper.MODULE_USERINFO;
    private Context c;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        c = RuntimeEnvironment.getApplication();
    }

    @Test
    public void moduleStoresKeepValuesPerModule() {
        PreferencesHelper.putString(c, B, "s", "v");
        PreferencesHelper.putInt(c, B, "i", 3);
        PreferencesHelper.putLong(c, B, "l", 4L);
        PreferencesHelper.putBoolean(c, B, "b", true);
        PreferencesHelper.putString(c, U, "s", "u");
        // Reading the file directly shows that values are stored under the module name itself.
        assertEquals("v", c.getSharedPreferences(B, 0).getString("s", null));
        assertEquals("v", PreferencesHelper.getString(c, B, "s", null));
        assertEquals(3, PreferencesHelper.getInt(c, B, "i", 0));
        assertEquals(4L, PreferencesHelper.getLong(c, B, "l", 0));
        assertTrue(PreferencesHelper.getBoolean(c, B, "b", false));
        // U has no i, so the default 7 comes back: values are kept apart per module.
        assertEquals(7, PreferencesHelper.getInt(c, U, "i", 7));
        // getAll turns every value into a string, so 3, 4L and true come back as "3", "4" and
        // "true".
        Map<String, String> all = new HashMap<String, String>();
        all.put("s", "v");
        all.put("i", "3");
        all.put("l", "4");
        all.put("b", "true");
        assertEquals(all, PreferencesHelper.getAll(c, B));
        PreferencesHelper.remove(c, B, "s");
        // A null key is accepted without throwing.
        PreferencesHelper.remove(c, B, null);
        assertEquals("d", PreferencesHelper.getString(c, B, "s", "d"));
        PreferencesHelper.clear(c, B);
        assertTrue(PreferencesHelper.getAll(c, B).isEmpty());
        assertEquals(Collections.singletonMap("s", "u"), PreferencesHelper.getAll(c, U));
        // lebian_other is not among the modules used above: remove with it does not throw, but
        // getString with it throws NullPointerException.
        PreferencesHelper.remove(c, "lebian_other", null);
        assertThrows(NullPointerException.class, () -> PreferencesHelper.getString(c, "lebian_other", "s", "d"));
    }

    @Test
    public void preferenceHelperPutGet() {
        // put returns true. A second instance on the same name still reads the value, so values
        // are not held per instance.
        assertTrue(new PreferenceHelper(c, "lebian_base").put("k", "v"));
        PreferenceHelper p = new PreferenceHelper(c, "lebian_base");
        assertEquals("v", p.get("k"));
        assertNull(p.get("x"));
        assertTrue(p.put("n", 5) && p.put("b", true));
        // get keeps each value's type, so it returns Integer 5 and Boolean true.
        assertEquals(5, p.get("n"));
        assertEquals(true, p.get("b"));
    }
}
