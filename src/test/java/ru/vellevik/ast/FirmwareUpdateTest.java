/*
 * Covers the whole firmware path. The page observes ContextProvider's firmware data only while
 * Service is shown, Browse needs the storage permission before it starts the picker, and the
 * chosen file is uploaded after the password dialog. A second run feeds a content URI whose stream
 * arrives in two parts, checking that the whole document is read.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentFirmwareUpdate;

/**
 * Service → Firmware update: Browse asks for the storage permission, then opens the document
 * picker; the chosen file is read, the password is asked for, and the modem receives the file
 * block by block until the page shows the update completed.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Test
    public void chosenFileIsUploadedAfterThePasswordStep() throws Exception {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1; // GsmOn: no flowmeter read after connecting
        modem.password = "1234";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_service);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        // The tab 2 page observes the firmware data; switching to Status must remove every
        // observer.
        assertTrue(ContextProvider.getInstance().getFirmwareData().hasObservers());
        // Leaving the Service screen lets its pages go; coming back shows a fresh page
        StandInEnvironment.open(activity, R.id.nav_status);
        assertFalse(ContextProvider.getInstance().getFirmwareData().hasObservers());
        StandInEnvironment.open(activity, R.id.nav_service);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        View page = StandInEnvironment.statusPage(activity, ServiceFragmentFirmwareUpdate.class);
        assertEquals(activity.getString(R.string.service_pages_firmware_update_status_idle), text(page, R.id.textFirmwareUpdateStatus));

        // The permission is not yet granted, so Browse only requests it.
        page.findViewById(R.id.buttonBrowse).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowActivity.IntentForResult started;
        // Drains every started activity and checks that none of them is the document picker.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.buttonBrowse).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            // Index-dependent bytes make a shifted or repeated block visible in assertArrayEquals,
            // which all-zero bytes would hide.
            image[i] = (byte) (i * 7 + 3);
        }
        File file = File.createTempFile("firmware", ".bin", activity.getCacheDir());
        Files.write(file.toPath(), image);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();

        AlertDialog password = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityGetPassword.class);
        ((EditText) password.findViewById(R.id.editPass)).setText("1234");
        // The typed password matches the modem's, so the update goes ahead.
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String completed = activity.getString(R.string.service_pages_firmware_update_status_completed);
        StandInEnvironment.idleUntil("the completed update", 20000, () -> completed.equals(text(page, R.id.textFirmwareUpdateStatus)));
        assertEquals(1, modem.regs[1667]);
        assertArrayEquals(image, modem.firmware);
        // 600 bytes in 256-byte blocks go out at offsets 0, 256 and 512, the third block carrying
        // the last 88 bytes.
        assertEquals(3, modem.regs[2626]);  // id of the last block
        assertEquals(512, modem.regs[2628]); // its offset in the file
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonBrowse).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.buttonStop).getVisibility());

        // A provider's stream may hold the document in parts; available() then reports the first
        // part only.
        byte[] second = new byte[600];
        for (int i = 0; i < second.length; i++) {
            second[i] = (byte) (i * 5 + 1);
        }
        Uri document = Uri.parse("content://ru.vellevik.documents/document/firmware.bin");
        shadowOf(activity.getContentResolver()).registerInputStream(document,
                new SequenceInputStream(new ByteArrayInputStream(second, 0, 256), new ByteArrayInputStream(second, 256, 344)));
        page.findViewById(R.id.buttonBrowse).performClick();
        idle();
        // The permission is already granted, so this Browse starts the picker directly, and its
        // intent is answered with the content URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
        // Both must hold: the modem has all 600 bytes and the page is back at completed.
        StandInEnvironment.idleUntil("the whole second file", 20000, () -> Arrays.equals(second, modem.firmware) && completed.equals(text(page, R.id.textFirmwareUpdateStatus)));
    }
}
