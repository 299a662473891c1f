/*
 * Seeds archive info with one record written and a single 64-byte record, then reads the whole
 * archive on the Register screen. It taps the only row twice: the first tap shows its extra line
 * built from the record's fields, and the second hides it again.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Tapping a record's row shows its extra line (voltage, battery, SIM, signal, capacity,
 * current); tapping it again hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDetailsTest {

    @Test
    public void tappingARowShowsAndHidesItsExtraLine() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1;
        // Little-endian archive info block: int total 1, short capacity 12, short write index 1.
        modem.put(2178, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putShort((short) 12).putShort((short) 1).array());
        modem.records.add(ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).position(6).putShort((short) 17)
                .putInt(0).putShort((short) 0x110).putShort((short) 3600).putInt(2500000).putFloat(1.25f).array());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_register);
        ListView list = activity.findViewById(R.id.listArchRecords);
        activity.findViewById(R.id.buttonEntireRead).performClick();
        StandInEnvironment.idleUntil("the records", 10000, () -> list.getAdapter().getCount() == 1);
        // Gives the main looper 100 ms more so the list has a laid-out row for getChildAt(0) to
        // return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View row = list.getChildAt(0);
        TextView extra = row.findViewById(R.id.textExtra);
        assertEquals(View.GONE, extra.getVisibility());
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, extra.getVisibility());
        // Traced from the record, 3600 shows as 3.600 V, 2500000 as 2.5000000 Ah, and 1.25 as
        // 1.250 mA.
        assertEquals("U=3.600(V), Battery=1, SIM2, L" + ModemDevice_Status.StrGSMSignal[4] + ", C=2.5000000(Ah), I=1.250(mA)",
                extra.getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(View.GONE, extra.getVisibility());
    }
}
