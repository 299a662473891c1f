/*
 * Seeds the modem with version and status data, connects, and saves the About page through the
 * permission step and the document picker into a temporary file. The saved bytes are decoded as
 * CP1251 and compared line by line with the name and value texts on the page, so the file must
 * match what the screen shows.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.status.pages.StatusFragmentAbout;
import ru.vellevik.ast.ui.status.pages.StatusFragmentMisc;

/**
 * Status → About saves the device information as "name: value" lines in CP1251 after the storage
 * permission and the create-document picker; the battery time left reads years.months.days.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoSaveTest {

    private static final Charset CP1251 = Charset.forName("windows-1251");

    @Test
    public void aboutPageIsSavedAsText() throws Exception {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        View about = StandInEnvironment.statusPage(activity, StatusFragmentAbout.class);
        // The serial shown as "00001234" is the sign that the About page has its data.
        StandInEnvironment.idleUntil("the About page", 5000, () -> text(about, R.id.textSerialValue).equals("00001234"));
        // The seeded 10000 hours are about 416 days, shown in years.months.days as 1.1.21; the
        // Misc page shows the same figure for the battery reserve.
        assertEquals("1.1.21", text(about, R.id.textBatteryTimeLeftValue));
        assertEquals("1.1.21", text(StandInEnvironment.statusPage(activity, StatusFragmentMisc.class), R.id.textBatteryResLeftValue));

        // Without the permission, the first Save only asks for it and starts no picker.
        about.findViewById(R.id.buttonSave).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        about.findViewById(R.id.buttonSave).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        String name = picker.getStringExtra(Intent.EXTRA_TITLE);
        // The suggested name begins with device, model and padded serial, has a varying part, and
        // ends in .txt.
        assertTrue(name, name.startsWith("MODEM M1 00001234 ") && name.endsWith(".txt"));

        File file = File.createTempFile("about", ".txt");
        file.deleteOnExit();
        // 8192 bytes of 'x' prefill the target, far more than the saved text, so any bytes left
        // past the new content would break the line count.
        byte[] old = new byte[8192];
        Arrays.fill(old, (byte) 'x');
        Files.write(file.toPath(), old);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();

        byte[] saved = Files.readAllBytes(file.toPath());
        // The -1 limit keeps trailing empty strings, so text ending in CRLF yields one final empty
        // element.
        String[] lines = new String(saved, CP1251).split("\r\n", -1);
        // 31 CRLF-terminated lines plus that empty tail make 32 elements.
        assertEquals(32, lines.length);
        assertEquals("", lines[31]);
        assertEquals(line(about, R.id.textDeviceTypeName, R.id.textDeviceTypeValue), lines[0]);
        assertEquals(line(about, R.id.textManufacturerName, R.id.textManufacturerValue), lines[2]);
        assertTrue(lines[2].endsWith(": Завод-1"));
        // Decoded as UTF-8 the Cyrillic word must not appear, which shows the text was not written
        // in UTF-8.
        assertFalse(new String(saved, StandardCharsets.UTF_8).contains("Завод"));
        assertEquals(line(about, R.id.textBatteryTimeLeftName, R.id.textBatteryTimeLeftValue), lines[29]);
        // No message box means the save reported no error.
        assertNull(StandInEnvironment.dialog(activity, MainActivityMessageBox.class));
    }

    private static void seed(ModemStandIn modem) {
        ModemDevice_Version version = new ModemDevice_Version();
        version.Serial = 1234;
        version.Manuf.StrDevice = "MODEM";
        version.Manuf.StrModel = "M1";
        version.Manuf.StrManuf = "Завод-1";
        modem.put(version);

        // A 152-byte little-endian block is written at 1664; only the two commented fields are set
        // and the rest stays zero.
        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(8, (byte) 1);                    // GsmOn
        status.putFloat(40, 10000f);                // EstimatedTimeLeft, hours
        modem.put(1664, status.array());
    }

    private static String line(View root, int nameId, int valueId) {
        return text(root, nameId) + ": " + text(root, valueId);
    }
}
