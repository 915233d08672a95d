/*
 * Measures how much cache the installed apps hold and whether any one app holds a large amount,
 * then reports that as text plus a status code. Below Android O it asks PackageManager, by
 * reflection, for each package's stats, counts the answers that arrive on binder threads, and
 * polls each second until all have answered or a 20-second timer sets timeOut. From O on it takes
 * the totals from CacheStatsChecker instead. getCacheText runs this synchronously, so its caller
 * blocks while polling, and it must run before getStatus or getLargeCachePkgs reflect a result.
 * freeStorage separately asks PackageManager, also by reflection, to free as much storage as it
 * can.
 */
package com.mh.appclean.GetInfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PkgCache {
    private PackageManager packageManager;
    private long cacheSize = 0;
    private Context context;
    private SizeFormatter sizeFormatter = new SizeFormatter();
    private int packageCount;//应用总数
    private volatile int recordCount;//已返回结果的应用数
    private boolean running = false;
    private boolean hasLargeCache = false;
    private ArrayList<String> largeCachePkgs;
    private volatile boolean timeOut;
    private Timer timer;
    private int status = 0;

    /*
     * 0初始状态
     * 1无缓存可清理
     * 2成功获取
     * 3后台运行
     * */
    public int getStatus() {
        return status;
    }

    public void markStatusError(){
        // Sets the "background" status value from the status table above.
        status = 3;
    }

    public ArrayList<String> getLargeCachePkgs() {
        // Creates an empty list on demand, so callers never receive null even before any
        // collection.
        if (largeCachePkgs == null) {
            largeCachePkgs = new ArrayList<String>();
        }
        return largeCachePkgs;
    }

    public String getCacheText(Context context) {
        if (running) return "Running";
        this.context = context;
        packageManager = context.getPackageManager();

        collectCacheSizes();

       // Both operands are evaluated. The result is "notCache" when the total is zero or when no
       // package passed the large-cache threshold. For example, three packages with 20 KB each
       // total 61440 bytes, but none exceed 66560, so status becomes 1.
       if((cacheSize == 0) | !hasLargeCache){
           status = 1;
           return "notCache";
       }else {
           Log.e("cacheSize",String.valueOf(cacheSize));
           status = 2;
           // For example, a total of 5242880 bytes is returned as "5.00MB".
           return sizeFormatter.formatSize(cacheSize);
       }
    }

    /**
     * Counters, the total, flags and the list are reset first, so each call starts a fresh count.
     */
    private void collectCacheSizes() {
        cacheSize = 0;
        packageCount = 0;
        recordCount = 0;
        hasLargeCache = false;
        largeCachePkgs = new ArrayList<>();
        timeOut = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CacheStatsChecker statsChecker = new CacheStatsChecker(context);
            // The array is read by position: [0] as a boolean flag, [1] as a long total and [2] as
            // the package list. The early return skips the timer and the wait.
            Object[] object = statsChecker.queryCacheStats();
            hasLargeCache = (boolean)object[0];
            cacheSize = (long)object[1];
            largeCachePkgs = (ArrayList<String>)object[2];

            return;
        }
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            // Each queried package adds one to the count that answers must reach before the wait
            // loop ends.
            packageCount++;
            queryPackageCacheSize(packageInfo);
        }
        timer = new Timer();
        // Set to 20 * 1000 = 20000 ms. When it fires, the wait loop breaks and any later answers
        // are ignored.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeOut = true;
            }
        },20 * 1000);
        //签名校验
        try {
            String certHash = null;
            StringBuilder sb = new StringBuilder();
            // The first signing certificate of this app is parsed as X.509, hashed with SHA-1,
            // formatted by bytesToHexColons and compared with CacheStatsChecker.fingerprint. On a
            // mismatch the context, which must then be an Activity, is finished; if no hash could
            // be made, nothing happens.
            Signature[] sigs = packageManager.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES).signatures;
            ByteArrayInputStream stream = new ByteArrayInputStream(sigs[0].toByteArray());
            CertificateFactory certFactory = null;
            try{
                certFactory = CertificateFactory.getInstance("X509");
            }catch (Exception e){
                e.printStackTrace();
            }
            X509Certificate x509cert = null;
            try{
                x509cert = (X509Certificate)certFactory.generateCertificate(stream);
            }catch (Exception e){
                e.printStackTrace();
            }


            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(x509cert.getEncoded());
                byte[] fingerPrint = md.digest();
                certHash = bytesToHexColons(fingerPrint);

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            if(certHash!=null){
                if(!certHash.equals(CacheStatsChecker.fingerprint)){
                    ((Activity)context).finish();
                }
            }

        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }


        // Answers that fail or arrive with null stats are never counted, so a single such package
        // keeps this loop waiting until the timer fires.
        while (packageCount != recordCount) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeOut)
                break;
        }
        timer.cancel();
        // Set under the same lock the callbacks take, so any answer arriving after this point sees
        // timeOut and leaves the totals unchanged.
        synchronized (this) { timeOut = true; }
    }

    private void queryPackageCacheSize(final PackageInfo info) {
        final String pkgName = info.packageName;
        try {
            // getPackageSizeInfo(String, IPackageStatsObserver) is looked up by reflection. If
            // lookup or invoke fails, the error is only printed, and that package never adds to
            // recordCount.
            Method method = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            method.invoke(packageManager, pkgName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                  // Answers come in on binder threads, so each is counted under this cache's lock.
                  synchronized (PkgCache.this) {
                    if (succeeded && pStats != null) {
                        if (timeOut)
                            return;
                        long pkgCacheSize = pStats.cacheSize;//将cache值转换成long进行相加
                        // Threshold is 10 * 1024 * 6.5 = 66560 bytes. Packages above it go into
                        // largeCachePkgs and set hasLargeCache.
                        if (pkgCacheSize > 10 * 1024 * 6.5) {
                            Log.e("cache", pkgCacheSize + String.valueOf(hasLargeCache) + " pkg:" + info.packageName);
                            largeCachePkgs.add(pkgName);
                            hasLargeCache = true;
                        }
                        // Every counted answer adds to the total, whether or not it passed the
                        // large-cache threshold.
                        cacheSize += pkgCacheSize;
                        recordCount++;
                    }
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

    public void freeStorage(Context context) {
        // A null context does nothing.
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            for (Method m : PackageManager.class.getMethods()) {
                if ("freeStorageAndNotify".equals(m.getName())) {
                    try {
                        // Long.MAX_VALUE is passed as the amount to free, with an observer that
                        // ignores the result. The loop stops at the first method with this name,
                        // even if its invoke threw.
                        m.invoke(packageManager, Long.MAX_VALUE, new PackageDataObserver());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    class PackageDataObserver extends IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(String packageName, final boolean succeeded) {
            // Do nothing now.
        }
    }

    /**
     * Turns bytes into upper-case hex pairs joined by colons, for example {0x0A, (byte)0xAB} into
     * "0A:AB".
     */
    private String bytesToHexColons(byte bytes[]) {
        StringBuilder worker = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            // A negative byte is sign-extended, so toHexString gives eight digits, such as
            // "ffffffab"; only the last two are kept, and a single digit is zero-padded.
            String singleHex = Integer.toHexString(bytes[i]);
            int singleHexLength = singleHex.length();
            if (singleHexLength == 1) {
                singleHex = "0" + singleHex;
            }
            if (singleHexLength > 2) {
                singleHex = singleHex.substring(singleHexLength - 2, singleHexLength);
            }
            singleHex = singleHex.toUpperCase();
            worker.append(singleHex);
            if (i < (bytes.length - 1)) {
                worker.append(':');
            }
        }
        return worker.toString();
    }
}
