/*
 * Feeds a ModemDevice_Settings with distinct values to a ModemStandIn and waits for the four
 * Settings pages to show them. It then edits one field per page, switching tabs with tab and
 * typing with type. Switching SIM cards and SMS inputs, and leaving and reopening the section,
 * must bring the edited values back, while untouched fields keep the modem's values.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentCommon;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentConnections;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentSMS;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentUpdate;

/**
 * The four Settings tabs show the settings read from the modem, and edits stay in the working set
 * while the user moves between tabs, SIM cards, inputs and sections.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest {

    @Test
    public void tabsShowTheModemsSettingsAndKeepEdits() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        ModemDevice_Settings settings = new ModemDevice_Settings();
        // Only the first SIM is active and the two APNs differ, so the APN field shows which SIM
        // is on screen.
        settings._sim[0]._active = 1;
        settings._sim[0]._apn = "internet.one";
        settings._sim[1]._apn = "internet.two";
        settings._abonent[0]._server[0]._url = "srv.example.org";
        settings._abonent[0]._maxtry = 5;
        settings._abonent[0]._silenceTimeout = 600;
        settings._sms._phoneNumber = "+79990000001";
        // Informer index 1 belongs to input 2 on the SMS page.
        settings._sms._dpInformers[1]._onMessage = "pump on";
        settings._ftp._url = "ftp.example.org";
        modem.put(settings);
        modem.regs[1668] = 1;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_settings);

        View common = StandInEnvironment.page(activity, SettingsFragmentCommon.class, 10000);
        View connections = StandInEnvironment.page(activity, SettingsFragmentConnections.class, 10000);
        View sms = StandInEnvironment.page(activity, SettingsFragmentSMS.class, 10000);
        View update = StandInEnvironment.page(activity, SettingsFragmentUpdate.class, 10000);
        assertEquals("internet.one", text(common, R.id.editTextApn));
        assertEquals("srv.example.org", text(connections, R.id.editUrl));
        assertEquals("5", text(connections, R.id.editMaxTry));
        assertEquals("600", text(connections, R.id.editTout));
        assertEquals("+79990000001", text(sms, R.id.editSMSphone));
        assertEquals("ftp.example.org", text(update, R.id.editFTPUrl));

        type(common, R.id.editTextApn, "apn.edited");
        tab(activity, 1);
        type(connections, R.id.editMaxTry, "7");
        tab(activity, 2);
        // Input 2 must first show the modem's text, so the edit below replaces a known value.
        sms.findViewById(R.id.buttonSMSDInput2).performClick();
        assertEquals("pump on", text(sms, R.id.editSMSdinputOffOn));
        type(sms, R.id.editSMSdinputOffOn, "pump started");
        tab(activity, 3);
        type(update, R.id.editFTPUrl, "ftp.edited.org");
        tab(activity, 0);
        // Going to SIM 2 and back has to keep the first SIM's edited APN through the round trip.
        common.findViewById(R.id.buttonSim2).performClick();
        assertEquals("internet.two", text(common, R.id.editTextApn));
        common.findViewById(R.id.buttonSim1).performClick();
        assertEquals("apn.edited", text(common, R.id.editTextApn));

        // Leaving for Status and coming back means each value below is read through a fresh page
        // lookup.
        StandInEnvironment.open(activity, R.id.nav_status);
        StandInEnvironment.open(activity, R.id.nav_settings);
        assertEquals("apn.edited", text(StandInEnvironment.page(activity, SettingsFragmentCommon.class, 10000), R.id.editTextApn));
        assertEquals("7", text(StandInEnvironment.page(activity, SettingsFragmentConnections.class, 10000), R.id.editMaxTry));
        // The time-out was never edited, so it must still carry the modem's 600.
        assertEquals("600", text(StandInEnvironment.page(activity, SettingsFragmentConnections.class, 10000), R.id.editTout));
        assertEquals("pump started", text(StandInEnvironment.page(activity, SettingsFragmentSMS.class, 10000), R.id.editSMSdinputOffOn));
        assertEquals("ftp.edited.org", text(StandInEnvironment.page(activity, SettingsFragmentUpdate.class, 10000), R.id.editFTPUrl));
    }

    /**
     * Selecting a tab moves the pager through the main looper, so it is idled before the next
     * edit.
     */
    private static void tab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, with no focus or key events, so the page must take the change from
     * the text alone.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }
}
