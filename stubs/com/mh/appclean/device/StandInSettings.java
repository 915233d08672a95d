/*
 * Stand-in device: the system Settings app and the accessibility framework around the app's
 * accessibility service. It connects the service as Android does when the user enables it, takes
 * the settings screens that a clean job starts, shows each as the active window's node tree and
 * hands the window events to the service. A tapped Storage entry or app row opens that app's
 * storage page, whose Clear cache button clears the app's cache.
 */
package com.mh.appclean.device;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

public class StandInSettings {
    private final AccessibilityService service;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean answering = true;

    private StandInSettings(AccessibilityService service) {
        this.service = service;
    }

    /** Enables the service in the secure settings, creates it and connects it. */
    public static <T extends AccessibilityService> StandInSettings connect(Class<T> serviceClass) {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + serviceClass.getName());
        T service = Robolectric.setupService(serviceClass);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return new StandInSettings(service);
    }

    public AccessibilityService service() {
        return service;
    }

    /** When false, the screens that the job opens never show their content. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Runs the main thread, answering the screens that the job opens, until done or timeout. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && answering) {
                open(intent);
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    private void open(Intent intent) {
        if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())) {
            show(detailsPage(intent.getData().getSchemeSpecificPart()));
        } else if ("android.intent.action.MANAGE_PACKAGE_STORAGE".equals(intent.getAction())) {
            show(manageStoragePage());
        }
    }

    private void show(AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

    private AccessibilityNodeInfo detailsPage(final String packageName) {
        AccessibilityNodeInfo root = node(null, null, false, 0, 0, 1080, 1920);
        node(root, packageName, false, 0, 100, 1080, 200);
        node(root, "Force stop", true, 0, 300, 540, 420);
        node(root, "Uninstall", true, 540, 300, 1080, 420);
        AccessibilityNodeInfo storageRow = node(root, null, true, 0, 600, 1080, 760);
        node(storageRow, "Storage", false, 40, 620, 600, 700);
        shadowOf(storageRow).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                mainHandler.post(() -> show(storagePage(packageName)));
            }
            return true;
        });
        return root;
    }

    private AccessibilityNodeInfo storagePage(final String packageName) {
        AccessibilityNodeInfo root = node(null, null, false, 0, 0, 1080, 1920);
        node(root, "Storage", false, 0, 100, 1080, 200);
        node(root, "Clear storage", true, 0, 900, 540, 1020);
        AccessibilityNodeInfo clearCache = node(root, "Clear cache", true, 540, 900, 1080, 1020);
        shadowOf(clearCache).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                StandInDevice.clearCache(packageName);
            }
            return true;
        });
        return root;
    }

    private AccessibilityNodeInfo manageStoragePage() {
        AccessibilityNodeInfo root = node(null, null, true, 0, 0, 1080, 1920);
        int top = 100;
        for (final ApplicationInfo app : RuntimeEnvironment.getApplication().getPackageManager().getInstalledApplications(0)) {
            AccessibilityNodeInfo row = node(root, null, true, 0, top, 1080, top + 150);
            shadowOf(row).setOnPerformActionListener((action, arguments) -> {
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    mainHandler.post(() -> show(storagePage(app.packageName)));
                }
                return true;
            });
            node(row, app.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString(), false, 40, top, 1080, top + 150);
            top += 150;
        }
        return root;
    }

    /** The node that the page last shown holds with exactly this text, or null. */
    public AccessibilityNodeInfo find(String text) {
        for (AccessibilityNodeInfo node : service.getRootInActiveWindow().findAccessibilityNodeInfosByText(text)) {
            if (node.getText().toString().equals(text)) {
                return node;
            }
        }
        return null;
    }

    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text, boolean clickable,
                                              int left, int top, int right, int bottom) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setClickable(clickable);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        if (parent != null) {
            shadowOf(parent).addChild(node);
        }
        return node;
    }
}
