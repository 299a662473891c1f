/*
 * Puts a 152-byte status block at register 1664 of a ModemStandIn, opens Service and waits on the
 * Common page until the voltage shows. It then replaces the block and waits again, proving the
 * page follows later updates and not just the first read. status builds each block with every
 * value at a fixed little-endian offset.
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

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentCommon;

/**
 * Service → Common shows the modem's consumption, average consumption, voltage and active battery
 * from its status registers and follows their changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommonTest {

    @Test
    public void commonPageShowsThePowerStateAndFollowsIt() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.put(1664, status(3.6f, 0.125f, 0.25f, 1));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);

        StandInEnvironment.open(activity, R.id.nav_service);
        View page = StandInEnvironment.statusPage(activity, ServiceFragmentCommon.class);
        // Values show three decimals, so 3.6 reads 3.600; the test waits on the voltage, then
        // reads the other fields, which come from the same block.
        StandInEnvironment.idleUntil("the power state", 5000, () -> text(page, R.id.textVoltageValue).equals("3.600"));
        assertEquals("0.125", text(page, R.id.textConsumptionCurValue));
        assertEquals("0.250", text(page, R.id.textConsumptionAveValue));
        // The active battery byte counts from zero and is shown from one: 1 reads as battery 2,
        // and 0 below reads as battery 1.
        assertEquals(activity.getString(R.string.service_common_battery) + " 2", text(page, R.id.textActiveBatteryValue));

        modem.put(1664, status(3.2f, 1.5f, 0.75f, 0));
        StandInEnvironment.idleUntil("the new power state", 5000, () -> text(page, R.id.textVoltageValue).equals("3.200"));
        assertEquals("1.500", text(page, R.id.textConsumptionCurValue));
        assertEquals("0.750", text(page, R.id.textConsumptionAveValue));
        assertEquals(activity.getString(R.string.service_common_battery) + " 1", text(page, R.id.textActiveBatteryValue));
    }

    /**
     * Voltage, current consumption and average consumption go in as little-endian floats at
     * offsets 16, 20 and 36, and the active battery as a byte at 51; all other bytes stay zero
     * except the flag at offset 8.
     */
    private static byte[] status(float voltage, float consumption, float average, int activeBattery) {
        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(8, (byte) 1);                            // GsmOn: no flowmeter read after connecting
        status.putFloat(16, voltage);
        status.putFloat(20, consumption);
        status.putFloat(36, average);
        status.put(51, (byte) activeBattery);
        return status.array();
    }
}
