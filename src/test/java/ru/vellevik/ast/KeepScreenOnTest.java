/*
 * Connects a ModemStandIn whose flowmeter block holds only a discharge of 12.5 and waits for the
 * automatic read to finish with the screen flag cleared. It then presses Update and checks that
 * FLAG_KEEP_SCREEN_ON is set during the read and cleared once the read succeeds. keptOn reads that
 * flag from the window attributes.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.status.pages.StatusFragmentFlowmeter;

/**
 * While the reader is busy (here reading the flowmeter through the modem's transit) the screen is
 * kept on, and it is released afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepScreenOnTest {

    @Test
    public void screenIsKeptOnWhileTheFlowmeterIsRead() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        // Only the float at byte 8 of the 48-byte block is set, and it is shown as "12.500".
        modem.put(modem.flowmeter, 0x60, ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).putFloat(8, 12.5f).array());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        View page = StandInEnvironment.statusPage(activity, StatusFragmentFlowmeter.class);
        TextView readStatus = page.findViewById(R.id.textFlowmeterStatus);
        String success = activity.getString(R.string.flowmeter_data_success);

        // GSM is off (GsmOn 0), so the app reads the flowmeter once right after connecting.
        StandInEnvironment.idleUntil("the first flowmeter read", 10000,
                () -> success.equals(readStatus.getText().toString()) && !keptOn(activity));
        assertEquals("12.500", ((TextView) page.findViewById(R.id.textDischargeValue)).getText().toString());

        page.findViewById(R.id.buttonFlowmeterUpdate).performClick();
        StandInEnvironment.idleUntil("the screen kept on", 5000, () -> keptOn(activity));
        // The success text alone proves nothing, since it already shows from the first read; the
        // flag must also be cleared.
        StandInEnvironment.idleUntil("the screen released", 10000,
                () -> !keptOn(activity) && success.equals(readStatus.getText().toString()));
    }

    /**
     * Tests the single FLAG_KEEP_SCREEN_ON bit in the window's layout flags.
     */
    private static boolean keptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
