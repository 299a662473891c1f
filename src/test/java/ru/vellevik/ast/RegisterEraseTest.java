/*
 * Connects to a modem whose archive reports 25 records and whose password is 1234, opens Register
 * and presses Clear. With no password known, the password dialog appears. After 1234 is entered,
 * the service-command progress runs to "completed", the modem holds erase command 17, and the info
 * read afterwards shows the zeroed archive. A second Clear then writes 17 again with no password
 * dialog.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Clear erases the archive on the modem: the password step when no password is known and the
 * access level is 0, the progress dialog to "completed", the erase command (17) in the modem's
 * command registers, and the archive info read back onto the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterEraseTest {

    @Test
    public void clearErasesTheArchiveAfterThePasswordStep() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1;
        modem.password = "1234";
        modem.put(2178, archInfo(25, 12));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        // Advances the main looper three seconds after connecting, before the Register page is
        // opened and its count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StandInEnvironment.open(activity, R.id.nav_register);
        TextView written = activity.findViewById(R.id.textNumberOfRecordsValue);
        assertEquals("25", written.getText().toString());

        // The info block is zeroed before Clear, so the "0" shown after the erase can only come
        // from reading the block again.
        modem.put(2178, archInfo(0, 0));
        activity.findViewById(R.id.buttonClear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog password = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((TextView) password.findViewById(R.id.editPass)).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = StandInEnvironment.dialog(activity, MainActivityProgress.class);
        assertEquals(activity.getString(R.string.driver_task_servicecommand),
                ((TextView) progress.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        String completed = activity.getString(R.string.progress_completed);
        // Allows up to 20 seconds for the whole service command to reach "completed".
        StandInEnvironment.idleUntil("completed", 20000, () -> text(progress).equals(completed));
        assertEquals(17, modem.regs[512]);
        assertEquals(1, modem.regs[1667]);
        StandInEnvironment.idleUntil("the info read back", 10000, () -> written.getText().toString().equals("0"));
        assertEquals("0", ((TextView) activity.findViewById(R.id.textRegisterIndexValue)).getText().toString());
        // After three more seconds of looper time, the progress dialog must have closed on its
        // own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(progress.isShowing());

        // The password is known now: the next erase goes without asking.
        modem.regs[512] = 0;
        // regs[512] was reset to 0 just before, so the wait below passes only on a new write of
        // 17.
        activity.findViewById(R.id.buttonClear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(StandInEnvironment.dialog(activity, MainActivityGetPassword.class));
        StandInEnvironment.idleUntil("the second erase", 20000, () -> modem.regs[512] == 17);
    }

    /**
     * 16-byte little-endian archive info: int total, short capacity fixed at 12, short write
     * index; the remaining bytes stay zero.
     */
    private static byte[] archInfo(int total, int writeIndex) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(total).putShort((short) 12).putShort((short) writeIndex).array();
    }

    /**
     * Reads the progress dialog's message text.
     */
    private static String text(Dialog progress) {
        return ((TextView) progress.findViewById(R.id.textContent)).getText().toString();
    }
}
