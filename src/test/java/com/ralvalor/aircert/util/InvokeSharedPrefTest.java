/*
 * Checks that InvokeSharedPref returns the result code stored under a time-string key and returns
 * null for a key that was never stored.
 */
package com.ralvalor.aircert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvokeSharedPrefTest {

    @Test
    public void keepsAResultUnderItsTime() {
        Context context = RuntimeEnvironment.getApplication();
        InvokeSharedPref.putResult(context, "1700000000000", "0");
        assertEquals("0", InvokeSharedPref.getResult(context, "1700000000000"));
        assertNull(InvokeSharedPref.getResult(context, "1"));
    }
}
