/*
 * Connects with archive info of 7 records, then swaps in 30 records on a looped archive and
 * presses Update. The modem holds back the info read, so all five fields can be seen as "---" with
 * Update and Clear disabled. Releasing the read shows the new values and re-enables both buttons.
 * Leaving the screen must drop the observers on the archive info and records data, and returning
 * must show the last values and still react to Update.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Update on the Register screen reads the archive info registers again: "---" while the read
 * runs, then records written, capacity, available, looped and write index.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterInfoTest {

    /**
     * The field order matches the lists compared below: written, capacity, available, looped,
     * write index.
     */
    private static final int[] INFO = {R.id.textNumberOfRecordsValue, R.id.textRegisterCapacityValue,
            R.id.textRecordsAvailableValue, R.id.textRegisterLoopedValue, R.id.textRegisterIndexValue};

    @Test
    public void updateShowsTheModemsArchiveInfo() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1;
        // Not looped, so available equals the 7 written: the fields show 7, 12, 7, No, 7.
        modem.put(2178, archInfo(7, 12, 7, false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_register);
        assertEquals(Arrays.asList("7", "12", "7", "No", "7"), info(activity));

        modem.put(2178, archInfo(30, 12, 6, true));
        // The reply is held while the reader is inside readArchAsyncInfoEx, which keeps the read
        // open long enough to check the dashes and disabled buttons. hold(false) later releases
        // it.
        modem.holdWhen(() -> modem.readerIn("readArchAsyncInfoEx"));
        activity.findViewById(R.id.buttonUpdate).performClick();
        StandInEnvironment.idleUntil("the info read kept back", 10000, modem::holding);
        StandInEnvironment.idleUntil("dashes", 10000, () -> info(activity).equals(Collections.nCopies(5, "---")));
        assertFalse(activity.findViewById(R.id.buttonUpdate).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonClear).isEnabled());

        modem.hold(false);
        // Looped, so available is the capacity 12 rather than the 30 written.
        StandInEnvironment.idleUntil("the new info", 10000, () -> info(activity).equals(Arrays.asList("30", "12", "12", "Yes", "6")));
        StandInEnvironment.idleUntil("Update enabled", 10000, () -> activity.findViewById(R.id.buttonUpdate).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonClear).isEnabled());

        // Left, the screen leaves nothing observing its data; shown again, it still follows Update.
        StandInEnvironment.open(activity, R.id.nav_status);
        assertFalse(ContextProvider.getInstance().getArchAsyncInfo().hasObservers());
        assertFalse(ContextProvider.getInstance().getRegisterRecords().hasObservers());
        StandInEnvironment.open(activity, R.id.nav_register);
        assertEquals(Arrays.asList("30", "12", "12", "Yes", "6"), info(activity));
        // Again looped: 31 written still gives 12 available, now with write index 7.
        modem.put(2178, archInfo(31, 12, 7, true));
        activity.findViewById(R.id.buttonUpdate).performClick();
        StandInEnvironment.idleUntil("the info shown again", 10000, () -> info(activity).equals(Arrays.asList("31", "12", "12", "Yes", "7")));
    }

    /**
     * 16-byte little-endian block: int total, short capacity, short write index and a short looped
     * flag of 1 or 0; the last six bytes stay zero.
     */
    private static byte[] archInfo(int total, int capacity, int writeIndex, boolean looped) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(total).putShort((short) capacity).putShort((short) writeIndex).putShort((short) (looped ? 1 : 0)).array();
    }

    /**
     * Reads the five field texts in INFO order.
     */
    private static List<String> info(MainActivity activity) {
        String[] texts = new String[INFO.length];
        for (int i = 0; i < INFO.length; i++) {
            texts[i] = ((TextView) activity.findViewById(INFO[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }
}
