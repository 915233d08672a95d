/*
 * Stand-in device: starts the app as Android's launcher would, under Robolectric on the device of
 * StandInDevice, lets its background loads land, and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=LaunchOnDevice
 */
package com.mh.appclean.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mh.appclean.MainActivity;
import com.mh.appclean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchOnDevice {

    /** Starts MainActivity through the launch intent that the package manager gives for the app. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main thread until the list and the status line have been filled, at most 10 s. */
    public static void settle(MainActivity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TextView status = (TextView) activity.findViewById(R.id.cache_size_textview);
        String calculating = activity.getString(R.string.Calculating);
        long end = System.currentTimeMillis() + 10000;
        do {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((swipe.isRefreshing() || list.getAdapter() == null
                || calculating.contentEquals(status.getText())) && System.currentTimeMillis() < end);
        sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row as its views show it: name, package, code size, data size, multiple and tag. */
    public static List<View> rows(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void start() {
        StandInDevice.install();
        MainActivity activity = launch().get();
        settle(activity);
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.cache_size_textview)).getText());
        for (View row : rows(activity)) {
            System.out.println(text(row, R.id.list_item_appname) + " | " + text(row, R.id.list_item_pkgname)
                    + " | code " + text(row, R.id.list_item_codesize) + " | data " + text(row, R.id.list_item_datasize)
                    + " | " + text(row, R.id.list_item_double) + " | " + text(row, R.id.list_item_issystemapp));
        }
    }
}
