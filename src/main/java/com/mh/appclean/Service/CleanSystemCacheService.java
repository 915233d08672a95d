/*
 * Runs cache-clean jobs as an accessibility service. A local broadcast with action
 * "com.mh.appclean.CleanCacheMSG" reaches GetCleanCacheMSG, which hands the intent to
 * startCleanJob. That method starts a worker thread running one of three cleaner objects, chosen
 * by the "AccessibilityChose" extra. While that cleaner works, onAccessibilityEvent passes the
 * active window's root node to the cleaner that matches cleanMode, so the worker and main threads
 * share cleanMode and the cleaner fields. The receiver is registered in onServiceConnected and
 * removed in onUnbind. Forwarding happens only while interrupted and cleaning are both false.
 */
package com.mh.appclean.Service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.mh.appclean.R;
import com.mh.appclean.cache.CacheCleaner;
import com.mh.appclean.cache.LegacyCacheCleaner;
import com.mh.appclean.cache.PackageStorageCleaner;

import java.util.List;

public class CleanSystemCacheService extends AccessibilityService {
    //用于切换清除应用缓存行为
    private PackageStorageCleaner systemCacheCleaner;
    /**
     * Each cleaner is replaced by a new instance when a job of its mode starts, and
     * onAccessibilityEvent reads the one that matches cleanMode.
     */
    private LegacyCacheCleaner legacyCleaner;
    private CacheCleaner appDataCleaner;


    private IntentFilter cacheFilter = new IntentFilter("com.mh.appclean.CleanCacheMSG");
    //模式
    private int cleanMode;
    //广播接受
    private GetCleanCacheMSG cacheMsgReceiver;
    /**
     * Events are forwarded only while this is false; it is public and never assigned in this
     * class.
     */
    public boolean cleaning;

    //是否中断
    public boolean interrupted = true;
    /**
     * Set before the worker starts and set back to false by the worker after its mode's
     * cleanPackages returns, so a second request during a job only shows a toast.
     */
    private boolean jobRunning = false;

    private AccessibilityNodeInfo rootNode;

