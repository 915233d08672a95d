/*
 * From API 26, builds one PkgInfo per installed app and storage volume from StorageStatsManager,
 * taking app bytes as code size and data bytes as data size. System apps are skipped unless
 * showSystemApp is set. Below API 26, queryStorageStats returns an empty list. launchCount is a
 * process-wide counter that PackageSizeLoader reads and increments.
 */
package com.mh.appclean.GetInfo;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StorageStatsLoader {
    private Context context;

    private PackageManager packageManager;

    /**
     * Replaced with a new list on each queryStorageStats call.
     */
    private ArrayList<PkgInfo> results;

    public static int launchCount=0;


    public StorageStatsLoader(Context context){
        this.context=context;
        packageManager=context.getPackageManager();
  }


    public ArrayList<PkgInfo> queryStorageStats(boolean showSystemApp) {
        results=new ArrayList<>();
        StorageStatsManager stats = (StorageStatsManager) context.getSystemService(
                Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager=(StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            final List<ApplicationInfo> installedApplications = context.getPackageManager()
                    .getInstalledApplications(0);
            final List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            for (ApplicationInfo app : installedApplications) {
                if ((app.flags&ApplicationInfo.FLAG_SYSTEM)!=0&&!showSystemApp){
                    continue;
                }
                // An entry is added for every volume with a parseable id, even when the query
                // fails and both sizes are 0, so an app can appear more than once.
                for (StorageVolume volume : storageVolumes) {
                    final String volumeUuid = volume.getUuid();
                    final UUID storageUuid;
                    if (volumeUuid == null) {
                        // A null id marks the primary shared volume, queried as UUID_DEFAULT.
                        storageUuid = StorageManager.UUID_DEFAULT;
                    } else {
                        try {
                            storageUuid = UUID.fromString(volumeUuid);
                        } catch (IllegalArgumentException e) {
                            continue;
                        }
                    }

                    // lookupUid gives -1 when the package is not found, and the query is still
                    // made with that value.
                    final int uid = lookupUid(app.packageName);
                    StorageStats storageStats = null;
                    try {
                        storageStats = stats.queryStatsForUid(storageUuid, uid);
                    } catch (IOException e) {
                    }
                    double codeSize=0;
                    if (storageStats != null) {
                        codeSize=storageStats.getAppBytes();
                    }
                    double dataSize=0;
                    if (storageStats != null) {
                       dataSize=storageStats.getDataBytes();
                    }
                    // Two-decimal ratio of data to code: 1,000,000 / 4,000,000 formats as ".25"
                    // under the "#.00" pattern, which parses back to 0.25. The ratio stays 0.0
                    // when the code size is 0.
                    double multiple=0.0;
                    if (codeSize>0){
                        multiple= Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US))
                                        .format(dataSize/codeSize));
                    }
                    results.add(new PkgInfo(app.loadLabel(packageManager).toString(),
                            app.packageName,codeSize,dataSize,multiple,(app.flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                            null,null,null));
                }
            }
        }
        return results;

    }

    /**
     * Returns the package's uid, or -1 after printing the stack trace when no such package is
     * installed.
     */
    private int lookupUid(String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
