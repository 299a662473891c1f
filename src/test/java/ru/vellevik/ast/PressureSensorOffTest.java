/*
 * Seeds the same version and pressure status as the measuring test but leaves the input settings
 * at their defaults. It then connects and checks that Status → Misc shows "unused" for both
 * pressure value and result and keeps its update button disabled. A flowmeter update on Status →
 * Flowmeter then runs a read, and every not-busy broadcast during it must still find the button
 * disabled. Launching → Flowmeter marks the pressure row unused and disables its Test button while
 * keeping the pressure container visible.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
import ru.vellevik.ast.ui.status.pages.StatusFragmentFlowmeter;
import ru.vellevik.ast.ui.status.pages.StatusFragmentMisc;

/**
 * With the pressure sensor off in the settings, Status → Misc and Launching → Flowmeter mark it
 * unused and keep its buttons disabled, also after the reader has been busy.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureSensorOffTest {

    @Test
    public void sensorOffKeepsThePressureButtonsDisabled() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        View misc = StandInEnvironment.statusPage(activity, StatusFragmentMisc.class);
        View flowmeter = StandInEnvironment.statusPage(activity, StatusFragmentFlowmeter.class);
        View button = misc.findViewById(R.id.buttonPSensorUpdate);
        String unused = activity.getString(R.string.device_status_misc_dinputs_unused);
        String success = activity.getString(R.string.flowmeter_data_success);
        // Status byte 8 (GsmOn) stays 0 here, so the flowmeter read after connecting runs. Waiting
        // for its success text means the connect-time reads have reached the pages.
        StandInEnvironment.idleUntil("the read after connecting", 10000, () -> text(flowmeter, R.id.textFlowmeterStatus).equals(success));
        // The status holds 101.5 and a success result, yet both fields read "unused". The
        // settings, not the status, decide what is shown.
        assertEquals(unused, text(misc, R.id.textPSensorValue));
        assertEquals(unused, text(misc, R.id.textPSensorStatusValue));
        assertFalse(button.isEnabled());

        // Records the button state at each not-busy broadcast, so the check covers the moment the
        // reader has just been released.
        List<Boolean> enabledWhenFree = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabledWhenFree.add(button.isEnabled());
            }
        }, new IntentFilter("ACTION_READER_ISNOT_BUSY"));
        flowmeter.findViewById(R.id.buttonFlowmeterUpdate).performClick();
        // Runs queued main-looper work so the progress dialog is showing before
        // ShadowDialog.getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.textContent);
        String completed = activity.getString(R.string.progress_completed);
        // The transit command posts "completed" just before its not-busy broadcast: wait for both.
        StandInEnvironment.idleUntil("the next read", 10000, () -> progress.getText().toString().equals(completed) && !enabledWhenFree.isEmpty());
        // Passes only if no recorded broadcast saw the button enabled; the wait above makes sure
        // at least one was recorded.
        assertFalse(enabledWhenFree.contains(true));

        StandInEnvironment.open(activity, R.id.nav_launching);
        View page = StandInEnvironment.page(activity, LaunchingFragmentFlowmeter.class, 5000);
        View item = page.findViewById(R.id.ctrlItemPSensor);
        String notUsed = activity.getString(R.string.launching_testitems_unused);
        StandInEnvironment.idleUntil("the pressure row", 5000, () -> text(item, R.id.textTestedItemParams).equals(notUsed));
        assertFalse(item.findViewById(R.id.buttonTest).isEnabled());
        // The row is disabled, not hidden: its container stays visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pSensorContainer).getVisibility());
    }

    private static void seed(ModemStandIn modem) {
        modem.put(new ModemDevice_Version());   // Manuf.Modification 1: has pressure

        ModemDevice_Settings settings = new ModemDevice_Settings();
        settings._sim[0]._active = 1;
        modem.put(settings);

        // Only the poll result at 147 and the pressure float at 148..151 are set; every other
        // byte, GsmOn at 8 included, stays zero.
        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(147, (byte) tGSMCmdResult.success_tGSMCmdResult.ordinal()); // ServCmdStat[read_psensor].Result
        status.putFloat(148, 101.5f);                                         // Pressure
        modem.put(1664, status.array());
    }
}
