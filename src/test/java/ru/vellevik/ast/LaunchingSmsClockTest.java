/*
 * Seeds a ModemStandIn with one SIM, an SMS phone number, an SNTP server and their last results,
 * then checks the SMS and Clock sync rows and the hidden second-SIM controls. Pressing SMS Test
 * writes a command to register 512. The test then changes the modem's stored SMS result to pending
 * and checks that the row shows it with Test disabled. Clock sync's Test is pressed only once its
 * button is enabled again.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdResult;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdStatus;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentClockSync;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentSms;

/**
 * Launching → SMS sends a test SMS and Launching → Clock sync tests the SNTP server, each showing
 * its setting and last result; with one SIM set up the header hides the second SIM and Switch SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchingSmsClockTest {

    @Test
    public void testSmsAndClockSyncAreSent() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_launching);
        // The Clock sync page is looked up first, with a wait, and the SMS page is then taken from
        // the same Launching screen.
        View clock = StandInEnvironment.page(activity, LaunchingFragmentClockSync.class, 5000).findViewById(R.id.ctrlItem);
        View sms = StandInEnvironment.statusPage(activity, LaunchingFragmentSms.class).findViewById(R.id.ctrlItem);
        // Waits until the rows are filled from the settings before reading the other cells.
        StandInEnvironment.idleUntil("the SMS row", 5000, () -> text(sms, R.id.textTestedItemParams).equals("+79001234567"));

        assertEquals(activity.getString(R.string.sendingSMS_tGSMCmdStatus), text(sms, R.id.textLastOperation));
        assertEquals(activity.getString(R.string.GSMCmdResult_success_tGSMCmdResult), text(sms, R.id.textResult));
        assertEquals("pool.ntp.org:123", text(clock, R.id.textTestedItemParams));
        assertEquals(activity.getString(R.string.GSMCmdResult_failure_tGSMCmdResult), text(clock, R.id.textResult));
        // Only SIM1 is active in the seed, so the second SIM panel and Switch SIM are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ctrlSIM2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSwitchSim).getVisibility());

        sms.findViewById(R.id.buttonTest).performClick();
        StandInEnvironment.idleUntil("the SMS command", 10000, () -> modem.regs[512] == 4);
        assertEquals(5000, modem.regs[514]);
        // Register 1735 is 1664 + 142 / 2, the first ServCmdStat pair. Status goes in the low byte
        // and result in the high byte, the same order used in seed.
        modem.regs[1735] = tGSMCmdStatus.sendingSMS_tGSMCmdStatus.ordinal() | tGSMCmdResult.pending_tGSMCmdResult.ordinal() << 8;
        String pending = activity.getString(R.string.GSMCmdResult_pending_tGSMCmdResult);
        StandInEnvironment.idleUntil("the SMS pending", 5000, () -> text(sms, R.id.textResult).equals(pending));
        // Test stays disabled while the SMS result is pending.
        assertFalse(sms.findViewById(R.id.buttonTest).isEnabled());

        View clockTest = clock.findViewById(R.id.buttonTest);
        // Waits for Clock sync's Test button to be enabled again before clicking it.
        StandInEnvironment.idleUntil("the reader free", 10000, clockTest::isEnabled);
        clockTest.performClick();
        StandInEnvironment.idleUntil("the clock sync command", 10000, () -> modem.regs[512] == 6);
    }

    private static void seed(ModemStandIn modem) {
        ModemDevice_Settings settings = new ModemDevice_Settings();
        settings._sim[0]._active = 1;
        // This number is shown as the SMS row's parameter.
        settings._sms._phoneNumber = "+79001234567";
        // Url and port are shown joined by a colon, as "pool.ntp.org:123".
        settings._sntpServer._url = "pool.ntp.org";
        settings._sntpServer._port = 123;
        modem.put(settings);

        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        // AccessLevel is set, so the test presses Test with no password step.
        status.put(6, (byte) 1);                    // AccessLevel: password given
        status.put(8, (byte) 1);                    // GsmOn
        // Two status and result pairs: send_sms first, clock_sync second.
        status.put(142, new byte[] {                // ServCmdStat of send_sms and clock_sync
                (byte) tGSMCmdStatus.sendingSMS_tGSMCmdStatus.ordinal(), (byte) tGSMCmdResult.success_tGSMCmdResult.ordinal(),
                (byte) tGSMCmdStatus.disconnectedFromSntpServer_tGSMCmdStatus.ordinal(), (byte) tGSMCmdResult.failure_tGSMCmdResult.ordinal()});
        modem.put(1664, status.array());
    }
}
