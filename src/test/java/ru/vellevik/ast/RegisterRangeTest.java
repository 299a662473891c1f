/*
 * Seeds a looped archive with 40 records written, capacity 12 and write index 8, plus twelve
 * records, and sets register 2502 to 0xFFFF. Four bad ranges must each show the incorrect-range
 * box. After an Update, that register and the empty list show that none of them started a read. A
 * valid range 3..9 then loads exactly seven rows, oldest first. With the archive info emptied,
 * Read range finds nothing available and opens no dialog.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Read range on a loop-mode archive: the dialog offers 1..N, a valid range reads exactly those
 * records (oldest first, from the write index on), a bad range shows the incorrect-range box and
 * reads nothing, and an empty archive opens no dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterRangeTest {

    @Test
    public void readRangeReadsExactlyTheChosenRecords() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1;
        modem.put(2178, archInfo(40, 12, 8, true));
        for (int i = 0; i < 12; i++) {
            // Each record has the same three leading bytes and its slot number 0..11 as an int at
            // offset 8.
            modem.records.add(ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {1, 1, 24}).position(8).putInt(i).array());
        }
        modem.regs[2502] = 0xFFFF;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_register);
        ListView list = activity.findViewById(R.id.listArchRecords);

        // The rejected cases are from after to, from below 1, to beyond the 12 available, and an
        // empty from field.
        String[][] bad = {{"5", "4"}, {"0", "3"}, {"1", "13"}, {"", "4"}};
        for (String[] b : bad) {
            choose(openRange(activity), b[0], b[1]);
            AlertDialog box = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityMessageBox.class);
            assertEquals(activity.getString(R.string.register_range_incorrect_params), text(box, R.id.textContent));
            box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Update comes after a range read in the reader's order: once it is done, nothing was read.
        modem.put(2178, archInfo(41, 12, 8, true));
        activity.findViewById(R.id.buttonUpdate).performClick();
        StandInEnvironment.idleUntil("Update", 10000, () -> text(activity.findViewById(R.id.textNumberOfRecordsValue)).equals("41"));
        // The register still holds 0xFFFF and there are no rows, so none of the bad ranges reached
        // a record read.
        assertEquals(0xFFFF, modem.regs[2502]);
        assertEquals(0, list.getAdapter().getCount());

        AlertDialog range = openRange(activity);
        // Looped, so all 12 slots count as available, and the dialog starts with the full range 1
        // to 12.
        assertEquals("Records available: 12", text(range, R.id.textAvailable));
        assertEquals("1", text(range, R.id.editReadFrom));
        assertEquals("12", text(range, R.id.editReadTo));
        choose(range, "3", "9");
        // Range 3..9 holds 9 - 3 + 1 = 7 records. The wait also requires Partial Read to be
        // visible again before the rows are checked.
        StandInEnvironment.idleUntil("the records", 10000, () -> list.getAdapter().getCount() == 7
                && activity.findViewById(R.id.buttonPartialRead).getVisibility() == View.VISIBLE);
        // Reading oldest first from write index 8, positions 1..12 map to slots 8..11 and then
        // 0..7. So 3..9 covers slots 10, 11 and 0 to 4, shown as 0011, 0012 and 0001 to 0005.
        String[] numbers = {"0011", "0012", "0001", "0002", "0003", "0004", "0005"};
        for (int i = 0; i < numbers.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Position numbers for the range's rows start at 0001 and are four digits wide.
            assertEquals(String.format("%04d", i + 1), text(row.findViewById(R.id.textPosNumber)));
            assertEquals(numbers[i], text(row.findViewById(R.id.textRecNumber)));
        }

        // With zero records and no looping, the wait sees 0 available and Update enabled again
        // before checking that no range dialog opened.
        modem.put(2178, archInfo(0, 12, 0, false));
        activity.findViewById(R.id.buttonPartialRead).performClick();
        StandInEnvironment.idleUntil("the empty archive", 10000, () -> text(activity.findViewById(R.id.textRecordsAvailableValue)).equals("0")
                && activity.findViewById(R.id.buttonUpdate).isEnabled());
        assertNull(StandInEnvironment.dialog(activity, MainActivityGetReadArchRange.class));
    }

    private static byte[] archInfo(int total, int capacity, int writeIndex, boolean looped) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(total).putShort((short) capacity).putShort((short) writeIndex).putShort((short) (looped ? 1 : 0)).array();
    }

    /**
     * Presses Partial Read and waits up to 10 seconds for the range dialog.
     */
    private static AlertDialog openRange(MainActivity activity) {
        activity.findViewById(R.id.buttonPartialRead).performClick();
        StandInEnvironment.idleUntil("the range dialog", 10000, () -> StandInEnvironment.dialog(activity, MainActivityGetReadArchRange.class) != null);
        return (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetReadArchRange.class);
    }

    private static void choose(AlertDialog range, String from, String to) {
        ((TextView) range.findViewById(R.id.editReadFrom)).setText(from);
        ((TextView) range.findViewById(R.id.editReadTo)).setText(to);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so whatever the positive button set off, a message box or a read,
        // has been posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
