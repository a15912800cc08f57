package com.jalvibex.library.shared.trackers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.jalvibex.library.JalvibexContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JalvibexTrackerNfcTest {
    @Test
    public void forcedQueryShowsNfcToggledAfterTheFirstQuery() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        JalvibexContextProvider.setApplication(application);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(application);
        shadowOf(adapter).setEnabled(true);

        JalvibexTrackerNfc tracker = JalvibexTrackerNfc.getInstance();
        assertEquals(JalvibexTrackerNfc.NfcState.On, tracker.getNfcConnectionInfo(true).getState());

        shadowOf(adapter).setEnabled(false);
        assertEquals(JalvibexTrackerNfc.NfcState.Off, tracker.getNfcConnectionInfo(true).getState());
    }
}
