/*
 * Tests the guide, the more-settings screen with its support dialog, and the about dialog, all
 * reached from MainActivity's menu. Each test launches MainActivity on the installed device, then
 * builds the screen it needs with Robolectric from the very intent MainActivity started, so the
 * extras that intent carries reach the new screen. Dialog buttons are pressed through click(),
 * which also idles the main looper so posted work finishes. Results are read back through
 * PreferenceHelper flags, switch states, view text, the clipboard and the intents each activity
 * started.
 */
package com.mh.appclean;

import static com.mh.appclean.device.LaunchOnDevice.launch;
import static com.mh.appclean.device.LaunchOnDevice.rows;
import static com.mh.appclean.device.LaunchOnDevice.settle;
import static com.mh.appclean.device.LaunchOnDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mh.appclean.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        StandInDevice.install();
    }

    /** The next intent that the activity started and that matches, skipping the others. */
    private static Intent started(MainActivity activity, Predicate<Intent> wanted) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so skipped intents are gone for
        // any later call. The loop ends with null when nothing matches.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Matches on the component's class name. Intents that carry only an action have no component
     * and are skipped.
     */
    private static Intent started(MainActivity activity, Class<?> screen) {
        return started(activity, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(screen.getName()));
    }

    /**
     * Clicks the menu view, then calls the listener the activity set on the popup with the chosen
     * item, as a tap on that item would.
     */
    private static void choose(MainActivity activity, int itemId) {
        activity.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the button posted to the main looper before the test reads its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes started-for-result intents in order and drops the ones before the MoreSettingActivity
     * intent. It then builds that screen from the intent MainActivity sent.
     */
    private static MoreSettingActivity openMoreSettings(MainActivity activity) {
        choose(activity, R.id.more_setting);
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(MoreSettingActivity.class.getName()));
        // Request code 1 is the code that settingsReachTheListOnItsReload later feeds back through
        // receiveResult.
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(MoreSettingActivity.class, started.intent).setup().get();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip. Each caller reads it right after a
        // button that copies.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void guideOpensUntilALongPressOnDoneRecordsIt() {
        MainActivity first = launch().get();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started(first, GuideActivity.class)).setup().get();
        TextView moreInfo = (TextView) guide.findViewById(R.id.guide_more_info);
        // Tapping the more-info text replaces it with the GuideMoreInfo string.
        moreInfo.performClick();
        assertEquals(guide.getString(R.string.GuideMoreInfo), moreInfo.getText().toString());
        guide.findViewById(R.id.guide_done).performClick();
        assertTrue(guide.isFinishing());

        MainActivity second = launch().get();
        guide = Robolectric.buildActivity(GuideActivity.class, started(second, GuideActivity.class)).setup().get();
        guide.findViewById(R.id.guide_done).performLongClick();
        assertTrue(guide.isFinishing());

        MainActivity third = launch().get();
        assertNull(started(third, GuideActivity.class));
        choose(third, R.id.guide);
        assertTrue(started(third, GuideActivity.class) != null);
    }

    @Test
    public void moreSettingsShowsAndStoresItsValues() {
        MoreSettingActivity screen = openMoreSettings(launch().get());
        // The support dialog opens as the screen starts, so it is dismissed with its negative
        // button before the fields are read.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Multiple warning: 1.0X",
                ((TextView) screen.findViewById(R.id.title_multiple_warn)).getText().toString());
        assertEquals("Data size warning: 50.0MB",
                ((TextView) screen.findViewById(R.id.title_data_size_warn)).getText().toString());
        TextView waitTime = (TextView) screen.findViewById(R.id.title_wait_time_click_clean_cache_buttom);
        assertEquals("Wait before tapping Clear cache (s): 3", waitTime.getText().toString());
        assertEquals(View.VISIBLE, waitTime.getVisibility());

        SeekBar multiple = (SeekBar) screen.findViewById(R.id.multiple_warn_seekbar);
        // setProgress does not fire onStopTrackingTouch, and the stored value is checked after
        // that callback, so the listener is called by hand.
        multiple.setProgress(25);
        shadowOf(multiple).getOnSeekBarChangeListener().onStopTrackingTouch(multiple);
        ((Switch) screen.findViewById(R.id.data_size_warn_switch)).setChecked(true);
        PreferenceHelper prefs = new PreferenceHelper(screen);
        // Progress 25 is stored as the raw 25.
        assertEquals(25, prefs.getMultipleWarning());
        assertTrue(prefs.getFlag("ShowDataSizeWarning"));
    }

    @Test
    public void dataSizeErrorSwitchAsksForTheStoragePermission() {
        MoreSettingActivity screen = openMoreSettings(launch().get());
        click(AlertDialog.BUTTON_NEGATIVE);
        Switch error = (Switch) screen.findViewById(R.id.data_size_error_switch);
        PreferenceHelper prefs = new PreferenceHelper(screen);

        // Turning the error switch on opens a dialog. Its negative button turns the switch back
        // off without asking for anything.
        error.setChecked(true);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(error.isChecked());

        error.setChecked(true);
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button asks for the storage permission with request code 5.
        assertEquals(5, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Robolectric does not answer the request, so the result is handed in directly. After a
        // denial the switch and the DataSizeIsError flag stay off, and after a grant both turn on.
        screen.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(error.isChecked());
        assertFalse(prefs.getFlag("DataSizeIsError"));

        error.setChecked(true);
        click(AlertDialog.BUTTON_POSITIVE);
        screen.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(error.isChecked());
        assertTrue(prefs.getFlag("DataSizeIsError"));
    }

    @Test
    public void supportDialogComesBackUntilItsPositiveButton() {
        MainActivity activity = launch().get();
        MoreSettingActivity screen = openMoreSettings(activity);
        assertEquals(screen.getString(R.string.say_something),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_NEGATIVE);

        screen = openMoreSettings(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new PreferenceHelper(screen).getFlag("PayMoney"));
        assertEquals("donate@mail.example", clipboard());
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // reset() clears the record of the latest dialog, so null afterwards proves that the next
        // visit opened none.
        ShadowAlertDialog.reset();
        openMoreSettings(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsReachTheListOnItsReload() {
        MainActivity activity = launch().get();
        settle(activity);
        MoreSettingActivity screen = openMoreSettings(activity);
        click(AlertDialog.BUTTON_NEGATIVE);
        SeekBar multiple = (SeekBar) screen.findViewById(R.id.multiple_warn_seekbar);
        multiple.setProgress(25);
        shadowOf(multiple).getOnSeekBarChangeListener().onStopTrackingTouch(multiple);
        ((Switch) screen.findViewById(R.id.data_size_warn_switch)).setChecked(true);
        // The permission is granted before the error switch is turned on, and no dialog button is
        // pressed afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((Switch) screen.findViewById(R.id.data_size_error_switch)).setChecked(true);
        screen.finish();
        shadowOf(activity).receiveResult(new Intent(activity, MoreSettingActivity.class), 1, null);
        settle(activity);

        // With the multiple at 25 and both size switches on, Notes at X6.6 gets a crimson multiple
        // while Chat's X4.8 does not. Chat's 120.00MB data is crimson while Notes' 33.00MB is not.
        int crimson = activity.getResources().getColor(R.color.Crimson);
        View chat = rows(activity).get(0);
        View notes = rows(activity).get(1);
        assertEquals("Notes", text(notes, R.id.list_item_appname));
        assertEquals("33.00MB", text(notes, R.id.list_item_datasize));
        assertEquals("X6.6", text(notes, R.id.list_item_double));
        assertEquals(crimson, ((TextView) notes.findViewById(R.id.list_item_double)).getCurrentTextColor());
        assertTrue(crimson != ((TextView) chat.findViewById(R.id.list_item_double)).getCurrentTextColor());
        assertEquals(crimson, ((TextView) chat.findViewById(R.id.list_item_datasize)).getCurrentTextColor());
        assertTrue(crimson != ((TextView) notes.findViewById(R.id.list_item_datasize)).getCurrentTextColor());
    }

    @Test
    public void aboutShowsTheVersionAndItsButtonsAnswer() {
        MainActivity activity = launch().get();
        choose(activity, R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AppClean lists your apps with their code, data and cache sizes and helps you clear caches.\nVersion: 1.0",
                shadowOf(dialog).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("donate@mail.example", clipboard());
        // Only the ACTION_VIEW intent is wanted here, so intents started earlier are skipped.
        assertEquals("https://donate.example/qr", started(activity, intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
        choose(activity, R.id.about);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.Wuwuwu), ShadowToast.getTextOfLatestToast());
    }
}
