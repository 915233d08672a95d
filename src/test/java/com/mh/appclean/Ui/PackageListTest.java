/*
 * Tests MainActivity's app list: which apps appear, their sizes and labels, the sort modes, the
 * system-app toggle, refresh, and row taps and long-press menus. It also tests two view pieces:
 * icon binding in the RecyclerView and the drawing of LinearLayoutColorBar. Most tests launch and
 * settle the activity, then read each row's text views through rows() and text(). Menu items are
 * chosen by calling the popup's click listener directly. Expected names and sizes follow from the
 * apps StandInDevice.install() and installApp() set up before launch.
 */
package com.mh.appclean.Ui;

import static com.mh.appclean.device.LaunchOnDevice.launch;
import static com.mh.appclean.device.LaunchOnDevice.rows;
import static com.mh.appclean.device.LaunchOnDevice.settle;
import static com.mh.appclean.device.LaunchOnDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.mh.appclean.MainActivity;
import com.mh.appclean.PreferenceHelper;
import com.mh.appclean.R;
import com.mh.appclean.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageListTest {

    @Before
    public void setUp() {
        StandInDevice.install();
    }

    /**
     * Settles after launch, so the rows exist before any test reads them.
     */
    private static MainActivity launched() {
        MainActivity activity = launch().get();
        settle(activity);
        return activity;
    }

    /**
     * Collects the app names in row order, as the ordering assertions need.
     */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(text(row, R.id.list_item_appname));
        }
        return names;
    }

    private static PopupMenu openMenu(MainActivity activity) {
        activity.findViewById(R.id.menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int itemId) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * Returns and removes the next started intent, or null when none is left.
     */
    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchListsUserAppsWithTheirSizesInSortModeZeroOrder() {
        MainActivity activity = launched();
        // This is the default order, mode 0.
        assertEquals(Arrays.asList("Chat", "Notes", "Alarm", "Maps", "AppClean"), names(activity));
        View chat = rows(activity).get(0);
        assertEquals("com.example.chat", text(chat, R.id.list_item_pkgname));
        assertEquals("25.00MB", text(chat, R.id.list_item_codesize));
        assertEquals("120.00MB", text(chat, R.id.list_item_datasize));
        // Chat's 25.00MB code plus 120.00MB data makes the 145.00MB the long-press menu shows in a
        // later test.
        assertEquals("X4.8", text(chat, R.id.list_item_double));
        assertEquals("User", text(chat, R.id.list_item_issystemapp));
        // Icons arrive after the rows are bound, so the drawable is checked only after one more
        // settle.
        settle(activity);
        assertNotNull(((ImageView) chat.findViewById(R.id.list_item_image)).getDrawable());
    }

    @Test
    public void refusedUsageAccessAsksForItAndLoadsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.NeedPermission), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted(activity);
        // Skips other intents started at launch until the usage-access one, or stops at null.
        while (started != null && !Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(started.getAction())) {
            started = nextStarted(activity);
        }
        assertNotNull(started);
        assertTrue(activity.isFinishing());
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter());
    }

    @Test
    public void pullToRefreshShowsAnAppInstalledSince() {
        MainActivity activity = launched();
        // The app is installed after the first load, so only the refresh can bring it into the
        // list.
        StandInDevice.installApp("Books", "com.example.books", false, 1024, 4096, 0);
        activity.onRefresh();
        settle(activity);
        assertTrue(names(activity).contains("Books"));
    }

    @Test
    public void showSystemAppsTogglesTheListAndTheMenuTitle() {
        MainActivity activity = launched();
        PopupMenu popup = openMenu(activity);
        Menu menu = popup.getMenu();
        assertEquals(activity.getString(R.string.ShowAllApp), menu.findItem(R.id.show_systen_app).getTitle().toString());
        // The second choice arrives while the first reload is still running. It only toasts
        // PleaseWait, so the toggle ends up on and system apps appear.
        choose(popup, R.id.show_systen_app);
        choose(popup, R.id.show_systen_app);
        assertEquals(activity.getString(R.string.PleaseWait), ShadowToast.getTextOfLatestToast());
        settle(activity);
        assertTrue(names(activity).contains("Phone Services"));
        View phone = rows(activity).get(names(activity).indexOf("Phone Services"));
        assertEquals("System", text(phone, R.id.list_item_issystemapp));
        popup = openMenu(activity);
        // Once system apps show, the item's title flips to HideSystemApp.
        assertEquals(activity.getString(R.string.HideSystemApp), popup.getMenu().findItem(R.id.show_systen_app).getTitle().toString());
        choose(popup, R.id.show_systen_app);
        settle(activity);
        assertFalse(names(activity).contains("Phone Services"));
    }

    @Test
    public void eachSortModeReordersTheRows() {
        MainActivity activity = launched();
        // Modes are applied in the order 4, 1, 0, 2, 3, and each mode's expected names sit at the
        // same index below. Mode 4 gives the names in alphabetical order.
        int[] modes = {4, 1, 0, 2, 3};
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Alarm", "AppClean", "Chat", "Maps", "Notes"),
                Arrays.asList("Chat", "Alarm", "Notes", "Maps", "AppClean"),
                Arrays.asList("Chat", "Notes", "Alarm", "Maps", "AppClean"),
                Arrays.asList("Notes", "Chat", "Alarm", "Maps", "AppClean"),
                Arrays.asList("Chat", "Maps", "Alarm", "Notes", "AppClean"));
        for (int i = 0; i < modes.length; i++) {
            choose(openMenu(activity), R.id.list_sort_mode);
            // The sort dialog's item index is the mode number itself, which getSortMode() then
            // reports.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(modes[i]);
            settle(activity);
            assertEquals(expected.get(i), names(activity));
            assertEquals(modes[i], activity.getSortMode());
        }
    }

    @Test
    @Config(qualifiers = "h200dp")
    public void tappingTheTitleScrollsBackToTheFirstRow() {
        MainActivity activity = launched();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        activity.findViewById(R.id.scroll_view_to_top).performClick();
        // Two seconds of main-looper time let the scroll started by the tap run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void tappingARowOpensItsAppDetails() {
        MainActivity activity = launched();
        // Drops an intent left over from launch, so the next intent read comes from the row tap.
        nextStarted(activity);
        rows(activity).get(1).performClick();
        Intent details = nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Row 1 is Notes in mode 0 order, so its package goes in the details URI.
        assertEquals("package:com.example.notes", details.getDataString());
    }

    @Test
    public void longPressMenuShowsTheSizeAndOpensUninstallsOrFindsTheApp() {
        MainActivity activity = launched();
        nextStarted(activity);
        List<View> rows = rows(activity);
        rows.get(0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The size shown for Chat is 145.00MB, matching 25.00 + 120.00.
        assertEquals("Application size: 145.00MB",
                popup.getMenu().findItem(R.id.application_size).getTitle().toString());
        choose(popup, R.id.open);
        assertEquals(activity.getString(R.string.CannotOpen), ShadowToast.getTextOfLatestToast());
        choose(popup, R.id.uninstall);
        Intent uninstall = nextStarted(activity);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.chat", uninstall.getDataString());
        choose(popup, R.id.market);
        assertEquals("market://details?id=com.example.chat", nextStarted(activity).getDataString());
        // With checkActivities on, starting an activity that nothing resolves throws. The same
        // market item then ends in the OpenMarketError toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose(popup, R.id.market);
        assertEquals(activity.getString(R.string.OpenMarketError), ShadowToast.getTextOfLatestToast());

        // Row 4 is AppClean itself. Its Open item starts this activity's own component.
        rows.get(4).performLongClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.open);
        assertEquals(activity.getComponentName(), nextStarted(activity).getComponent());
    }

    @Test
    @Config(qualifiers = "de")
    public void aCommaDecimalLocaleStillGivesEachAppItsMultiple() {
        Application app = RuntimeEnvironment.getApplication();
        new PreferenceHelper(app).putFlag("DataSizeIsError", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launched();
        assertEquals(Arrays.asList("Chat", "Notes", "Alarm", "Maps", "AppClean"), names(activity));
        assertEquals("X4.8", text(rows(activity).get(0), R.id.list_item_double));
        assertEquals("X6.6", text(rows(activity).get(1), R.id.list_item_double));
    }

    @Test
    @Config(qualifiers = "h200dp")
    public void aRowReboundBeforeItsIconArrivesKeepsTheIconOfItsNewApp() {
        MainActivity activity = launched();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        ImageView firstIcon = (ImageView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.list_item_image);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        // the last row is off screen, so its icon has not been loaded yet
        list.getAdapter().bindViewHolder(holder, 4);
        // The holder is rebound to row 0 before anything settles. The icon that lands afterwards
        // must be row 0's, the same drawable the visible first row shows.
        list.getAdapter().bindViewHolder(holder, 0);
        settle(activity);
        assertSame(firstIcon.getDrawable(), ((ImageView) holder.itemView.findViewById(R.id.list_item_image)).getDrawable());
    }

    @Test
    public void theListBackgroundFollowsTheRowCountOfTheNewList() {
        // Twelve extra system apps are added, which show only once the toggle turns system apps
        // on.
        for (int i = 0; i < 12; i++) {
            StandInDevice.installApp("Service " + i, "com.android.service" + i, true, 1024, 4096, 0);
        }
        MainActivity activity = launched();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        choose(openMenu(activity), R.id.show_systen_app);
        settle(activity);
        // After the toggle, the list background must be the transparent color.
        assertEquals(activity.getResources().getColor(R.color.transparent), ((ColorDrawable) list.getBackground()).getColor());
    }

    @Test
    public void aColorBarWithNoBackgroundStillDrawsItsBars() {
        Context app = RuntimeEnvironment.getApplication();
        LinearLayoutColorBar bar = new LinearLayoutColorBar(app);
        bar.setRatios(0.5, 0.4);
        FrameLayout parent = new FrameLayout(app);
        parent.addView(bar, 400, 20);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 20);
        final List<Float> rights = new ArrayList<>();
        // This canvas records only the right edge of each drawRect. The list therefore holds bar
        // extents in drawing order: 80, which equals 0.4 × 0.5 × 400, then 200, which equals 0.5 ×
        // 400.
        parent.draw(new Canvas(Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rights.add(right);
            }
        });
        assertEquals(Arrays.asList(80f, 200f), rights);
    }
}