    /**
     * Built without a Looper argument, so it handles messages on the thread that created the
     * service; a worker can show a long toast by sending a Message whose obj is a String.
     */
    public Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String tips = (String) msg.obj;
            Toast.makeText(CleanSystemCacheService.this, tips, Toast.LENGTH_LONG)
                    .show();
            super.handleMessage(msg);
        }
    };

    /**
     * Window state changes go to handleNode in mode 0 and to scanNode in mode 2; scrolls go to
     * skipNode in mode 0 and to clickClearButton in mode 2. Mode 1 and a null root get nothing.
     * For example, with cleanMode 2 a TYPE_VIEW_SCROLLED event passes the fresh root to
     * appDataCleaner.clickClearButton.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)

    public void onAccessibilityEvent(AccessibilityEvent event) {
        rootNode = getRootInActiveWindow();
        if (!interrupted && !cleaning) {
            switch (event.getEventType()) {
                //窗口状态变化
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    rootNode = getRootInActiveWindow();
                    if (rootNode != null) {
                        switch (cleanMode) {
                            /*强力粗暴模式*/
                            case 0:
                                legacyCleaner.handleNode(rootNode);
                                break;

                            /*程序缓存模式*/
                            case 2:
                                appDataCleaner.scanNode(rootNode);
                        }
                    }
                    break;
                //页面滚动
                case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                    rootNode = getRootInActiveWindow();
                    if (rootNode != null) {
                        switch (cleanMode) {
                            /*强力粗暴模式*/
                            case 0:
                                legacyCleaner.skipNode(rootNode);
                                break;

                            /*程序缓存模式*/
                            case 2:
                                appDataCleaner.clickClearButton(rootNode);
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Walks up from the node through its parents and clicks the first clickable one, returning 1.
     * If it reaches a node with no parent first, it returns 0, so the result is never above 1. A
     * plain text label inside a clickable row makes the row receive the click.
     */
    public int clickFirstClickable(AccessibilityNodeInfo rootNode) {
        //循环查找父控件 直到查找到第一个可以点击的父控件为止
        int performed = 0;
        if (rootNode.isClickable()) {
            rootNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            performed = 1;
        } else {
            AccessibilityNodeInfo parent = rootNode.getParent();
            if (parent != null) {
                performed += clickFirstClickable(parent);
            }
        }
        return performed;
    }

    public AccessibilityNodeInfo getRootNode() {
        return rootNode;
    }

    /**
     * True as soon as any node matches the force-stop text; otherwise true only if the disable or
     * uninstall text is found. A window with just the uninstall text gives true, and one with none
     * of the three gives false.
     */
    public boolean hasCleanTarget(AccessibilityNodeInfo rootNode){
        boolean result = true;
        List<AccessibilityNodeInfo> forceStopNodes = rootNode.findAccessibilityNodeInfosByText(this.getString(R.string.FORCE_STOP));
        if(forceStopNodes==null || forceStopNodes.size()<1){
            List<AccessibilityNodeInfo> disableNodes = rootNode.findAccessibilityNodeInfosByText(this.getString(R.string.DISABLE));
            List<AccessibilityNodeInfo> uninstallNodes = rootNode.findAccessibilityNodeInfosByText(this.getString(R.string.UNINSTALL));

            result = (disableNodes!=null&&disableNodes.size()>=1)||(uninstallNodes!=null&&uninstallNodes.size()>=1);
        }
        return result;
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * The null check keeps a reconnect from registering a second receiver. LocalBroadcastManager
     * delivers only broadcasts sent through it in this process, which is how
     * PackageListPresenter's auto-clean request arrives.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.e("Accessibility", "Start");
        if (cacheMsgReceiver == null) {
            cacheMsgReceiver = new GetCleanCacheMSG();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mh.appclean.CleanCacheMSG");
            LocalBroadcastManager.getInstance(this).registerReceiver(cacheMsgReceiver, intentFilter);
        }
    }

    /**
     * The event is still passed to super, so these keys are not consumed; they only stop further
     * forwarding.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {

        if(!interrupted){
            int keycode = event.getKeyCode();
            switch (keycode) {
                case KeyEvent.KEYCODE_HOME:
                    interrupted = true;
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                    interrupted = true;
            }
        }
        return super.onKeyEvent(event);
    }





    @Override
    public boolean onUnbind(Intent intent) {
        if (cacheMsgReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheMsgReceiver);
            cacheMsgReceiver = null;
        }
        return super.onUnbind(intent);

    }



    //广播接收器
    public class GetCleanCacheMSG extends BroadcastReceiver {
        /**
         * LocalBroadcastManager calls this on the main thread, and the action check repeats the
         * filter, so only clean requests start a job.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getAction();
            if (msg.equals("com.mh.appclean.CleanCacheMSG")) {
                startCleanJob(intent);
            }
        }
    }

    /**
     * The extras are read on the worker thread. "AccessibilityChose" defaults to 2, so a request
     * without it, like the one PackageListPresenter sends, runs CacheCleaner on the "CleanList"
     * names. Mode 1 ignores the list and passes null.
     */
    public void startCleanJob(final Intent intent){
        if(jobRunning){
            Toast.makeText(this,"Job is running please wait",Toast.LENGTH_SHORT).show();
        }else{
            jobRunning = true;
            Thread cleanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    switch(intent.getIntExtra("AccessibilityChose",2)){
                        //粗暴模式
                        case 0:
                            cleanMode = 0;
                            legacyCleaner = new LegacyCacheCleaner(CleanSystemCacheService.this);
                            legacyCleaner.cleanPackages(intent.getStringArrayListExtra("CleanList"));
                            jobRunning = false;
                            break;
                        //整体模式
                        case 1:
                            cleanMode = 1;
                            systemCacheCleaner = new PackageStorageCleaner(CleanSystemCacheService.this);
                            systemCacheCleaner.cleanPackages(null);
                            jobRunning = false;
                            break;
                        //应用数据模式
                        case 2:
                            cleanMode = 2;
                            appDataCleaner = new CacheCleaner(CleanSystemCacheService.this);
                            appDataCleaner.cleanPackages(intent.getStringArrayListExtra("CleanList"));
                            jobRunning = false;

                    }
                }
            });
            cleanThread.start();
        }
    }
}
