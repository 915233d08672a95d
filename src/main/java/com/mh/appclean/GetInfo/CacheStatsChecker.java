/*
 * Totals the cache bytes of every installed app on every storage volume through
 * StorageStatsManager, and collects the packages whose cache on a volume is above 65 KiB. Each
 * query is keyed by the app's uid from lookupUid. queryCacheStats does all the work in one
 * synchronous pass and returns its three results packed in an Object array. Below API 26 it skips
 * the query and returns false, 0 and an empty list.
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CacheStatsChecker {

    public static String fingerprint="6E:B4:F7:26:A2:EC:5C:69:C5:2C:CE:3B:60:7F:41:9A:BE:16:13:13";

    private Context context;

    private PackageManager packageManager;


    public CacheStatsChecker(Context context){
        this.context=context;
        packageManager=context.getPackageManager();
    }

    /**
     * Callers read the result by index: [0] is a Boolean, [1] a Long total in bytes, [2] an
     * ArrayList of package names.
     */
    public Object[] queryCacheStats() {
        boolean hasLargerCaches=false;
        long totalCachesSize = 0L;
        ArrayList<String>packageNames=new ArrayList<>();
        StorageStatsManager stats = (StorageStatsManager) context.getSystemService(
                Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager=(StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            final List<ApplicationInfo> installedApplications = context.getPackageManager()
                    .getInstalledApplications(0);
            final List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            // Apps and volumes are crossed, so a package whose cache passes the limit on two
            // volumes is added to packageNames twice.
            for (ApplicationInfo app : installedApplications) {
                for (StorageVolume volume : storageVolumes) {
                    final String volumeUuid = volume.getUuid();
                    final UUID storageUuid;
                    if (volumeUuid == null) {
                        // A null id marks the primary shared volume, which the stats service
                        // addresses as UUID_DEFAULT.
                        storageUuid = StorageManager.UUID_DEFAULT;
                    } else {
                        try {
                            storageUuid = UUID.fromString(volumeUuid);
                        } catch (IllegalArgumentException e) {
                            // A volume whose id does not parse as a UUID is skipped for this app.
                            continue;
                        }
                    }

                    final int uid = lookupUid(app.packageName);
                    StorageStats storageStats = null;
                    try {
                        storageStats = stats.queryStatsForUid(storageUuid, uid);
                    } catch (IOException e) {
                    }
                    if (storageStats != null) {
                        long cacheSize = storageStats.getCacheBytes();
                        // The limit is 65*1024 = 66560 bytes, so a cache of exactly 66560 bytes is
                        // added to the total but not flagged.
                        if (cacheSize>65*1024){
                            hasLargerCaches=true;
                            packageNames.add(app.packageName);
                        }
                        totalCachesSize+=cacheSize;
                    }
                }
            }
        }
        return new Object[]{hasLargerCaches,totalCachesSize,packageNames};
    }


    private int lookupUid(String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
