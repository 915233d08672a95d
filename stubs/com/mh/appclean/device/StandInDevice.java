/*
 * Stand-in device: the content of the phone that the app runs on under Robolectric, a primary
 * storage volume and a handful of installed apps with their code, data and cache bytes.
 */
package com.mh.appclean.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Builds the content of the Robolectric device. install mounts a primary emulated volume and
 * records its UUID, then adds apps through installApp, which gives each the next uid and files its
 * sizes through addStats under that UUID. install should run before installApp, clearCache or any
 * stats query, so that stats are filed and found under the volume's UUID.
 */
public class StandInDevice {
    private static final long KB = 1024;
    private static final long MB = 1024 * KB;
    private static int nextUid = 10100;
    private static UUID volumeUuid;

    /** Installs the device's volume and apps, and gives this app its own sizes. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        File volumePath = new File(app.getCacheDir(), "storage/emulated/0");
        volumePath.mkdirs();
        StorageVolume volume = new StorageVolumeBuilder("primary", volumePath, "Internal shared storage",
                UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
        // the app queries a volume by this UUID
        volumeUuid = volume.getUuid() == null ? StorageManager.UUID_DEFAULT : UUID.fromString(volume.getUuid());
        installApp("Chat", "com.example.chat", false, 25 * MB, 120 * MB, 8 * MB);
        installApp("Notes", "com.example.notes", false, 5 * MB, 30 * MB, 2 * MB);
        installApp("Maps", "com.example.maps", false, 80 * MB, 20 * MB, 512 * KB);
        installApp("Alarm", "com.example.alarm", false, 10 * MB, 30 * MB, 0);
        externalFile(volumePath, "com.example.notes/files/notes.db", 3 * MB);
        externalFile(volumePath, "com.example.notes/cache/thumbs.bin", MB);
        installApp("Phone Services", "com.android.phone", true, 30 * MB, 5 * MB, 32 * KB);
        ApplicationInfo self = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).setPackagesForUid(self.uid, self.packageName);
        shadowOf(app.getPackageManager()).setApplicationIcon(self.packageName, new ColorDrawable(Color.rgb(0x43, 0xA0, 0x47)));
        addStats(self.packageName, self.uid, 2 * MB, 100 * KB, 16 * KB);
    }

    /** Installs one app with its sizes on the primary volume. */
    public static void installApp(String label, String packageName, boolean system, long code, long data, long cache) {
        int uid = nextUid++;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.rgb(0x1E, 0x88, 0xE5)));
        addStats(packageName, uid, code, data, cache);
    }

    /** A file of the given length in an app's folder under the volume's Android/data. */
    private static void externalFile(File volumePath, String path, long length) {
        File file = new File(volumePath, "Android/data/" + path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears an app's cache bytes, as the Settings app's Clear cache button does. */
    public static void clearCache(String packageName) {
        Context app = RuntimeEnvironment.getApplication();
        StorageStatsManager manager = (StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE);
        try {
            int uid = app.getPackageManager().getApplicationInfo(packageName, 0).uid;
            StorageStats stats = manager.queryStatsForPackage(volumeUuid, packageName, UserHandle.getUserHandleForUid(uid));
            // Only rewrites the recorded stats with zero cache bytes. Files on disk stay, such as
            // the thumbs.bin file that install creates under Android/data, unlike the Settings
            // button, which deletes the app's cache files.
            addStats(packageName, uid, stats.getAppBytes(), stats.getDataBytes(), 0);
        } catch (PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addStats(String packageName, int uid, long code, long data, long cache) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = code;
        stats.dataBytes = data;
        stats.cacheBytes = cache;
        StorageStatsManager manager = (StorageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_STATS_SERVICE);
        shadowOf(manager).addStorageStats(volumeUuid, packageName,
                UserHandle.getUserHandleForUid(uid), stats);
    }
}
