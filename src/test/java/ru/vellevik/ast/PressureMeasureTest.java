/*
 * Seeds the modem object with a version, pressure-related input settings, a status block carrying
 * 101.5 and a success result, and password 1234, then connects MainActivity to it. On Status →
 * Misc, the page must show the value and result. Its update button must be off while the reader is
 * busy, and pressing it must write command 29 to register 512 without a password prompt. Launching
 * → Flowmeter then shows the same result and asks for the password on Test. After the matching
 * entry it writes 29 again.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdResult;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentFlowmeter;
import ru.vellevik.ast.ui.status.pages.StatusFragmentMisc;

/**
 * A pressure measurement is requested from Status → Misc without a password and from Launching →
 * Flowmeter after the password step; both pages show the value and poll result from the status.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureMeasureTest {

    /**
     * Command code expected in the modem's register 512 once a pressure update has been sent.
     */
    private static final int UPDATE_PRESSURE = 29;

    @Test
    public void pressureMeasurementIsRequestedAndShown() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);

        View misc = StandInEnvironment.statusPage(activity, StatusFragmentMisc.class);
        View button = misc.findViewById(R.id.buttonPSensorUpdate);
        String success = activity.getString(R.string.GSMCmdResult_success_tGSMCmdResult);
        // The 101.5 from the seeded status is shown with three decimals, as 101.500.
        StandInEnvironment.idleUntil("the pressure", 5000, () -> text(misc, R.id.textPSensorValue).equals("101.500"));
        assertEquals(success, text(misc, R.id.textPSensorStatusValue));
        assertEquals(View.VISIBLE, misc.findViewById(R.id.layoutPSensorBlock).getVisibility());
        assertTrue(button.isEnabled());

        // Collects the button's enabled state at each busy broadcast. The first entry shows
        // whether the button was already disabled when the reader reported busy.
        List<Boolean> enabledWhenBusy = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabledWhenBusy.add(button.isEnabled());
            }
        }, new IntentFilter("ACTION_READER_IS_BUSY"));
        button.performClick();
        // Waits for both the command write and at least one busy broadcast, so
        // enabledWhenBusy.get(0) cannot fail on an empty list.
        StandInEnvironment.idleUntil("the command", 10000, () -> modem.regs[512] == UPDATE_PRESSURE && !enabledWhenBusy.isEmpty());
        assertFalse(enabledWhenBusy.get(0));
        assertNull((AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class));
        StandInEnvironment.idleUntil("the button back", 10000, button::isEnabled);

        // Clears the command register so the later wait only passes on a new write from Launching.
        modem.regs[512] = 0;
        StandInEnvironment.open(activity, R.id.nav_launching);
        View item = StandInEnvironment.page(activity, LaunchingFragmentFlowmeter.class, 5000).findViewById(R.id.ctrlItemPSensor);
        StandInEnvironment.idleUntil("the pressure row", 5000, () -> text(item, R.id.textResult).equals(success));
        assertEquals("1Wire", text(item, R.id.textTestedItemParams));
        item.findViewById(R.id.buttonTest).performClick();
        // Runs the queued main-looper work so the password dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog password = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) password.findViewById(R.id.editPass)).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInEnvironment.idleUntil("the command from Launching", 10000, () -> modem.regs[512] == UPDATE_PRESSURE);
    }

    private static void seed(ModemStandIn modem) {
        modem.put(new ModemDevice_Version());   // Manuf.Modification 1: has pressure

        ModemDevice_Settings settings = new ModemDevice_Settings();
        settings._sim[0]._active = 1;
        // These input settings set this test apart from the sensor-off one, which leaves them at
        // their defaults.
        settings._inputs._dp1Conf = 1;
        settings._inputs._toutPMeas = 60;
        settings._inputs._pMeasLowLevel = 90f;
        settings._inputs._pMeasHighLevel = 110f;
        modem.put(settings);

        // 152 bytes is exactly enough for the little-endian float at 148, whose four bytes end at
        // 151.
        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(8, (byte) 1);                                              // GsmOn
        status.put(147, (byte) tGSMCmdResult.success_tGSMCmdResult.ordinal()); // ServCmdStat[read_psensor].Result
        status.putFloat(148, 101.5f);                                         // Pressure
        modem.put(1664, status.array());
        modem.password = "1234";
    }
}
