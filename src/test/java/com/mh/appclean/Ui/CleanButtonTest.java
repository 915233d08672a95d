/*
 * Tests the clean-cache button and the status text beside it, from launch onward. While sizes
 * load, the status reads Calculating and a tap toasts PleaseWait; afterwards it shows the device
 * cache total. When only small caches exist, the status is empty and a tap toasts CacheIsEmpty.
 * Otherwise a tap opens a dialog whose positive button opens storage settings. The next tap opens
 * a prompt instead. The neutral button asks for the accessibility service when it is off.
 */
package com.mh.appclean.Ui;

import static com.mh.appclean.device.LaunchOnDevice.launch;
import static com.mh.appclean.device.LaunchOnDevice.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.mh.appclean.MainActivity;
import com.mh.appclean.R;
import com.mh.appclean.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CleanButtonTest {

    @Before
    public void setUp() {
        StandInDevice.install();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.cache_size_textview)).getText().toString();
    }

    /**
     * The reset comes first, so the returned dialog is the one this click opened, or null if it
     * opened none.
     */
    private static AlertDialog clickClean(MainActivity activity) {
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.clean_cache).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Skips started intents that have no action and returns the first action found.
     */
    private static String nextAction(MainActivity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getAction() == null);
        return intent.getAction();
    }

    @Test
    public void statusShowsCalculatingThenTheDeviceCacheTotal() {
        Object stats = shadowOf((StorageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_STATS_SERVICE));
        MainActivity activity;
        // The test relies on the background size lookup needing this same monitor. While it is
        // held, the activity still shows Calculating and a tap only toasts PleaseWait. Releasing
        // it before settle lets loading finish.
        synchronized (stats) {
            activity = launch().get();
            assertEquals(activity.getString(R.string.Calculating), status(activity));
            activity.findViewById(R.id.clean_cache).performClick();
            assertEquals(activity.getString(R.string.PleaseWait), ShadowToast.getTextOfLatestToast());
        }
        settle(activity);
        assertEquals("10.55MB", status(activity));
    }

    @Test
    public void cleanButtonWithOnlySmallCachesSaysThereIsNone() {
        // With the stats cleared and only a small-cache app added, the status stays empty and the
        // button toasts CacheIsEmpty instead of opening a dialog.
        shadowOf((StorageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_STATS_SERVICE)).clearStorageStats();
        StandInDevice.installApp("Books", "com.example.books", false, 1024 * 1024, 1024 * 1024, 10 * 1024);
        MainActivity activity = launch().get();
        settle(activity);
        assertEquals("", status(activity));
        activity.findViewById(R.id.clean_cache).performClick();
        assertEquals(activity.getString(R.string.CacheIsEmpty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanDialogJumpsToStorageSettingsThenExplains() {
        MainActivity activity = launch().get();
        settle(activity);
        AlertDialog dialog = clickClean(activity);
        assertEquals("Clean up 10.55MB of system cache",
                shadowOf(dialog).getTitle().toString());
        // The positive button jumps to internal storage settings. nextAction skips the intents
        // without an action started at launch.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, nextAction(activity));

        // The next tap on the clean button opens a Prompt dialog with CleanUpInfo in place of the
        // sized title.
        dialog = clickClean(activity);
        assertEquals(activity.getString(R.string.Prompt), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.CleanUpInfo), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void autoCleanWithTheServiceOffAsksToTurnItOn() {
        MainActivity activity = launch().get();
        settle(activity);
        // The service is not connected in this test, so the neutral choice toasts a request and
        // opens accessibility settings.
        click(clickClean(activity), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.request_open_accessibility_service), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextAction(activity));
    }
}
