/*
 * Opens each navigation section of MainActivity, then a SettingsActivity, and runs its tabs
 * through checkTabs. For every tab, checkTabs selects it, idles, checks that the pager moved and
 * that the page's marker view exists. A second test calls MainActivity's static dialog entry
 * points one by one and reads back the newest dialog each time. No modem is connected, so only
 * layouts and the values the app sets on its own are checked.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.settings.act.SettingsActivity;

/**
 * Every section, every tab and the shared dialogs open with their views.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Selects each tab in turn and checks that the pager follows and the tab's page holds its view. */
    private static void checkTabs(android.app.Activity activity, int... pageViews) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The marker list must match the tab count, so adding or removing a tab fails the test
        // until the list is updated.
        assertEquals(pageViews.length, tabs.getTabCount());
        for (int i = 0; i < pageViews.length; i++) {
            tabs.getTabAt(i).select();
            // Selection reaches the pager and its pages through the main looper, so it is idled
            // before checking.
            idle();
            assertEquals(i, pager.getCurrentItem());
            assertNotNull(tabs.getTabAt(i).getCustomView().findViewById(R.id.text));
            // Looked up across the whole activity, not the selected page alone; the third and
            // fourth launching tabs both use ctrlItem as their marker.
            assertNotNull(activity.findViewById(pageViews[i]));
        }
    }

    @Test
    public void everySectionAndTabOpensWithItsViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Before any section is chosen, the start screen shows the device list and the Bluetooth
        // image.
        assertNotNull(activity.findViewById(R.id.chooseDev_list));
        assertNotNull(activity.findViewById(R.id.imageBluetooth));

        StandInEnvironment.open(activity, R.id.nav_status);
        checkTabs(activity, R.id.textDeviceTypeValue, R.id.textOperatorValue, R.id.textDischargeValue, R.id.textBatteryProcValue, R.id.buttonMore);
        assertNotNull(activity.findViewById(R.id.textCommonDate));

        StandInEnvironment.open(activity, R.id.nav_launching);
        checkTabs(activity, R.id.ctrlServer1, R.id.ctrlServer3, R.id.ctrlItem, R.id.ctrlItem, R.id.pSensorContainer);
        assertNotNull(activity.findViewById(R.id.buttonSwitchSim));

        StandInEnvironment.open(activity, R.id.nav_register);
        assertNotNull(activity.findViewById(R.id.listArchRecords));
        assertNotNull(activity.findViewById(R.id.buttonEntireRead));

        StandInEnvironment.open(activity, R.id.nav_service);
        checkTabs(activity, R.id.textConsumptionCurValue, R.id.buttonDefaultSettings, R.id.buttonBrowse);

        StandInEnvironment.open(activity, R.id.nav_settings);
        checkTabs(activity, R.id.switchSimActive, R.id.editUrl, R.id.editSMSphone, R.id.editFTPUrl);

        // Built from the intent newInstance returns; it must show the same four tab markers as the
        // settings section.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.newInstance(activity, 1)).setup().get();
        idle();
        assertNotNull(settings.findViewById(R.id.buttonApply));
        checkTabs(settings, R.id.switchSimActive, R.id.editUrl, R.id.editSMSphone, R.id.editFTPUrl);
    }

    @Test
    public void dialogsOpenWithTheirViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each entry point posts its dialog; idle lets it show, so getLatestDialog returns the one
        // just opened.
        MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_SERVICE_COMMAND, activity);
        idle();
        assertNotNull((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPass));

        MainActivity.onMessageBox("Information", "Some text", 0, activity);
        idle();
        assertEquals("Some text", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textContent)).getText().toString());

        MainActivity.onProgress("Test", "Sending the test command", 0, activity);
        idle();
        assertEquals("Sending the test command", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textContent)).getText().toString());

        // The range dialog takes its defaults from the shared archive info: with 12 as the write
        // index, the range runs from 1 to 12 and the available count reads 12.
        ContextProvider.getInstance().getArchAsyncInfo().getValue().mArchInfo._archInfo[0]._indexToWrite = 12;
        MainActivity.onGetReadArchRange(activity);
        idle();
        Dialog range = ShadowDialog.getLatestDialog();
        assertTrue(range.isShowing());
        assertEquals("1", ((EditText) range.findViewById(R.id.editReadFrom)).getText().toString());
        assertEquals("12", ((EditText) range.findViewById(R.id.editReadTo)).getText().toString());
        // Only the tail is compared, since this test fixes only the number after the colon.
        assertTrue(((TextView) range.findViewById(R.id.textAvailable)).getText().toString().endsWith(": 12"));
    }
}
