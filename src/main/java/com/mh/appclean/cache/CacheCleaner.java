/*
 * Clears app caches by driving the system app-details and storage pages through an accessibility
 * service. cleanPackages opens each package's details page and blocks the calling thread, polling
 * once a second. It stops when scanNode or clickClearButton sets service.cleaning, or when a
 * 25-second timer sets service.interrupted. scanNode tries the clear-cache label first, then the
 * storage entries, scrolling with scrollNode when none can be clicked, and finally the cache
 * label. clickClearable climbs from a matched node to its nearest clickable ancestor. It relies on
 * screenArea, which only scanNode sets, so scanNode must run on a window before clickClearable's
 * size check means anything.
 */
package com.mh.appclean.cache;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mh.appclean.PreferenceHelper;
import com.mh.appclean.R;
import com.mh.appclean.Service.CleanSystemCacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CacheCleaner {
    /**
     * Wait before clicking clear-cache in clickClearButton. The constructor replaces the 4000 ms
     * default with the preference in seconds times 1000, so a setting of 3 gives 3000 ms.
     */
    private int delayMillis = 4000;
    private CleanSystemCacheService service;
    private boolean meizuDevice = false;
    /**
     * Area of the last scanned root window, used by clickClearable as the denominator of its size
     * ratio.
     */
    private float screenArea = 0;
    private Timer timer;
    /**
     * Sum of successful storage clicks from scanNode. cleanPackages resets it to 0 after each
     * package on API 16 and above.
     */
    public int clickCount;
    /**
     * Set just before scrollNode and cleared after the first scroll, so one depth-first walk
     * scrolls at most one container.
     */
    private boolean scrollPending = false;

    public CacheCleaner(CleanSystemCacheService service) {
        this.service = service;
        this.delayMillis = new PreferenceHelper(this.service).getClickCleanCacheTime() * 1000;
        detectMeizu();
    }

    public void cleanPackages(ArrayList<String> packageNames) {
        // Reset first, because the previous job always ends with interrupted set to true, which
        // would otherwise end the wait loop at once.
        service.interrupted = false;
        clickCount = 0;
        for (final String packageName : packageNames) {
            // Cleared for each package so the wait below only ends on this page's own clear-cache
            // click.
            service.cleaning = false;
            Intent settings;
            settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // NEW_TASK is required because the activity is started from a service context rather
            // than an activity.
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
            // Each package waits at most about 25 seconds: the loop ends as soon as either flag
            // becomes true.
            while(!service.interrupted && !service.cleaning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e("Wait", "done...");
            // Cancelled after a success so this timer cannot interrupt the wait for the next
            // package.
            timer.cancel();
            // A timeout posts the termination toast and skips all remaining packages.
            if (service.interrupted) {
                Message message = new Message();
                message.obj = service.getString(R.string.clean_cache_job_termination);
                service.toastHandler.sendMessage(message);
                break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                clickCount = 0;
            }
        }
        // After a full run without timeout, presses back twice with 1.5 s pauses to leave the
        // settings pages. A pass is skipped when there is no active window.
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
        // Left true after both a timeout and a normal finish, so the job is marked as ended either
        // way.
        service.interrupted = true;
    }

    /**
     * Handles one window. A successful clear-cache click sets cleaning and returns. Otherwise it
     * handles the storage entries when hasCleanTarget accepts the window, and tries the
     * cache-label fallback only when no clear-cache text matched.
     */
    public void scanNode(AccessibilityNodeInfo rootNode) {
        Rect rect = new Rect();
        rootNode.getBoundsInScreen(rect);
        // For a 1080x1920 root this is 2073600, which clickClearable compares node areas against.
        this.screenArea = rect.width() * rect.height();
        List<AccessibilityNodeInfo> clickables = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.CLEAR_CACHE));
        if (clickables.size() > 0) {
            for (AccessibilityNodeInfo c : clickables) {
                if (clickClearable(c) > 0) {
                    service.cleaning = true;
                    return;
                }
            }
        }
        if (service.hasCleanTarget(rootNode)) {
            List<AccessibilityNodeInfo> storageButtons = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.Storage));
            if (storageButtons.size() == 1) {
                // Makes two click attempts on the single entry. When neither lands, the second
                // child, if the window has one, is scrolled to reveal more of the page.
                if ((clickClearable(storageButtons.get(0)) + clickClearable(storageButtons.get(0))) > 0) {
                } else if (rootNode.getChildCount() > 1) {
                    rootNode.getChild(1).performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                }
            } else if (storageButtons.size() >= 2) {
                // Sorts by ascending text length so the shortest matching label is tried first;
                // for example, a 7-character entry comes before a 15-character one.
                Collections.sort(storageButtons, new Comparator<AccessibilityNodeInfo>(){
                    public int compare(AccessibilityNodeInfo arg0, AccessibilityNodeInfo arg1) {
                        return compareByTextLength(arg0,arg1);
                    }
                    public int compareByTextLength(AccessibilityNodeInfo object1,AccessibilityNodeInfo object2){
                        // A node found by its content description alone has no text.
                        return Integer.valueOf(object1.getText() == null ? 0 : object1.getText().length())
                                .compareTo(Integer.valueOf(object2.getText() == null ? 0 : object2.getText().length()));
                    }});
                // Puts the entry with the adaptation text at the end of the list so it is tried
                // last.
                if (meizuDevice) {
                    moveStorageLast(storageButtons);
                }
                // Number of storage entries tried without a successful click
                int missed = 0;
                // Stops at the first entry whose click lands and adds its count of 1 to
                // clickCount.
                for (AccessibilityNodeInfo c : storageButtons) {
                    int d = clickClearable(c);
                    if (d > 0) {
                        this.clickCount += d;
                        break;
                    }
                    missed++;
                }
                // missed counts the entries tried before the first success, so only when every
                // entry missed does it scroll and return.
                if (missed == storageButtons.size()) {
                    scrollPending = true;
                    scrollNode(rootNode);
                    return;
                }
            } else {
                // No storage entry matched, so it scrolls the first scrollable node to reveal more
                // of the page and tries again on a later window.
                scrollPending = true;
                scrollNode(rootNode);
                return;
            }
        }
        // Each match is handed to the service's clickFirstClickable. cleaning is set whenever at
        // least one match exists, whatever those calls return.
        if (clickables.size() <= 0) {
            List<AccessibilityNodeInfo> cacheTexts = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.CACHE));
            for (AccessibilityNodeInfo c : cacheTexts) {
                service.clickFirstClickable(c);
            }
            if (cacheTexts.size() > 0) {
                service.cleaning = true;
            }
        }
    }

    /**
     * Waits delayMillis before clicking a clear-cache match. When none is present, it falls back
     * to the full scanNode search.
     */
    public void clickClearButton(AccessibilityNodeInfo rootNode) {
        List<AccessibilityNodeInfo> clickables = rootNode.findAccessibilityNodeInfosByText(service.getString(R.string.CLEAR_CACHE));
        if (clickables.size() > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (AccessibilityNodeInfo c : clickables) {
                if (clickClearable(c) > 0) {
                    service.cleaning = true;
                    return;
                }
            }
        } else {
            scanNode(rootNode);
        }
    }

    /**
     * Depth-first search that scrolls the first scrollable node while scrollPending is set; once
     * it is cleared, later branches are still walked but not scrolled.
     */
    private void scrollNode(AccessibilityNodeInfo rootNode) {
        if (rootNode.isScrollable() && scrollPending) {
            rootNode.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
            scrollPending = false;
        } else {
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                scrollNode(rootNode.getChild(i));
            }
        }
    }

    /**
     * Returns 1 after clicking the nearest clickable node at or above rootNode, otherwise 0. With
     * screenArea 2073600, a 600x150 button (ratio about 0.04) is clicked, while a 1080x1000 node
     * (about 0.52) returns 0 without checking its parents.
     */
    public int clickClearable(AccessibilityNodeInfo rootNode) {
        int total = 0;
        if (rootNode.isClickable()) {
            Rect rect = new Rect();
            rootNode.getBoundsInScreen(rect);
            // Skip clickable nodes that cover most of the window
            if (rect.width() * rect.height() / screenArea > 0.4) {
            } else {
                rootNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                total = total + 1;
            }
        } else {
            AccessibilityNodeInfo parent = rootNode.getParent();
            if (parent != null) {
                total += clickClearable(parent);
            }
        }
        return total;
    }

    private void detectMeizu() {
        String brand = Build.BRAND;
        // Case-insensitive substring match on the device brand.
        if (brand.toLowerCase().contains("meizu")) {
            meizuDevice = true;
        }
    }

    private void moveStorageLast(List<AccessibilityNodeInfo> storageButtons) {
        String brand = Build.BRAND;
        if (brand.toLowerCase().contains("meizu")) {
            for (int i = 0; i < storageButtons.size(); i++) {
                if (TextUtils.equals(storageButtons.get(i).getText(), service.getString(R.string.accessibility_adaptation_for_meizu1_storage))) {
                    // size() - 1 is evaluated before remove(i), so after the removal the index
                    // equals the new size and the entry is appended at the end.
                    storageButtons.add(storageButtons.size() - 1, storageButtons.remove(i));
                }
            }
        }
    }
}
