package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.ast.driver.ASTDeviceReader;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * A Modbus exception reply from the modem shows the Modbus error message box with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class ModbusErrorTest {

    @Test
    public void refusedCommandShowsTheModbusErrorBox() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        // GSM is off (GsmOn 0), so the app opens the flowmeter transit right after connecting; the
        // modem refuses that service command.
        modem.refuse(512, 16, ASTDeviceReader.command_is_executing_error_modbus);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);

        StandInEnvironment.idleUntil("the Modbus error box", 10000, () -> StandInEnvironment.dialog(activity, MainActivityMessageBox.class) != null);
        Dialog box = StandInEnvironment.dialog(activity, MainActivityMessageBox.class);
        assertEquals(activity.getString(R.string.message_box_modbus_error),
                ((TextView) box.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String expected = String.format("%s '%s'", activity.getString(R.string.modbus_errors_error_header),
                activity.getString(R.string.ModbusASTException_command_is_executing_error_modbus));
        assertEquals(expected, ((TextView) box.findViewById(R.id.textContent)).getText().toString());
    }
}
