/*
 * Seeds a modem's version, settings, status and battery registers, connects, and reads the values
 * back from the Common, GSM, Misc and About status pages. It also checks that the About page's
 * More button shows and hides the extra block. Last, it changes the voltage and signal registers
 * directly and waits until the app's own polling shows the new values, without any action from the
 * test.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.status.pages.StatusFragmentAbout;
import ru.vellevik.ast.ui.status.pages.StatusFragmentCommon;
import ru.vellevik.ast.ui.status.pages.StatusFragmentGsm;
import ru.vellevik.ast.ui.status.pages.StatusFragmentMisc;

/**
 * Status shows what the modem holds: the header and the Common, GSM, Misc and About pages, and
 * it follows the modem's status registers.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {

    @Test
    public void statusPagesShowTheModemsDataAndFollowIt() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);

        // The header may arrive only after a poll, so the test waits for the date, 05.03.24 from
        // the bytes 5, 3, 24, and then reads the other fields at once.
        View common = StandInEnvironment.statusPage(activity, StatusFragmentCommon.class);
        StandInEnvironment.idleUntil("the status header", 5000, () -> text(common, R.id.textCommonDate).equals("05.03.24"));
        assertEquals("14:30:15", text(common, R.id.textCommonTime));
        assertEquals(ModemDevice_Status.StrGSMSignal[4], text(common, R.id.textSignalStrength));
        // ResourceLeft is 85000000 millionths of a percent, and 85000000 / 1000000 = 85, shown
        // with one decimal as 85.0%.
        assertEquals("85.0%", text(common, R.id.textBattery));
        assertEquals("SIM1", text(common, R.id.textSimCard));
        // The device type joins the version's device and model strings, MODEM and M1, with a
        // hyphen.
        assertEquals("MODEM-M1", text(common, R.id.textDeviceTypeValue));
        assertEquals("3.6", text(common, R.id.textVoltageValue));
        assertEquals("21.5", text(common, R.id.textTemperatureValue));

        View gsm = StandInEnvironment.statusPage(activity, StatusFragmentGsm.class);
        assertEquals("Operator-1", text(gsm, R.id.textOperatorValue));
        assertEquals("SIM1", text(gsm, R.id.textActiveSIMValue));
        assertEquals(activity.getString(R.string.gsm_reg_status_registered_home_network_creg), text(gsm, R.id.textGSMStateValue));

        View misc = StandInEnvironment.statusPage(activity, StatusFragmentMisc.class);
        assertEquals("85.0%", text(misc, R.id.textBatteryProcValue));
        assertEquals("0.2.2", text(misc, R.id.textBatteryResLeftValue));
        assertEquals(activity.getString(R.string.device_status_misc_dinputs_active), text(misc, R.id.textDInput1Value));

        View about = StandInEnvironment.statusPage(activity, StatusFragmentAbout.class);
        View extra = about.findViewById(R.id.layoutExtraBlock);
        // Serial 1234 is shown zero-padded to eight digits.
        assertEquals("00001234", text(about, R.id.textSerialValue));
        assertEquals("350000000000001", text(about, R.id.textGSMIMEIValue));
        // The extra block starts hidden, and each More click toggles it: GONE, then VISIBLE, then
        // GONE.
        assertEquals(View.GONE, extra.getVisibility());
        about.findViewById(R.id.buttonMore).performClick();
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals("2", text(about, R.id.textBatteryCntValue));
        about.findViewById(R.id.buttonMore).performClick();
        assertEquals(View.GONE, extra.getVisibility());

        // The modem's voltage and signal change; the app's status polling brings them on screen.
        modem.put(1672, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(3.2f).array());
        // Register 1672 is 1664 + 16 / 2, the voltage float at byte 16 of the status image, now
        // 3.2; register 1692 is 1664 + 56 / 2, SigSIM1 at byte 56, now 2 in its low byte.
        modem.put(1692, new byte[] {2, 0});
        // The test does nothing to refresh the screen, so this wait passes only after the app's
        // polling reads the changed registers.
        StandInEnvironment.idleUntil("the new voltage", 5000, () -> text(common, R.id.textVoltageValue).equals("3.2"));
        assertEquals(ModemDevice_Status.StrGSMSignal[2], text(common, R.id.textSignalStrength));
    }

    /**
     * Registers hold little-endian images, with register k = b[2k] | b[2k+1] << 8, so every buffer
     * below is LITTLE_ENDIAN and its byte offsets map to register 1664 + offset / 2.
     */
    private static void seed(ModemStandIn modem) {
        ModemDevice_Version version = new ModemDevice_Version();
        version.Serial = 1234;
        version.Manuf.StrDevice = "MODEM";
        version.Manuf.StrModel = "M1";
        version.GsmImei = "350000000000001";
        modem.put(version);

        ModemDevice_Settings settings = new ModemDevice_Settings();
        settings._sim[0]._active = 1;
        modem.put(settings);

        // The 152 bytes fill 76 registers from 1664 on; any field not put stays zero.
        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(0, new byte[] {5, 3, 24, 14, 30, 15});   // 05.03.24 14:30:15
        status.put(8, (byte) 1);                            // GsmOn
        status.put(9, (byte) 1);                            // GsmStatus: registered, home network
        status.putFloat(16, 3.6f);                          // Voltage
        status.putFloat(24, 21.5f);                         // Temperature
        status.putInt(28, 85000000);                        // ResourceLeft, millionths of a percent
        status.putFloat(40, 1500f);                         // EstimatedTimeLeft, hours
        // The digital input state is stored as its enum ordinal in the single byte at offset 52.
        status.put(52, (byte) ModemDevice_Status.tDIState.active_DIState.ordinal());
        status.put(56, (byte) 4);                           // SigSIM1
        status.put(58, "Operator-1".getBytes());
        modem.put(1664, status.array());

        // The battery block goes to register 2144; its batCnt of 2 is the count the About page's
        // extra block shows.
        ByteBuffer battery = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        battery.put(0, (byte) 2);                           // batCnt
        battery.putInt(12, 2500000);                        // capacityInitial
        modem.put(2144, battery.array());
    }
}
