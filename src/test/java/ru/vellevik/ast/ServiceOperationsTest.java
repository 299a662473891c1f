/*
 * Connects a ModemStandIn with a known password and runs four maintenance commands from the
 * Operations tab. After each command, awaitCompleted waits until the progress dialog reports
 * completion and the command's code is in register 512. It then waits for the dialog to close and
 * release its observer. During default settings the test also checks that every command button and
 * Firmware update's Browse go off, then on again.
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentFirmwareUpdate;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentOperations;

/**
 * Service → Operations: reset hardware errors and RS-485 slave mode need the connection only;
 * default settings asks for the password first, default password then runs with it. Each command
 * runs in the progress dialog, ends "completed" and leaves its code in the modem's command
 * registers. While the reader is busy the command buttons and Firmware update's Browse are off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceOperationsTest {

    /**
     * The four command buttons of the Operations page, checked together for the busy state.
     */
    private static final int[] BUTTONS = {R.id.buttonDefaultSettings, R.id.buttonDefaultPassword, R.id.buttonResetErrors, R.id.button485SlaveMode};

    @Test
    public void maintenanceCommandsRunInTheProgressDialog() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1; // GsmOn: no flowmeter read after connecting
        // The password typed into the password dialog below.
        modem.password = "1234";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        // Lets three seconds of main-looper time pass after connecting, before the section is
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StandInEnvironment.open(activity, R.id.nav_service);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        View page = StandInEnvironment.statusPage(activity, ServiceFragmentOperations.class);
        View browse = StandInEnvironment.statusPage(activity, ServiceFragmentFirmwareUpdate.class).findViewById(R.id.buttonBrowse);

        page.findViewById(R.id.buttonResetErrors).performClick();
        // Reset hardware errors runs with no password prompt and leaves code 14; RS-485 slave mode
        // then leaves 13.
        awaitCompleted(activity, modem, 14);
        page.findViewById(R.id.button485SlaveMode).performClick();
        awaitCompleted(activity, modem, 13);

        page.findViewById(R.id.buttonDefaultSettings).performClick();
        idle();
        AlertDialog password = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) password.findViewById(R.id.editPass)).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first button turning off marks the reader as busy; only then are the others and
        // Browse checked.
        StandInEnvironment.idleUntil("the busy reader", 10000, () -> !page.findViewById(R.id.buttonDefaultSettings).isEnabled());
        for (int id : BUTTONS) {
            assertFalse(page.findViewById(id).isEnabled());
        }
        assertFalse(browse.isEnabled());
        // Default settings leaves code 7, and register 1667 is expected to read 1 afterwards.
        awaitCompleted(activity, modem, 7);
        assertEquals(1, modem.regs[1667]);
        for (int id : BUTTONS) {
            assertTrue(page.findViewById(id).isEnabled());
        }
        assertTrue(browse.isEnabled());

        page.findViewById(R.id.buttonDefaultPassword).performClick();
        // Default password goes straight to the progress dialog, with no new prompt, and leaves
        // code 8.
        awaitCompleted(activity, modem, 8);
    }

    /**
     * Waits up to ten seconds for the code and the completed text, then advances three seconds for
     * the dialog to close by itself.
     */
    private static void awaitCompleted(MainActivity activity, ModemStandIn modem, int code) {
        idle();
        Dialog progress = StandInEnvironment.dialog(activity, MainActivityProgress.class);
        TextView text = progress.findViewById(R.id.textContent);
        String completed = activity.getString(R.string.progress_completed);
        // Requiring both the code and the completed text keeps an earlier command's state from
        // satisfying the wait.
        StandInEnvironment.idleUntil("command " + code, 10000, () -> modem.regs[512] == code && completed.equals(text.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(progress.isShowing());
        // The closed dialog leaves nothing observing the progress.
        assertFalse(ContextProvider.getInstance().getProgressStatus().hasObservers());
    }
}
