/*
 * Runs the cache-cleaning job of CleanSystemCacheService and checks how it ends. Each test
 * launches and settles MainActivity, connects the service through StandInSettings, and then starts
 * a job in one of two ways: it taps the clean dialog's neutral button, or it broadcasts a clean
 * request on LocalBroadcastManager. StandInSettings.runUntil polls a condition until it holds or
 * the given limit passes, and returns whether it held. Results are read from global back actions,
 * toasts, the service's cleaning and interrupted fields, and the cache left per CacheStatsChecker.
 * The last three tests skip the job and hand node trees built by hand straight to the cleaners.
 */
package com.mh.appclean.Service;

import static com.mh.appclean.device.LaunchOnDevice.launch;
import static com.mh.appclean.device.LaunchOnDevice.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mh.appclean.GetInfo.CacheStatsChecker;
import com.mh.appclean.MainActivity;
import com.mh.appclean.R;
import com.mh.appclean.cache.CacheCleaner;
import com.mh.appclean.cache.LegacyCacheCleaner;
import com.mh.appclean.cache.PackageStorageCleaner;
import com.mh.appclean.device.StandInDevice;
import com.mh.appclean.device.StandInSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CleanJobTest {
    private MainActivity activity;
    private StandInSettings settings;
    /**
     * This is the instance StandInSettings connected. Tests read its cleaning and interrupted
     * fields and its performed global actions directly, so it is cast to the concrete service
     * type.
     */
    private CleanSystemCacheService service;

    @Before
    public void setUp() {
        // This runs before launch(), so the activity started next sees the installed device.
        StandInDevice.install();
        activity = launch().get();
        // Settling is needed before any clean-button tap: a tap before loading ends only toasts
        // the please-wait text and opens no dialog.
        settle(activity);
        settings = StandInSettings.connect(CleanSystemCacheService.class);
        service = (CleanSystemCacheService) settings.service();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the service's receiver leaves with it.
        service.onUnbind(new Intent());
    }

    /**
     * Taps the clean button, presses the dialog's neutral button, then idles the main looper so
     * work posted by that click runs before the caller checks anything.
     */
    private void autoClean() {
        activity.findViewById(R.id.clean_cache).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the broadcast the service listens for, with the mode in AccessibilityChose. CleanList
     * is added only when packages are passed, so request(1) sends no list extra at all.
     */
    private void request(int mode, String... packages) {
        Intent intent = new Intent("com.mh.appclean.CleanCacheMSG");
        intent.putExtra("AccessibilityChose", mode);
        if (packages.length > 0) {
            // The list is copied into a java.util.ArrayList because Arrays.asList returns a
            // different list class, which code casting the extra to ArrayList would reject.
            intent.putExtra("CleanList", new ArrayList<>(Arrays.asList(packages)));
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private long cacheLeft() {
        // Reads element 1 of the array from queryCacheStats() as the cache bytes still held on the
        // device. The tests compare it in bytes.
        return (long) new CacheStatsChecker(RuntimeEnvironment.getApplication()).queryCacheStats()[1];
    }

    private boolean backPressedTwice() {
        // Exactly two global actions is the finishing signal used below. The first test also
        // checks that both actions are GLOBAL_ACTION_BACK.
        return shadowOf(service).getGlobalActionsPerformed().size() == 2;
    }

    /**
     * Builds a fresh node with the given text and clickability and attaches it under parent
     * through the shadow. It returns the new node, so trees can be nested to any depth by passing
     * a returned node back in.
     */
    private static AccessibilityNodeInfo child(AccessibilityNodeInfo parent, String text, boolean clickable) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setClickable(clickable);
        shadowOf(parent).addChild(node);
        return node;
    }

    private boolean toasted(int text) {
        // equals is called on the resource string, so a missing latest toast (null) gives false
        // instead of throwing.
        return service.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoCleanClearsEachLargeCacheThroughTheSettingsScreens() {
        autoClean();
        // The job has up to 30000 of runUntil's limit to reach both back presses.
        assertTrue(settings.runUntil(this::backPressedTwice, 30000));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        // After the run, (32 + 16) * 1024 = 49152 bytes of cache remain. These are the caches the
        // auto run does not clear.
        assertEquals((32 + 16) * 1024, cacheLeft());
    }

    @Test
    public void aScreenThatNeverAnswersEndsTheJobAfterItsTimeout() {
        // With answering off, the screens never respond. No back press is made, and the job can
        // end only through its own timeout, which the termination toast shows.
        settings.setAnswering(false);
        autoClean();
        assertTrue(settings.runUntil(() -> toasted(R.string.clean_cache_job_termination), 30000));
        assertEquals(Collections.emptyList(), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void homeStopsTheJobAndASecondRequestWaits() {
        settings.setAnswering(false);
        autoClean();
        // The test waits for interrupted to turn false, which it takes as the job having started.
        // The next tap then meets a job that is still running.
        assertTrue(settings.runUntil(() -> !service.interrupted, 5000));
        autoClean();
        assertEquals("Job is running please wait", ShadowToast.getTextOfLatestToast());
        // A HOME key-down given to the service stops the running job, which then shows the same
        // termination toast as a timeout.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(settings.runUntil(() -> toasted(R.string.clean_cache_job_termination), 5000));
    }

    @Test
    public void legacyModeClearsTheListedCaches() {
        request(0, "com.example.chat", "com.example.notes");
        assertTrue(settings.runUntil(this::backPressedTwice, 30000));
        // The expected remainder is 512 * 1024 + 49152 = 573440 bytes, which is 524288 more than
        // the auto run leaves, since only the two listed packages are cleaned.
        assertEquals(512 * 1024 + (32 + 16) * 1024, cacheLeft());
    }

    @Test
    public void storageModeTapsItsTargetOnTheManageStorageScreenAndEnds() {
        StandInDevice.installApp("QQ", "com.example.qq", false, 1024 * 1024, 1024 * 1024, 0);
        request(1);
        // Mode 1 carries no CleanList. The job counts as done once cleaning and interrupted are
        // both true.
        assertTrue(settings.runUntil(() -> service.cleaning && service.interrupted, 10000));
        // A condition that never holds just runs the device on for another 500. After that, Clear
        // cache must still be on screen and interrupted must still be set, so nothing tapped late.
        settings.runUntil(() -> false, 500);
        assertTrue(settings.find("Clear cache") != null);
        assertTrue(service.interrupted);
    }

    @Test
    public void aStorageEntryThatCannotBeTappedInAOneChildWindowIsLeftAlone() {
        // The tree is a root with one child page holding a clickable Force stop entry and a
        // Storage entry that cannot be clicked. scanNode must start no clean, so cleaning stays
        // false.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo page = child(root, null, false);
        child(page, "Force stop", true);
        child(page, "Storage", false);
        new CacheCleaner(service).scanNode(root);
        assertFalse(service.cleaning);
    }

    @Test
    public void storageModeTapsOnlyARowWhoseTextIsItsTarget() {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        // There are two clickable candidates: one whose content description is QQ, and a row whose
        // only child has the text QQ. cleanPackages(null) must click the row alone.
        AccessibilityNodeInfo described = child(root, null, true);
        described.setContentDescription("QQ");
        AccessibilityNodeInfo row = child(root, null, true);
        child(row, "QQ", false);
        shadowOf(service).setRootInActiveWindow(root);
        // The root is placed as the active window first, and this content-changed event is
        // delivered before the cleaner runs.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        new PackageStorageCleaner(service).cleanPackages(null);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).getPerformedActions());
        assertEquals(Collections.emptyList(), shadowOf(described).getPerformedActions());
    }

    @Test
    public void bothCleanersTapTheStorageRowBesideAnEntryFoundByItsDescription() {
        // Here Storage is found only as a content description on a node that cannot be clicked.
        // The clickable sibling row holding the Storage text takes the tap. Each cleaner clicks it
        // once, so two ACTION_CLICKs are recorded in order.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        child(root, "Force stop", true);
        child(root, null, false).setContentDescription("Storage");
        AccessibilityNodeInfo row = child(root, null, true);
        child(row, "Storage", false);
        new CacheCleaner(service).scanNode(root);
        new LegacyCacheCleaner(service).handleNode(root);
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_CLICK),
                shadowOf(row).getPerformedActions());
    }
}
