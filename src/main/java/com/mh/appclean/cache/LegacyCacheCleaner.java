/*
 * Runs an older variant of the same app-details loop. cleanPackages waits on service.cleaning or a
 * 25-second timeout exactly as CacheCleaner does. handleNode is the per-window step: it clicks a
 * storage entry through the service's clickFirstClickable, then clicks every clear-cache match
 * directly, falling back to cache-label matches. Unlike CacheCleaner, it has no delay, no size
 * check on clicks and no scrolling.
 */
package com.mh.appclean.cache;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mh.appclean.R;
import com.mh.appclean.Service.CleanSystemCacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LegacyCacheCleaner {
    private CleanSystemCacheService service;
    private Timer timer;
    /**
     * Storage clicks counted by handleNode for the current package; it is logged and reset after
     * each package on API 16 and above.
     */
    public int clickCount;

    public LegacyCacheCleaner(CleanSystemCacheService service) {
        this.service = service;
    }

    /**
     * Shares the wait, timeout, toast and final double-back logic with CacheCleaner.cleanPackages,
     * including leaving interrupted true at the end.
     */
    public void cleanPackages(ArrayList<String> packageNames) {
        service.interrupted = false;
        clickCount = 0;
        for (final String packageName : packageNames) {
            service.cleaning = false;
            Intent settings;
            settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settings.setData(Uri.parse("package:" + packageName));
            service.startActivity(settings);
            timer = new Timer();
            // Give up on the job if the settings page is not handled in time
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    service.interrupted = true;
                }
            }, 25000);
            // Polls once a second until handleNode sets cleaning or the timer sets interrupted.
            while(!service.interrupted && !service.cleaning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e("Wait", "done...");
            timer.cancel();
            if (service.interrupted) {
                Message message = new Message();
                message.obj = service.getString(R.string.clean_cache_job_termination);
                service.toastHandler.sendMessage(message);
                break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Logs how many storage clicks the package needed before the count is reset.
                Log.e("needBackCount", String.valueOf(clickCount));
                clickCount = 0;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !service.interrupted) {
            for (int i = 0; i < 2; i++) {
                if (service.getRootInActiveWindow() != null) {
                    service.getRootInActiveWindow().performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        service.interrupted = true;
    }

    /**
     * The storage step and the clear-cache step both run on the same window; a storage click does
     * not stop the clear-cache search below.
     */
    public void handleNode(AccessibilityNodeInfo rootNode) {
        if (service.hasCleanTarget(rootNode)) {
            List<AccessibilityNodeInfo> clickables = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.Storage));
            if (clickables.size() == 1) {
                // With one match, the service's return value is added as is.
                this.clickCount += service.clickFirstClickable(clickables.get(0));
            } else if (clickables.size() >= 2) {
                // Ascending text length, so the shortest label is tried first; the loop below
                // stops at the first entry whose click count is positive.
                Collections.sort(clickables, new Comparator<AccessibilityNodeInfo>(){
                    public int compare(AccessibilityNodeInfo arg0, AccessibilityNodeInfo arg1) {
                        return compareByTextLength(arg0,arg1);
                    }
                    public int compareByTextLength(AccessibilityNodeInfo object1,AccessibilityNodeInfo object2){
                        // A node found by its content description alone has no text.
                        return Integer.valueOf(object1.getText() == null ? 0 : object1.getText().length())
                                .compareTo(Integer.valueOf(object2.getText() == null ? 0 : object2.getText().length()));
                    }});
                int d;
                for (AccessibilityNodeInfo c : clickables) {
                    d = service.clickFirstClickable(c);
                    if (d > 0) {
                        this.clickCount += d;
                        break;
                    }
                }
            }
        }
        List<AccessibilityNodeInfo> clickables = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.CLEAR_CACHE));
        if (clickables.size() > 0) {
            for (AccessibilityNodeInfo c : clickables) {
                // Clicks each matched node itself rather than a clickable ancestor. cleaning is
                // then set whether or not any click took effect.
                c.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
            service.cleaning = true;
        } else {
            // Used only when no clear-cache text is present; cleaning is set if any cache-label
            // node matched.
            List<AccessibilityNodeInfo> cacheTexts = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.CACHE));
            for (AccessibilityNodeInfo c : cacheTexts) {
                service.clickFirstClickable(c);
            }
            if (cacheTexts.size() > 0) {
                service.cleaning = true;
            }
        }
    }

    public void skipNode(AccessibilityNodeInfo rootNode) {
        return;
    }
}
