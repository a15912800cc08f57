package com.jalvibex.library;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessUtilsTest {
    @Test
    public void theAppsOwnProcessIsTheMainProcess() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ProcessUtils.isMainProcess(context));
    }
}
