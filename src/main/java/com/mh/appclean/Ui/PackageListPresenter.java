/*
 * Drives the package list screen through a ListHost. bindView comes first: it stores the context,
 * host and refresh layout and creates the single-thread executor. setupRecyclerView, loadPackages
 * and sortPackages run PackageSizeLoader on that executor, copy its list into pkgInfos and post to
 * a main-thread Handler that builds a new AllPackageAdapter; the loading flag refuses new requests
 * in the meantime. calculateCache builds the PkgCache that showCleanDialog later reads to free
 * storage, open storage settings or broadcast a clean request to CleanSystemCacheService. On
 * Android O and later these skip their work unless usage access was granted.
 */
package com.mh.appclean.Ui;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.O;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mh.appclean.Adapter.AllPackageAdapter;
import com.mh.appclean.Adapter.DividerItemDecoration;
import com.mh.appclean.GetInfo.PackageSizeLoader;
import com.mh.appclean.GetInfo.PkgCache;
import com.mh.appclean.GetInfo.PkgInfo;
import com.mh.appclean.GetInfo.UsageAccessChecker;
import com.mh.appclean.GuideActivity;
import com.mh.appclean.MoreSettingActivity;
import com.mh.appclean.PreferenceHelper;
import com.mh.appclean.R;
import com.mh.appclean.Service.CleanSystemCacheService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageListPresenter implements PackageListView{
    /**
     * Created by setupRecyclerView and used only for the first fill, which also sets the layout
     * manager and divider; later loads go through refreshHandler.
     */
    private Handler adapterHandler;

    private AllPackageAdapter adapter;
    private SwipeRefreshLayout refreshLayout;


    /**
     * Item counts above which host.setListScrollable(true) is passed: 15 on normal screens, 35 on
     * large or bigger ones.
     */
    private  final  int phoneLimit = 15;
    private  final  int tabletLimit  = 35;

    /**
     * Set on the main thread before a load or sort is queued, and cleared by the worker after its
     * result message is sent. While it is true, the menu actions, loadPackages and sortPackages
     * only show the PleaseWait toast.
     */
    private boolean loading;
    /**
     * When false, the handlers skip all view updates, including stopping the refresh spinner,
     * though pkgInfos is still replaced.
     */
    private boolean visible;

    /**
     * Set from UsageAccessChecker in bindView; on SDK O and above it gates loading, cache
     * calculation and the clean dialog.
     */
    private boolean permissionOK;

    private Context context;
    private ExecutorService executor;
    private ListHost host;


    /**
     * Created anew by each calculateCache call, so showCleanDialog needs calculateCache to have
     * run first.
     */
    private PkgCache pkgCache;
    private PackageSizeLoader pkgLoader;
    /**
     * Replaced on the worker by a shallow clone of the loader's list, then read by the handlers on
     * the main thread.
     */
    private ArrayList<PkgInfo> pkgInfos;
    /**
     * Starts as a no-arg helper for the guide check, is replaced by a context-backed one for
     * checkStoragePermission, and is set to null when bindView ends.
     */
    private PreferenceHelper preferenceHelper;
    private RecyclerView recyclerView;


    /**
     * Written by calculateCache's thread before statusHandler is messaged, and placed between
     * fixed strings in the clean dialog text.
     */
    private String cacheText;

    public PackageListPresenter(){
        preferenceHelper = new PreferenceHelper();
        pkgLoader = new PackageSizeLoader();
        pkgInfos = new ArrayList<>();
        loading = false;
        permissionOK = false;
        visible = true;


    }

    /**
     * Order matters here: checkStoragePermission reads preferenceHelper, so the context-backed
     * helper is created before it and nulled only afterwards. GuideActivity opens when
     * isGuideShown returns true.
     */
    @Override
    public void bindView(Context context,SwipeRefreshLayout swipeRefreshLayout,ImageView menu,ListHost listHost) {
        this.host = listHost;
        refreshLayout = swipeRefreshLayout;
        this.context = context;
        if (preferenceHelper.isGuideShown(context)) {
            context.startActivity(new Intent(context, GuideActivity.class));
        }
        // tag is static and gains another "mh." on every call, so a second bindView leaves it
        // ending in "mh.mh.".
        PackageSizeLoader.tag = PackageSizeLoader.tag+"mh.";
        preferenceHelper = new PreferenceHelper(context);
        setupMenu(menu);
        //线程池用于多线程执行
        executor = Executors.newSingleThreadExecutor();
        checkStoragePermission();
        //判断是否有使用权限
        permissionOK = new UsageAccessChecker().checkUsageAccess(context);
        preferenceHelper = null;
    }

    /**
     * Runtime permissions start at API 23 (M), so below that no dialog is shown. On M and above,
     * the non-cancelable dialog appears only when read storage is denied and the "DataSizeIsError"
     * flag is set.
     */
    private void checkStoragePermission(){
        int readStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (preferenceHelper.getFlag("DataSizeIsError")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.NeedPermission)
                        .setMessage(R.string.NotPermission_DataSizeError_Info)
                        .setPositiveButton(context.getString(R.string.Ok), null)
                        .setCancelable(false).show();
            }
        }
    }

    /**
     * Status 0 shows the PleaseWait toast, 1 shows CacheIsEmpty, 2 builds the clean dialog, and
     * any other value shows the CleanUpInfo prompt. For status 2 on API 22 or lower, Clean frees
     * storage on a background thread. Above that, the dialog offers Jump to internal storage
     * settings, Auto_Clean through the accessibility service, and Cancel; status 2 on API 28, for
     * example, gives those three buttons.
     */
    @Override
    public void showCleanDialog() {
        if (SDK_INT < O || permissionOK) {
            final int cacheStatus = pkgCache.getStatus();
            // 0: 仍在计算, 1: 没有可清理的缓存, 2: 可以清理
            if (cacheStatus == 0) {
                Toast.makeText(context,R.string.PleaseWait,Toast.LENGTH_SHORT).show();
            } else if (cacheStatus == 1) {
                Toast.makeText(context,R.string.CacheIsEmpty,Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                if (cacheStatus == 2){
                    if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        builder.setTitle(R.string.CleanSystemCache);
                        builder.setMessage(context.getString(R.string.WillCleanUp) + cacheText + context.getString(R.string.SystemCache));
                        builder.setPositiveButton(R.string.Clean, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog can't be cancelled until cleanDoneHandler
                                // runs on the main thread after freeStorage.
                                host.showProgress(context.getString(R.string.ClearCache), false);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pkgCache.freeStorage(context);
                                        cleanDoneHandler.sendMessage(new Message());
                                    }
                                }).start();
                            }
                        });
                    } else {
                        builder.setTitle(context.getString(R.string.CleanUp) + cacheText + context.getString(R.string.SystemCache));
                        builder.setMessage(context.getString(R.string.nonePermissionCleanSystemCacheInfo));
                        builder.setPositiveButton(R.string.Jump, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pkgCache.markStatusError();
                                Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                context.startActivity(intent);
                            }
                        }).setNeutralButton(R.string.Auto_Clean, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Check if the access is available
                                if (isAccessibilityServiceEnabled()) {
                                    // No "AccessibilityChose" extra is added, so
                                    // CleanSystemCacheService uses its default mode 2 with this
                                    // package list.
                                    Intent i = new Intent("com.mh.appclean.CleanCacheMSG");
                                    ArrayList<String> largeCachePkgs = pkgCache.getLargeCachePkgs();
                                    i.putExtra("CleanList", largeCachePkgs);
                                    // LocalBroadcastManager delivers only within this process, so
                                    // the request reaches the service only while its receiver is
                                    // registered.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                                } else {
                                    Toast.makeText(context, R.string.request_open_accessibility_service, Toast.LENGTH_LONG).show();
                                    final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    context.startActivity(intent);
                                }
                            }
                        });
                    }
                    builder.setNegativeButton(R.string.Cancel, null);
                } else {
                    builder.setTitle(R.string.Prompt);
                    builder.setMessage(R.string.CleanUpInfo);
                    builder.setPositiveButton(R.string.Ok, null);
                }
                builder.show();
            }
        }
    }


    /**
     * The first load always uses showSys false and sort mode 0, whatever the host holds. The
     * Handler is built here without a Looper argument, so it runs on the calling thread.
     */
    @Override
    public void setupRecyclerView(final RecyclerView mRecyclerView){
        recyclerView = mRecyclerView;
        if (SDK_INT < O || permissionOK) {

            refreshLayout.setRefreshing(true);
            loading = true;
            adapterHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (visible) {
                        adapter = new AllPackageAdapter(pkgInfos,context);
                        updateScrollState(adapter.getItemCount());
                        mRecyclerView.setAdapter(adapter);
                        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                        mRecyclerView.addItemDecoration(new DividerItemDecoration(context,LinearLayoutManager.VERTICAL));

                        refreshLayout.setRefreshing(false);
                    }
                }
            };
            // Started after adapterHandler is set, which its result is sent to.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The single-thread executor already runs one task at a time. The pkgLoader
                    // checks before and after the load let a task stop once onDestroy has set it
                    // to null.
                    synchronized (this) {
                        if (pkgLoader == null) return;
                        pkgLoader.init(context);
                        pkgLoader.load(false, 0);
                        if (pkgLoader == null) return;
                        @SuppressWarnings("unchecked")
                        ArrayList<PkgInfo> localPkgInfos = (ArrayList<PkgInfo>) pkgLoader.getPkgInfos().clone();
                        pkgInfos = localPkgInfos;
                    }
                    // The message is sent before loading is cleared, so the handler may run while
                    // loading still reads true.
                    adapterHandler.sendMessage(new Message());
                    loading = false;

                }
            });
        }
    }


    /**
     * The Calculating status is set and a new PkgCache created even on O and later without usage
     * access; in that case no thread starts and the status stays Calculating.
     */
    @Override
    public void calculateCache() {
        host.setStatus(context.getString(R.string.Calculating));
        //通过Thread执行所有的工作
        pkgCache = new PkgCache();
        if (SDK_INT < O || permissionOK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getCacheText runs on this plain thread, and statusHandler then shows its
                    // result on the main thread.
                    cacheText = pkgCache.getCacheText(context);
                    statusHandler.sendMessage(new Message());
                }
            }).start();
        }
    }

    /**
     * The popup is rebuilt on every click, so the system-app item's title follows the host's
     * current setting.
     */
    private void setupMenu(ImageView menu){
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.inflate(R.menu.main);
                if (host.isShowSystemApp()) {
                    popupMenu.getMenu().findItem(R.id.show_systen_app).setTitle(R.string.HideSystemApp);
                } else {
                    popupMenu.getMenu().findItem(R.id.show_systen_app).setTitle(R.string.ShowAllApp);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.show_systen_app:
                                if (loading) {
                                    Toast.makeText(context, R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                // The host flag is flipped first and read back, so the reload uses
                                // the new value.
                                host.setShowSystemApp(!host.isShowSystemApp());
                                loadPackages(host.isShowSystemApp(), host.getSortMode());
                                break;
                            case R.id.list_sort_mode:
                                if (loading) {
                                    Toast.makeText(context, R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                // Option positions match sort modes 0 to 4, and the dialog
                                // preselects the host's current mode.
                                String[] strings = {
                                        context.getString(R.string.Integrated),
                                        context.getString(R.string.Data),
                                        context.getString(R.string.Multiple),
                                        context.getString(R.string.applicationANDdata),
                                        context.getString(R.string.ApplicationName)
                                };

                                new AlertDialog.Builder(context).setTitle(R.string.selectListSorting)
                                        .setSingleChoiceItems(strings, host.getSortMode(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                host.setSortMode(i);
                                                dialogInterface.dismiss();
                                                // Sorting goes through sortPackages, which calls
                                                // pkgLoader.refresh instead of init and load.
                                                sortPackages(host.isShowSystemApp(), host.getSortMode());
                                            }
                                        }).setNegativeButton(R.string.Cancel, null).show();
                                break;
                            case R.id.more_setting:
                                Intent i = new Intent(context, MoreSettingActivity.class);
                                ((Activity) context).startActivityForResult(i, 1);
                                break;
                            case R.id.about:
                                new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.about))
                                        .setMessage(context.getString(R.string.AboutInfo) + getVersionName())
                                        .setPositiveButton(context.getString(R.string.ok_ImSupport), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Copies a fixed text to the clipboard and opens a
                                                // fixed web page; any exception, such as no app
                                                // handling the view intent, ends in the no-browser
                                                // toast.
                                                try {
                                                    // 复制支付宝账号
                                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                                    clipboard.setPrimaryClip(ClipData.newPlainText("text", "donate@mail.example"));

                                                    Toast.makeText(context, "已复制支付宝账号", Toast.LENGTH_SHORT).show();

                                                    //支付宝
                                                    Uri uri = Uri.parse("https://donate.example/qr");
                                                    Intent intents = new Intent(Intent.ACTION_VIEW, uri);
                                                    context.startActivity(intents);
                                                } catch (Exception er) {
                                                    Toast.makeText(context, context.getString(R.string.This_device_does_not_have_a_browser), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Toast.makeText(context, R.string.Wuwuwu, Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .setCancelable(true)
                                        .show();
                                break;
                            case R.id.guide:
                                context.startActivity(new Intent(context, GuideActivity.class));
                                break;
                        }
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    // get version name
    public String getVersionName() {
        // Any lookup failure is printed and replaced by a fixed message, so the about text always
        // has something to append.
        String versionName;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "Can not find version name";
        }
        return versionName;
    }

    /**
     * Unlike setupRecyclerView, this uses the given showSys and sortMode and posts to
     * refreshHandler, and it marks the list not scrollable until the result arrives. For example,
     * showSys true and sortMode 3 call init and then load(true, 3).
     */
    @Override
    public void loadPackages(final boolean showSys, final int sortMode) {
        if (loading) {
            Toast.makeText(context, R.string.PleaseWait, Toast.LENGTH_SHORT).show();
            return;
        }
        if (SDK_INT < O || permissionOK) {
            host.setListScrollable(false);

            refreshLayout.setRefreshing(true);

            loading = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (pkgLoader == null) return;
                        pkgLoader.init(context);
                        pkgLoader.load(showSys, sortMode);
                        if (pkgLoader == null) return;

                        @SuppressWarnings("unchecked")
                        ArrayList<PkgInfo> localPkgInfos = (ArrayList<PkgInfo>) pkgLoader.getPkgInfos().clone();
                        pkgInfos = localPkgInfos;
                        refreshHandler.sendMessage(new Message());
                    }
                    loading = false;
                }
            });
        }
    }

    /**
     * Follows the same flow as loadPackages, but calls pkgLoader.refresh instead of init and load,
     * outside any synchronized block.
     */
    public void sortPackages(final boolean showSys, final int sortMode) {
        if (loading) {
            Toast.makeText(context, R.string.PleaseWait, Toast.LENGTH_SHORT).show();
            return;
        }
        if (SDK_INT < O || permissionOK) {
            host.setListScrollable(false);

            refreshLayout.setRefreshing(true);

            loading = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (pkgLoader == null) return;
                    pkgLoader.refresh(showSys, sortMode);
                    if (pkgLoader == null) return;
                    @SuppressWarnings("unchecked")
                    ArrayList<PkgInfo> localPkgInfos = (ArrayList<PkgInfo>) pkgLoader.getPkgInfos().clone();
                    pkgInfos = localPkgInfos;
                    refreshHandler.sendMessage(new Message());
                    loading = false;
                }
            });
        }
    }

    @Override
    public void setVisible(boolean b) {
        visible = b;
    }

    /**
     * shutdown stops new tasks; shutdownNow then drops queued ones and interrupts the running one.
     * A running task that gets past the load sees pkgLoader null and returns without posting.
     */
    @Override
    public void onDestroy() {
        adapter = null;
        pkgLoader = null;
        context = null;
        executor.shutdown();
        executor.shutdownNow();
    }
    /**
     * Needs recyclerView from setupRecyclerView. Each refresh builds a new adapter for the cloned
     * list and updates scrollability from its size; the spinner stops only while visible is true.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (visible) {
                updateScrollState(pkgInfos.size());
                adapter = new AllPackageAdapter(pkgInfos,context);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Runs after freeStorage returns. It dismisses the progress dialog, clears the status and calls
     * markStatusError on pkgCache.
     */
    private Handler cleanDoneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            host.dismissProgress();
            host.setStatus("");
            pkgCache.markStatusError();
        }
    };

    /**
     * "Running" and "notCache" clear the status, and any other text is shown as it is. cacheText
     * must not be null here, because a switch on a null String throws NullPointerException.
     */
    Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("data", cacheText);
            switch (cacheText) {
                case "Running":
                    host.setStatus("");
                    break;
                case "notCache":
                    host.setStatus("");
                    break;
                default:
                    host.setStatus(cacheText);
                    break;
            }
        }
    };

    /**
     * Masks the size bits of screenLayout, so LARGE and XLARGE count as large and SMALL or NORMAL
     * do not.
     */
    private static boolean isLargeScreen(final Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * For 20 items, a normal screen passes true (20 > 15) and a large one passes false (20 ≤ 35).
     */
    private void updateScrollState(int count) {
        if (isLargeScreen(context)) {
            host.setListScrollable(count > tabletLimit);
        } else {
            host.setListScrollable(count > phoneLimit);
        }
    }


    /**
     * Builds "package/canonical class name" and compares it, ignoring case, with each
     * colon-separated entry in ENABLED_ACCESSIBILITY_SERVICES. If ACCESSIBILITY_ENABLED is
     * missing, the exception is logged and 0 is kept. Any value other than 1, or a null list,
     * gives false.
     */
    private boolean isAccessibilityServiceEnabled() {

        String prefString = context.getPackageName()+"/"+CleanSystemCacheService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(prefString)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
