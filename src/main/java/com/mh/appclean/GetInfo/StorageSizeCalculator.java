/*
 * Adds to each app's data size the bytes under Android/data/<package> on every storage volume
 * path, leaving out a top-level cache folder, and recomputes the app's data-to-code multiple. The
 * volume paths are found once in the constructor through the hidden StorageManager.getVolumePaths
 * and reused by calculateDataSizes. That method changes the given PkgInfo objects in place and
 * returns the same list. On API 23 and up nothing changes without READ_EXTERNAL_STORAGE.
 */
package com.mh.appclean.GetInfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class StorageSizeCalculator {
    /**
     * Holds no entries when the reflective lookup fails, and then no external sizes are added.
     */
    private String []storagePaths;
    private Context context;
    public StorageSizeCalculator(Context context) {
        this.context=context;
        storagePaths=findStoragePaths();
        for (String storagePath:storagePaths){
            Log.e("外部目录",storagePath);
        }

    }
    public ArrayList<PkgInfo> calculateDataSizes(ArrayList<PkgInfo> pkgInfos)  {
        int readPermission= ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&readPermission!= PackageManager.PERMISSION_GRANTED){
         return pkgInfos;
        }

        // A null or empty list is returned as it came.
        if (pkgInfos==null||pkgInfos.isEmpty()){

        }else {
            for (PkgInfo pkgInfo:pkgInfos){
                long size=0;
                for (String storagePath:storagePaths){
                    // Any exception for one volume path is swallowed, and the bytes already
                    // counted for that app are kept.
                    try {
                        File file=null;
                        if (pkgInfo.getPkgName().equals("cn.com.open.mooc")) {
                            Log.e("...","daola");
                        }
                        file=new File(storagePath+"/Android/data/"+pkgInfo.getPkgName());
                        // An empty or missing folder adds 0; a folder with entries is summed entry
                        // by entry so that the cache entry can be left out.
                        if (!file.isDirectory()||file.list().length<=0) {
                            if (file.isDirectory()) {
                                size += getFolderSize(file);
                            }
                        }else {
                            // everything in the app's external data folder except its cache
                            for (String name:file.list()){
                                if (!name.equals("cache"))
                                size+=getFolderSize(new File(file.toString()
                                        +"/"+name));
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // External bytes are added to the existing data size, so a second run on the same
                // list counts them twice.
                pkgInfo.setDataSize(size+pkgInfo.getDataSize());

                // Uses the same two-decimal rounding as the loaders: 4,000,000 / 1,000,000 gives
                // "4.00" and then 4.0. The old multiple stays when either size is 0.
                if (pkgInfo.getCodeSize()>0&&pkgInfo.getDataSize()>0){
                    pkgInfo.setMultiple(Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(pkgInfo.getDataSize() /
                                    pkgInfo.getCodeSize())));
                }
            }
        }
        return pkgInfos;
    }
    /**
     * Volume paths are read by reflection because getVolumePaths is not public API. A single path
     * is kept without a mount check. With several paths, only "mounted" ones stay on API 19 and
     * up, and below 19 all are kept. The method returns no paths if the reflective call fails.
     */
    private String[] findStoragePaths() {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method getVolumePathsMethod;
        String volumePaths[] = null;
        try {
            getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
            volumePaths = (String[])getVolumePathsMethod.invoke(storageManager);
            if (volumePaths.length!=1){
                ArrayList<String> mountedPaths=new ArrayList<>();
                // API 21 and up use getExternalStorageState(File), while API 19 and 20 use
                // getStorageState(File).
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    for (String path:volumePaths){
                        if (Environment.getExternalStorageState(new File(path))
                                .equals("mounted")){
                            mountedPaths.add(path);
                        }
                    }
                    volumePaths=mountedPaths.toArray(new String[mountedPaths.size()]);
                }
                else
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT&&Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                    for (String path:volumePaths){
                        if (Environment.getStorageState(new File(path))
                                .equals("mounted")){
                            mountedPaths.add(path);
                        }
                    }
                    volumePaths=mountedPaths.toArray(new String[mountedPaths.size()]);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            volumePaths = new String[0];
        }
        return volumePaths;
    }

    /**
     * Recursively sums file lengths under a directory. listFiles gives null for a plain file or an
     * unreadable folder, the loop then throws, and the catch returns what was summed so far, so a
     * plain file passed in counts as 0.
     */
    private static long getFolderSize(File file) {

        long size = 0;
        try {
            File[] children = file.listFiles();
            for (File child : children) {
                // 如果下面还有文件
                if (child.isDirectory()) {
                    size = size + getFolderSize(child);
                } else {
                    size = size + child.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    }
