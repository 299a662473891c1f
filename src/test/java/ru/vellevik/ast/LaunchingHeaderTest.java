/*
 * Seeds a ModemStandIn with both SIMs set up, SIM1 active and a connect-to-server task, then
 * connects, opens Launching and checks the two SIM panels and the task fields. Switch SIM first
 * shows the password dialog. Only after the password that matches the modem's is entered does the
 * switch command reach register 512. seed writes the settings and a 152-byte little-endian status
 * block, and image reads which drawable a SIM panel shows.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdResult;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdStatus;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdTask;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * The Launching header shows both SIM cards and the current GSM task, and Switch SIM sends the
 * switch command after the password step.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchingHeaderTest {

    @Test
    public void headerShowsTheSimsAndTaskAndSwitchesSim() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_launching);
        // The SIM panel views exist only once the Launching page is inflated; the next wait holds
        // until their text has been filled from the status.
        StandInEnvironment.idleUntil("Launching", 5000, () -> activity.findViewById(R.id.ctrlSIM1) != null);
        View root = activity.getWindow().getDecorView();
        View sim1 = activity.findViewById(R.id.ctrlSIM1);
        View sim2 = activity.findViewById(R.id.ctrlSIM2);
        StandInEnvironment.idleUntil("the SIM panels", 5000, () -> text(sim1, R.id.textOperator).equals("Operator-1"));

        // ActiveSim 0 makes SIM1 the active panel (sim_a) and SIM2 the passive one (sim_p).
        assertEquals(R.drawable.sim_a, image(sim1));
        // The signal byte 4 is used as an index into both StrGSMSignal and IntGSMSignal.
        assertEquals(ModemDevice_Status.StrGSMSignal[4], text(sim1, R.id.textSignalStrength));
        assertEquals(ModemDevice_Status.IntGSMSignal[4], ((ProgressBar) sim1.findViewById(R.id.progressSignalStrength)).getProgress());
        assertEquals(R.drawable.sim_p, image(sim2));
        assertEquals("Operator-2", text(sim2, R.id.textOperator));
        assertEquals(ModemDevice_Status.StrGSMSignal[2], text(sim2, R.id.textSignalStrength));
        // The common signal follows the active SIM, so it shows SIM1's level 4 and not SIM2's
        // level 2.
        assertEquals(ModemDevice_Status.StrGSMSignal[4], text(root, R.id.textCommonSignalStrength));
        assertEquals(activity.getString(R.string.GSMCmdTask_connectToServer_tGSMCmdTask), text(root, R.id.textTaskValue));
        assertEquals(activity.getString(R.string.GSMCmdStatus_connectingToServer_tGSMCmdStatus), text(root, R.id.textOperationValue));
        assertEquals(activity.getString(R.string.GSMCmdResult_pending_tGSMCmdResult), text(root, R.id.textResultValue));
        // The zero-based counters 0, 1 and 2 from GsmCurStat are shown one-based as 1, 2 and 3.
        assertEquals("1", text(root, R.id.textAbonentValue));
        assertEquals("2", text(root, R.id.textServerValue));
        assertEquals("3", text(root, R.id.textAttemptValue));

        View switchSim = activity.findViewById(R.id.buttonSwitchSim);
        // Switch SIM is shown here because both SIMs are active in the seed.
        assertEquals(View.VISIBLE, switchSim.getVisibility());
        switchSim.performClick();
        // Runs the main looper so the password dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog password = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) password.findViewById(R.id.editPass)).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The command reaches register 512 only after the password step, and the wait ends when
        // that register holds 25.
        StandInEnvironment.idleUntil("the switch command", 10000, () -> modem.regs[512] == 25);
        // Register 1667 holds bytes 6 and 7 of the status block, and byte 6 is AccessLevel in the
        // other seeds; it reads 1 after the password is accepted.
        assertEquals(1, modem.regs[1667]);
    }

    private static void seed(ModemStandIn modem) {
        ModemDevice_Settings settings = new ModemDevice_Settings();
        // Both SIMs are active, so the header shows the second SIM panel and Switch SIM.
        settings._sim[0]._active = 1;
        settings._sim[1]._active = 1;
        modem.put(settings);

        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(8, (byte) 1);                    // GsmOn
        status.put(11, (byte) 0);                   // ActiveSim: SIM1
        // The levels 4 and 2 are the indexes into StrGSMSignal that the assertions use.
        status.put(56, new byte[] {4, 2});          // SigSIM1, SigSIM2
        status.put(58, "Operator-1".getBytes());
        status.put(90, "Operator-2".getBytes());
        // Enum ordinals are written as single bytes in the order status, result, task, followed by
        // the three counters.
        status.put(122, new byte[] {(byte) tGSMCmdStatus.connectingToServer_tGSMCmdStatus.ordinal(),
                (byte) tGSMCmdResult.pending_tGSMCmdResult.ordinal(), (byte) tGSMCmdTask.connectToServer_tGSMCmdTask.ordinal(),
                0, 1, 2});                          // GsmCurStat: abonent 0, server 1, attempt 2
        // The block starts at register 1664, and with two bytes per register GsmOn at byte 8 lands
        // at register 1668.
        modem.put(1664, status.array());
        // This must match the "1234" typed into the password dialog.
        modem.password = "1234";
    }

    /**
     * Finds which drawable resource the panel's SIM image was created from.
     */
    private static int image(View panel) {
        return shadowOf(((ImageView) panel.findViewById(R.id.imageSIMcard)).getDrawable()).getCreatedFromResId();
    }
}
