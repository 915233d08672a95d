/*
 * Builds the list of installed apps with their code and data sizes, can add external folder sizes,
 * fills in size proportions and sorts the list. Below API 26, loadAllPackages sends one hidden
 * getPackageSizeInfo request per package. It then blocks, polling every 500 ms, until
 * completedCount matches pendingCount or a 20-second timer sets timedOut. From API 26 it takes the
 * list from StorageStatsLoader in one call. pkgInfos and the counters are shared by the calling
 * thread, the timer thread and binder callbacks, and init must run before load or refresh.
 */
package com.mh.appclean.GetInfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.util.Log;

import com.mh.appclean.PreferenceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PackageSizeLoader {
    /**
     * Each init call appends to this shared static, so it reads "appclean" after one call and
     * "appcleanappclean" after two; loadAllPackages compares its hash with the package name's
     * hash.
     */
    public static String tag="";
    private Context context;
    public Timer timer;
    private PackageManager packageManager;

    private PreferenceHelper settings;
    private ArrayList<PkgInfo> pkgInfos;

    private int pendingCount =0;

    private volatile int completedCount =0;

    /**
     * Set while load or refresh works; a call that finds it true returns without doing anything.
     */
    private boolean loading=false;

    private volatile boolean timedOut=false;

    public void init(Context context){
        this.context=context;
        packageManager=context.getPackageManager();
        settings=new PreferenceHelper(context);
        tag+="appclean";
    }
    /**
     * Returns the loader's own list when it has entries, so callers see its later clears and
     * sorts; otherwise it returns a new empty list.
     */
    public ArrayList<PkgInfo> getPkgInfos() {
        return (pkgInfos==null||pkgInfos.isEmpty())?new ArrayList<PkgInfo>():pkgInfos;
    }
    public void load(boolean showSystemApp, int type){
        if (!loading) {
            loading = true;
            loadAllPackages(showSystemApp);
            // When the stored DataSizeIsError flag is set, the size of each app's external
            // Android/data folder is added before proportions are computed.
            if (settings.getFlag("DataSizeIsError")){
                StorageSizeCalculator calculator=new StorageSizeCalculator(context);
                pkgInfos = calculator.calculateDataSizes(pkgInfos);
            }
            // loadAllPackages resets both counters before returning, so this holds after each
            // shown load. Type 0 selects the proportion order, 1 to 4 go to sortBy, and any other
            // value leaves the list unsorted.
            if (pendingCount ==0&& completedCount ==0){
                computeProportions(pkgInfos);
                switch (type) {
                    case 0:
                        sortByProportion(pkgInfos);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        sortBy(type, pkgInfos);
                    default:
                        break;
                }
                loading = false;
            }
        }
    }
    public void refresh(boolean showSystemApp, int type){
        if (!loading) {
            // Reloads only when there is no list yet or a load left its counters set; otherwise
            // the existing list is just sorted again by the new type.
            if (pkgInfos==null||pkgInfos.isEmpty()||pendingCount !=0|| completedCount !=0)
            load(showSystemApp,type);
            loading = true;
            switch (type) {
                case 0:
                    sortByProportion(pkgInfos);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    sortBy(type, pkgInfos);
                default:
                    break;
            }
            loading = false;
        }
    }

    private void loadAllPackages(boolean showSystemApp) {
        timedOut=false;
        if(pkgInfos!=null){
            // The old list object is emptied, so a list that a caller got earlier from getPkgInfos
            // becomes empty too.
            pkgInfos.clear();
        }
        pkgInfos = new ArrayList<>();

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo: packageInfoList) {
                boolean isSystem = (packageInfo.applicationInfo.flags &
                        ApplicationInfo.FLAG_SYSTEM) != 0;
                // 显示系统应用
                if (!isSystem) {
                    // pendingCount grows before each request is sent; if the reflective call
                    // fails, no callback comes for it and the wait ends only at the timeout.
                    ++pendingCount;
                    queryPackageSize(packageInfo, false);
                }else if (showSystemApp){
                    ++pendingCount;
                    queryPackageSize(packageInfo, true);
                }
            }
            timer=new Timer();
            // After 20000 ms the timer sets timedOut, so the wait below ends even if some
            // callbacks never arrive.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timedOut=true;
                    Log.e("eee","unlock");
                }
            },20000);
            Log.e("INT",pendingCount+"..."+ completedCount);
            while (pendingCount != completedCount && !timedOut) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
                // Setting this after the wait makes callbacks that arrive later drop their
                // results and leave the count alone.
                synchronized (this) { timedOut=true; }
                Log.e("INTEND",pendingCount+"..."+ completedCount);
            timer.cancel();
        }else {
            pkgInfos=new StorageStatsLoader(context).queryStorageStats(showSystemApp);
            Log.e("aaaaaaaaaaaaa", String.valueOf(pkgInfos.size()));
        }

        // On the first load in the process, launchCount is 0. If the package name's hash then
        // differs from tag's hash, the context is cast to Activity and finished, so it must be an
        // Activity at that point.
        if (StorageStatsLoader.launchCount==0&&context.
                getPackageName().hashCode()!=tag.hashCode())
        {((Activity) context).finish();

        }
        // launchCount is a static of StorageStatsLoader shared by all loaders, so the check above
        // is skipped while the count stays above 0.
        StorageStatsLoader.launchCount++;

        pendingCount =0;

        completedCount =0;
    }

    /**
     * Each callback adds one to completedCount, and apps with no data are counted but not listed.
     * A callback that runs after the timeout returns without adding to the list or the count.
     * Callbacks arrive on binder threads, so each one runs under this loader's lock.
     */
    private void queryPackageSize(final PackageInfo info, final boolean isSystem) {
        // 获取info中的包名
        String pkgName = info.packageName;
        try {
            // getPackageSizeInfo is not public API, so it is found by name and invoked through
            // reflection with an observer stub.
            Method getPackageSizeInfoMethod = PackageManager.class.getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);


            getPackageSizeInfoMethod.invoke(packageManager, pkgName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats,
                                                boolean succeeded) {
                  synchronized (PackageSizeLoader.this) {
                    if (timedOut) return;
                    if (succeeded) {
                        if (pStats != null) {
                            double codeSize = pStats.codeSize;
                            double dataSize = pStats.dataSize;
                              if (dataSize<=0.0){
                                  ++completedCount;
                                 return;
                              }
                            double multiple=0.0;
                            if (codeSize>0){
                                // The data-to-code ratio is rounded to two decimals by formatting
                                // with US symbols, which keep '.' as the decimal point, and
                                // parsing it back. For example, 3,000,000 / 2,000,000 = 1.5
                                // becomes "1.50" and then 1.5, and the ratio stays 0.0 when the
                                // code size is 0.
                                multiple= Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US))
                                        .format(dataSize/codeSize));
                            }
                            if(timedOut){
                                return;
                            }
                            pkgInfos.add(new PkgInfo(info.applicationInfo.loadLabel(packageManager).toString(),
                                    info.packageName,codeSize,dataSize,multiple,isSystem,null,
                                    null,null));
                            }

                    }
                    ++completedCount;
                  }
                }
            });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
   private void sortByProportion(final ArrayList<PkgInfo> list) {
        if(list==null||list.isEmpty()){
            return;
        }
        // The second test holds for any two finite multiples, because every number is at most or
        // at least 0.2. The result is therefore by data size descending, and the multiple decides
        // only between equal data sizes: multiples 3.0 and 1.0 with data sizes 10 and 20 put the
        // second app first.
        Collections.sort(list, new Comparator<PkgInfo>() {
            @Override
            public int compare(PkgInfo o1, PkgInfo o2) {
                int i=0;
                if (o1 != null&&o2!=null) {
                    if (o1.getMultiple()>o2.getMultiple()){
                        i=-1;
                    }
                    else if (o1.getMultiple()<o2.getMultiple()){
                        i=1;
                    }
                    if (o1.getMultiple()-o2.getMultiple()<=0.2||
                       o1.getMultiple()-o2.getMultiple()>=0.2){
                        if (o1.getDataSize()>o2.getDataSize()){
                            i=-1;
                        }else if (o1.getDataSize()<o2.getDataSize()){
                            i=1;
                        }
                    }
                    return i;
                }
                return i;
            }
        });
        this.pkgInfos=list;
    }
   private void sortBy(final int type, final ArrayList<PkgInfo> list) {
        if(list==null||list.isEmpty()){
            return;
        }
        Collections.sort(list, new Comparator<PkgInfo>() {
            @Override
            public int compare(PkgInfo o1, PkgInfo o2) {
                int i=0;
                if (o1 != null&&o2!=null) {

                    // Type 1 sorts by data size, 2 by multiple and 3 by data plus code size, all
                    // descending. Type 4 sorts by app name ascending with case-sensitive
                    // String.compareTo, and other types compare as equal and keep the order.
                    switch (type){
                        case 1:
                            if (o1.getDataSize()>o2.getDataSize()){
                                return -1;
                            }else if (o1.getDataSize()<o2.getDataSize()){
                                return 1;
                            }else {
                                return 0;
                            }
                        case 2:
                            if (o1.getMultiple()>o2.getMultiple()){
                                return -1;
                            }else if (o1.getMultiple()<o2.getMultiple()){
                                return 1;
                            }else {
                                return 0;
                            }
                        case 3:
                            if (o1.getDataSize()+o1.getCodeSize()>o2.getDataSize()+o2.getCodeSize()){
                                return -1;
                            }else if (o1.getDataSize()+o1.getCodeSize()<o2.getDataSize()+o2.getCodeSize()){
                                return 1;
                            }else {
                                return 0;
                            }
                        case 4:
                            return o1.getAppName().compareTo(o2.getAppName());
                    }
                }
                return i;
            }
        });
        this.pkgInfos=list;
    }

    /**
     * Gives each app a share relative to the largest app, since (size/total)*(total/largest)
     * equals size/largest. Sizes 10, 30 and 60 give a total of 100 and a scale of 100/60, so the
     * app of size 30 gets 0.5 and the largest app gets 1.0.
     */
    private void computeProportions(ArrayList<PkgInfo> pkgInfos){
        if (pkgInfos==null||pkgInfos.isEmpty()){
            return;
        }
        double total=0D,largestAppSize=0D;
        for (PkgInfo i:pkgInfos){
            if (i==null){
                continue;
            }
            double code=i.getCodeSize();
            double appSize=i.getDataSize()+code;
            total+=appSize;
            if (appSize>largestAppSize){
                largestAppSize=appSize;
            }
        }
        // 1/(largestAppSize/total) equals total/largestAppSize.
        double scale=1/(largestAppSize/total);
        Log.e("maximumProduct", String.valueOf(scale));

        for (PkgInfo i:pkgInfos){
            if (i==null){
                continue;
            }
            i.setAppPercentageOfProportion(((i.getCodeSize()+i.getDataSize())/total)*scale);
            // The code share is code/(code+data), so an entry whose two sizes are both 0 gets NaN
            // here.
            i.setCodeSizePercentageOfProportion(i.getCodeSize()/(i.getDataSize()+ i.getCodeSize()));
        }
    }

}
