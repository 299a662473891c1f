/*
 * Drives one ModemStandIn through four flowmeter reads in a fixed order: the automatic read after
 * connecting, an Update that is refused while GSM is on, a Launching Test read whose result then
 * shows on Status, and a read that fails. The flowmeter data is seeded through put with
 * little-endian buffers from le. Each step depends on the state the earlier ones leave behind,
 * such as GSM being switched off again before the Launching read. The helpers color and
 * messageBoxText turn resources and the message-box fragment into values the assertions can
 * compare.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd.tServiceCmdCode;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentFlowmeter;
import ru.vellevik.ast.ui.status.pages.StatusFragmentFlowmeter;

/**
 * The flowmeter behind the modem is read after connecting, on Status → Flowmeter's Update and on
 * Launching → Flowmeter's Test; with GSM on the app refuses, and a silent flowmeter shows failure
 * with the transit closed again.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowmeterReadTest {

    @Test
    public void flowmeterIsReadThroughTheModemsTransit() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.flowmeter[0] = 5889;
        // The four-byte serial at 0x23A is shown as the "№123456" suffix after the device type.
        modem.put(modem.flowmeter, 0x23A, le(4).putInt(0, 123456).array());
        // Status: code 05, the RTC flag (bit 30) and the unnamed bit 31.
        modem.put(modem.flowmeter, 0x60, le(48).putInt(4, 0xC0000005).putFloat(8, 12.5f)
                .putDouble(16, 1.5).putDouble(24, -0.25).array());
        // The activity is built only after the modem is seeded, because connecting starts the
        // first read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);

        View page = StandInEnvironment.statusPage(activity, StatusFragmentFlowmeter.class);
        String success = activity.getString(R.string.flowmeter_data_success);
        // The read runs after connecting, so the test waits for the success text instead of
        // asserting at once.
        StandInEnvironment.idleUntil("the read after connecting", 10000, () -> text(page, R.id.textFlowmeterStatus).equals(success));
        assertEquals(color(activity, R.color.colorDarkGreen), ((TextView) page.findViewById(R.id.textFlowmeterStatus)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.devtype_piterflow_rs) + " №123456", text(page, R.id.textDevTypeValue));
        // The float at byte 8 of the block is shown with three decimals (12.5 gives "12.500"), and
        // the doubles at bytes 16 and 24 with six.
        assertEquals("12.500", text(page, R.id.textDischargeValue));
        assertEquals("1.500000", text(page, R.id.textVplusValue));
        assertEquals("-0.250000", text(page, R.id.textVminusValue));
        // 0xC0000005 splits into code 05 in the low bits, bit 30 shown as RTC and bit 31 left as
        // its raw mask, joined by commas.
        assertEquals("05,RTC,0x80000000", text(page, R.id.textStatusValue));

        // Register 1668 holds byte 8 of the 152-byte status block that the Launching tests load at
        // register 1664, two bytes per register, and that byte is GsmOn; writing 1 turns GSM on.
        modem.regs[1668] = 1;
        // The click below comes only after the page shows that the app has seen GSM on.
        StandInEnvironment.idleUntil("GSM on", 5000, () -> !text(page, R.id.textSignalStrength).equals("GSM off"));
        page.findViewById(R.id.buttonFlowmeterUpdate).performClick();
        idle();
        // The refusal appears in the message box, read through messageBoxText.
        assertEquals(activity.getString(R.string.ModbusASTException_gsm_task_active_error_modbus), messageBoxText(activity));
        modem.regs[1668] = 0;
        // GSM is switched back off, and the wait holds until the page shows it, so the Launching
        // read runs with GSM off as the first read did.
        StandInEnvironment.idleUntil("GSM off", 5000, () -> text(page, R.id.textSignalStrength).equals("GSM off"));

        StandInEnvironment.open(activity, R.id.nav_launching);
        View item = StandInEnvironment.page(activity, LaunchingFragmentFlowmeter.class, 5000).findViewById(R.id.ctrlItem);
        // Flowmeter addresses count 16-bit registers, so 0x64 is byte 8 of the block at 0x60: the
        // discharge float changes from 12.5 to 7.25 before Test is pressed.
        modem.put(modem.flowmeter, 0x64, le(4).putFloat(0, 7.25f).array());
        item.findViewById(R.id.buttonTest).performClick();
        idle();
        // The latest dialog is the progress dialog opened by Test.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.flowmeter_data_read_message),
                ((TextView) progress.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String completed = activity.getString(R.string.progress_completed);
        StandInEnvironment.idleUntil("the Launching read", 10000, () -> text(progress.getWindow().getDecorView(), R.id.textContent).equals(completed));
        String succeeded = activity.getString(R.string.GSMCmdResult_success_tGSMCmdResult);
        // This is checked only after the progress content reads as completed.
        StandInEnvironment.idleUntil("the Launching result", 10000, () -> text(item, R.id.textResult).equals(succeeded));

        StandInEnvironment.open(activity, R.id.nav_status);
        View status = StandInEnvironment.page(activity, StatusFragmentFlowmeter.class, 5000);
        // No Update is pressed here, so the 7.250 comes from the Launching read.
        assertEquals("7.250", text(status, R.id.textDischargeValue));
        // The flowmeter stops answering once the modem has opened the transit for the next read.
        status.findViewById(R.id.buttonFlowmeterUpdate).performClick();
        int open = tServiceCmdCode.ble_rs485_transit_enable_service_cmd.ordinal();
        // Reads two bytes at register 512 and compares the low byte with the ordinal of the
        // transit-enable command, so the flowmeter goes silent only after the app has opened the
        // transit.
        StandInEnvironment.idleUntil("the transit opened", 10000, () -> (modem.get(512, 2)[0] & 0xFF) == open);
        modem.flowmeterSilent = true;
        String failure = activity.getString(R.string.flowmeter_data_failure);
        // This wait has a longer limit than the others, because the failure shows only after the
        // silent flowmeter fails to answer.
        StandInEnvironment.idleUntil("the failure state", 30000, () -> text(status, R.id.textFlowmeterStatus).equals(failure));
        assertEquals(color(activity, R.color.colorRed), ((TextView) status.findViewById(R.id.textFlowmeterStatus)).getCurrentTextColor());
        // A failed read replaces the values with "---" instead of keeping 7.250.
        assertEquals("---", text(status, R.id.textDischargeValue));
        // The transit is closed again, so the modem answers its own queries.
        assertEquals(tServiceCmdCode.ble_rs485_transit_disable_service_cmd.ordinal(), modem.get(512, 2)[0] & 0xFF);
    }

    /**
     * Returns a little-endian buffer of the given size; the indexed puts used with it leave the
     * position at zero, so array() returns the whole block.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Resolves a color resource to the int that getCurrentTextColor returns.
     */
    private static int color(MainActivity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }

    /**
     * Returns the textContent text of the first MainActivityMessageBox among the activity's
     * fragments.
     */
    private static String messageBoxText(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainActivityMessageBox) {
                return ((TextView) ((MainActivityMessageBox) f).getDialog().findViewById(R.id.textContent)).getText().toString();
            }
        }
        // With no message box shown this returns null, and the assertion that uses it fails.
        return null;
    }
}
