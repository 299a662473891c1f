/*
 * Runs two refused updates on the third tab of Service, with the storage permission granted
 * beforehand so Browse goes straight to the picker. choose writes the given bytes to a temporary
 * file in the cache folder and returns its URI as the picker's result.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentFirmwareUpdate;

/**
 * An empty firmware file starts nothing and the page keeps its state; a password that does not
 * raise the access level ends the update as "insufficient access level" with nothing sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRefusedTest {

    @Test
    public void emptyFileAndTooLowAccessLevelSendNothing() throws Exception {
        StandInEnvironment.prepare(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1; // GsmOn: no flowmeter read after connecting
        // The modem expects 1234; the test later types 4321.
        modem.password = "1234";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_service);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        View page = StandInEnvironment.statusPage(activity, ServiceFragmentFirmwareUpdate.class);

        choose(activity, page, new byte[0]);
        // An empty file brings up no password dialog, and the status stays idle.
        assertNull((AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class));
        assertEquals(activity.getString(R.string.service_pages_firmware_update_status_idle), text(page, R.id.textFirmwareUpdateStatus));

        // A 600-byte file does reach the password step.
        choose(activity, page, new byte[600]);
        AlertDialog password = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) password.findViewById(R.id.editPass)).setText("4321");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = activity.getString(R.string.service_pages_firmware_update_status_insufficientAccessLevel);
        StandInEnvironment.idleUntil("the refused update", 10000, () -> refused.equals(text(page, R.id.textFirmwareUpdateStatus)));
        // The typed password arrives at 1952 as four ASCII bytes, so it was sent, yet the access
        // level register stays 0 and no firmware byte is received.
        assertEquals("4321", new String(modem.get(1952, 4), StandardCharsets.US_ASCII));
        assertEquals(0, modem.regs[1667]);
        assertEquals(0, modem.firmware.length);
        // After the refusal, Browse is shown again so another file can be picked.
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonBrowse).getVisibility());
    }

    private static void choose(MainActivity activity, View page, byte[] content) throws Exception {
        File file = File.createTempFile("firmware", ".bin", activity.getCacheDir());
        Files.write(file.toPath(), content);
        page.findViewById(R.id.buttonBrowse).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }
}
