/*
 * Seeds a modem with settings, edits fields on four settings pages, and runs the toolbar sync with
 * a password. It records every progress text to check that the password step shows before the
 * settings write. It then decodes the modem's settings registers to find each edit, together with
 * a negative time zone kept as it was. A second sync with nothing edited must complete without the
 * app identifying the modem again.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentCommon;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentConnections;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentSMS;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentUpdate;

/**
 * The toolbar sync asks for the password at access level 0, follows the write in the progress
 * dialog to "completed", and leaves the edited settings in the modem's registers; a time zone
 * west of UTC is shown and written back as it is. A sync with nothing edited completes too.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsWriteTest {

    @Test
    public void syncAsksForThePasswordAndWritesTheEdits() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        ModemDevice_Settings seeded = new ModemDevice_Settings();
        seeded._abonent[0]._maxtry = 5;
        seeded._abonent[0]._silenceTimeout = 600;
        // -4 is held in a 16-bit register as 65536 - 4 = 0xFFFC; both the spinner and the value
        // written back must read it as -4, not 65532.
        seeded._system._timezone = -4;   // west of UTC: 0xFFFC on the modem
        modem.put(seeded);
        modem.regs[1668] = 1;
        // With a password set, writing "1234" at register 1952 makes the ModemStandIn set the
        // access level register 1667 to 1.
        modem.password = "1234";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_settings);

        View common = StandInEnvironment.page(activity, SettingsFragmentCommon.class, 10000);
        assertEquals("UTC -4", ((Spinner) common.findViewById(R.id.spinnerSNTPTimezone)).getSelectedItem().toString());
        type(common, R.id.editTextApn, "apn.edited");
        View connections = StandInEnvironment.page(activity, SettingsFragmentConnections.class, 10000);
        type(connections, R.id.editMaxTry, "7");
        type(connections, R.id.editTout, "900");
        type(StandInEnvironment.page(activity, SettingsFragmentSMS.class, 10000), R.id.editSMSphone, "+79990000002");
        type(StandInEnvironment.page(activity, SettingsFragmentUpdate.class, 10000), R.id.editFTPUrl, "ftp.edited.org");

        shadowOf(activity).clickMenuItem(R.id.action_sync_settings);
        idle();
        AlertDialog ask = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) ask.findViewById(R.id.editPass)).setText("1234");
        // While held, the modem takes frames but keeps its replies back, so the status poll
        // already under way blocks until the progress dialog is found and recorded.
        modem.hold(true);   // the status poll under way waits, so the write starts after recording does
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = StandInEnvironment.dialog(activity, MainActivityProgress.class);
        TextView content = progress.findViewById(R.id.textContent);
        // Recording starts before the hold is lifted, so every progress text of the write lands in
        // the list.
        List<String> shown = record(content);
        modem.hold(false);
        String completed = activity.getString(R.string.progress_completed);
        StandInEnvironment.idleUntil("the write to complete", 20000, () -> completed.equals(content.getText().toString()));
        int password = shown.indexOf(activity.getString(R.string.progress_write_password_op));
        int write = shown.indexOf(activity.getString(R.string.progress_write_settings));
        // The password step must show before the settings write; indexOf gives -1 for a missing
        // text, and that fails the check.
        assertTrue(shown.toString(), 0 <= password && password < write);

        // From register 1952 on, the modem holds the password text the app wrote; 1667 holds the
        // access level that the matching password raised.
        assertEquals("1234", new String(modem.get(1952, 4)));
        assertEquals(1, modem.regs[1667]);
        ModemDevice_Settings written = new ModemDevice_Settings();
        // 756 bytes from register 640 on are decoded as one settings block, so each edit is
        // checked where the modem stores it.
        written.FromBuffer(modem.get(640, 756), 0);
        assertEquals("apn.edited", written._sim[0]._apn);
        assertEquals(7, written._abonent[0]._maxtry);
        assertEquals(900, written._abonent[0]._silenceTimeout);
        assertEquals("+79990000002", written._sms._phoneNumber);
        assertEquals("ftp.edited.org", written._ftp._url);
        assertEquals(-4, written._system._timezone);
        // Three seconds of main-looper time after completion, the progress dialog must have closed
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(progress.isShowing());

        // Nothing edited since: there is nothing to write, the sync completes, and the link stays
        // (the modem would hold its replies once the app identified it again).
        modem.holdWhen(() -> modem.readerIn("identification"));
        shadowOf(activity).clickMenuItem(R.id.action_sync_settings);
        idle();
        TextView again = StandInEnvironment.dialog(activity, MainActivityProgress.class).findViewById(R.id.textContent);
        StandInEnvironment.idleUntil("the empty write to end", 20000, () -> completed.equals(again.getText().toString()) || modem.holding());
        assertFalse(modem.holding());
    }

    /**
     * Sets the text of a field, found by id, in the view returned for a settings page.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Every text the view shows from now on. */
    private static List<String> record(TextView view) {
        // Only afterTextChanged collects: each setText on the view adds its whole new text once,
        // in order.
        List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }
}
