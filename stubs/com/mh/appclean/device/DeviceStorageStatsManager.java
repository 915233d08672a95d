/*
 * Stand-in device: the host's StorageStatsManager.queryStatsForUid, which Robolectric leaves
 * unanswered. It sums the stats of every package that shares the uid, as added per package with
 * ShadowStorageStatsManager.addStorageStats. It answers one query at a time.
 */
package com.mh.appclean.device;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.IOException;
import java.util.UUID;

@Implements(StorageStatsManager.class)
public class DeviceStorageStatsManager extends ShadowStorageStatsManager {

    @Implementation
    protected synchronized StorageStats queryStatsForUid(UUID storageUuid, int uid) throws IOException {
        String[] packages = RuntimeEnvironment.getApplication().getPackageManager().getPackagesForUid(uid);
        if (packages == null) {
            return null;
        }
        StorageStats sum = new StorageStats();
        for (String packageName : packages) {
            try {
                StorageStats stats = queryStatsForPackage(storageUuid, packageName, UserHandle.getUserHandleForUid(uid));
                sum.codeBytes += stats.getAppBytes();
                sum.dataBytes += stats.getDataBytes();
                sum.cacheBytes += stats.getCacheBytes();
            } catch (PackageManager.NameNotFoundException e) {
                // a package of the uid with no stats on this volume adds nothing
            }
        }
        return sum;
    }
}
