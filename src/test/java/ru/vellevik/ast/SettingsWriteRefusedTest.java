package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentCommon;

/**
 * The toolbar sync refuses to write without a link, with the pressure sensor on and a zero
 * timeout, and with a wrong password; OK on the refusal clears the password so the next sync asks.
 * A register write the modem refuses fails the sync, and the modem's settings are read again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsWriteRefusedTest {

    @Test
    public void syncRefusesWithoutLinkWithZeroTimeoutAndWithWrongPassword() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.put(new ModemDevice_Version());     // a modem with the pressure sensor
        ModemDevice_Settings settings = new ModemDevice_Settings();
        settings._inputs._dp1Conf = 1;
        settings._inputs._toutPMeas = 0;
        modem.put(settings);
        modem.regs[1668] = 1;
        modem.password = "1234";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        StandInEnvironment.open(activity, R.id.nav_settings);
        sync(activity);
        assertEquals(activity.getString(R.string.information_not_connected), closeMessageBox(activity));

        StandInEnvironment.open(activity, R.id.nav_choosedevice);
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_settings);
        sync(activity);
        assertEquals(activity.getString(R.string.psensor_timeout_cant_be_zero), closeMessageBox(activity));

        View common = StandInEnvironment.statusPage(activity, SettingsFragmentCommon.class);
        ((EditText) common.findViewById(R.id.editPSensReadPeriod)).setText("300");
        sync(activity);
        answerPassword(activity, "9999");
        String refused = activity.getString(R.string.progress_insufficient_access_level);
        StandInEnvironment.idleUntil("the refusal", 15000, () -> refused.equals(progressText(activity)));
        assertEquals(0, modem.regs[1667]);
        assertEquals(0, modem.regs[640 + 690 / 2]);  // _toutPMeas: nothing was written
        ((AlertDialog) StandInEnvironment.dialog(activity, MainActivityProgress.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        sync(activity);
        assertTrue(StandInEnvironment.dialog(activity, MainActivityGetPassword.class).isShowing());

        // The modem refuses the edited register, though it takes the stop command after it: the
        // write fails, so the app reads the modem's own settings again instead of keeping the edit.
        modem.refuseReads = false;
        modem.refuse(640 + 690 / 2, 1, 4);
        answerPassword(activity, "1234");
        String completed = activity.getString(R.string.progress_completed);
        StandInEnvironment.idleUntil("the settings to be read", 30000, () -> completed.equals(progressText(activity)));
        assertEquals(0, modem.regs[640 + 690 / 2]);
        assertEquals(0, ContextProvider.getInstance().getSettingsWData().getValue()._inputs._toutPMeas);
    }

    private static void sync(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_sync_settings);
        idle();
    }

    private static String closeMessageBox(MainActivity activity) {
        AlertDialog box = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityMessageBox.class);
        String text = ((TextView) box.findViewById(R.id.textContent)).getText().toString();
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return text;
    }

    private static void answerPassword(MainActivity activity, String password) {
        AlertDialog ask = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) ask.findViewById(R.id.editPass)).setText(password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String progressText(MainActivity activity) {
        Dialog progress = StandInEnvironment.dialog(activity, MainActivityProgress.class);
        return (progress == null) ? "" : ((TextView) progress.findViewById(R.id.textContent)).getText().toString();
    }
}
