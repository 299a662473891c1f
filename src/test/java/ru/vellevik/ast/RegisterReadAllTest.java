/*
 * Drives the register screen's read-all against a ModemStandIn holding twelve archive records,
 * pausing its replies at chosen points so the buttons and the list can be checked mid-read. The
 * test arms a hold with holdWhen, waits for it with idleUntil, then releases it with hold(false).
 * record builds each 64-byte entry. row and description build a fresh list row and read back its
 * texts and colour.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Read all fills the list portion by portion (5 records a request) with each record's number,
 * date and coloured description; Stop shows during the read and ends it, keeping what was read.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterReadAllTest {

    @Test
    public void readAllFillsTheListUntilStop() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1;
        // The leading int and the final short of this 16-byte block both equal the twelve records
        // added below.
        modem.put(2178, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putShort((short) 20).putShort((short) 12).array());
        modem.records.add(record(0, 0, 0x01, 0, 0, 0x80));  // restart, hardware mask 0x80000001
        for (int i = 1; i < 12; i++) {
            modem.records.add(record(i, 1, 1, 1));          // input 2 on
        }
        // Starts at 0xFFFF so the later wait for 5 cannot match until the app itself writes 5
        // there.
        modem.regs[2502] = 0xFFFF;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_register);
        ListView list = activity.findViewById(R.id.listArchRecords);
        View readAll = activity.findViewById(R.id.buttonEntireRead);
        View readRange = activity.findViewById(R.id.buttonPartialRead);
        View stop = activity.findViewById(R.id.buttonStopRead);

        // The first hold triggers once the app's reader is inside readEntireArch, freezing the
        // read so Stop can be seen while it runs.
        modem.holdWhen(() -> modem.readerIn("readEntireArch"));
        readAll.performClick();
        StandInEnvironment.idleUntil("Stop", 10000, () -> modem.holding() && stop.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, readAll.getVisibility());
        assertEquals(View.GONE, readRange.getVisibility());

        // The next hold is armed before the current one is released, so the reply to the request
        // that writes 5 is held back and the list stops at exactly five rows.
        modem.holdWhen(() -> modem.regs[2502] == 5);   // the second portion is kept back
        modem.hold(false);
        StandInEnvironment.idleUntil("the first portion", 10000, () -> modem.holding() && list.getAdapter().getCount() == 5);
        // Record 0 reads 0001 in both number columns, and its four data bytes, read little-endian
        // from offset 24, give the mask in brackets.
        assertEquals(Arrays.asList("0001", "0001", "05.03.2024 14:30:00", "Restart [0x80000001]"), row(list, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed), description(list, 0).getCurrentTextColor());
        assertEquals(Arrays.asList("0002", "0002", "05.03.2024 14:30:01", "Input 2 on"), row(list, 1));
        assertEquals(ContextCompat.getColor(activity, R.color.colorDarkDarkGray), description(list, 1).getCurrentTextColor());

        // Stop is pressed while the second portion's reply is still held; releasing it afterwards
        // lets that reply arrive.
        stop.performClick();
        modem.hold(false);
        StandInEnvironment.idleUntil("the end of the read", 10000, () -> stop.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, readAll.getVisibility());
        assertEquals(View.VISIBLE, readRange.getVisibility());
        // Ten rows remain: the first portion plus the one in flight at Stop, which is kept, and
        // records 10 and 11 are never asked for.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(Arrays.asList("0010", "0010", "05.03.2024 14:30:09", "Input 2 on"), row(list, 9));
        // Still 5, so no request for a third portion was written after Stop.
        assertEquals(5, modem.regs[2502]);
    }

    /**
     * Builds one little-endian record: six date-time bytes (day, month, two-digit year, hour,
     * minute, then the counter as seconds), the event as a short at offset 6, the counter as an
     * int at offset 8, and data bytes from offset 24. Counter 9 therefore shows 09 seconds.
     */
    private static byte[] record(int counter, int event, int... data) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {5, 3, 24, 14, 30, (byte) counter}).putShort((short) event).putInt(counter).position(24);
        for (int d : data) {
            b.put((byte) d);
        }
        return b.array();
    }

    /**
     * Builds a row with no view to reuse, so the colour comes from the adapter's binding, not from
     * whatever is on screen.
     */
    private static TextView description(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.textDescription);
    }

    /**
     * Returns the row's texts in column order: position, record number, date-time, description.
     */
    private static List<String> row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        String[] texts = new String[4];
        int[] ids = {R.id.textPosNumber, R.id.textRecNumber, R.id.textDateTime, R.id.textDescription};
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) row.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }
}
