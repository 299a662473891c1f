/*
 * Drives a toolbar save of settings for a connected ModemStandIn, first without and then with the
 * storage permission. With the permission, it reads the suggested file name from the
 * create-document picker and hands back a prepared file. It then checks that the file holds
 * exactly the image built from the ContextProvider's version and settings, and that the image
 * parses back into the seeded serial and the APN typed on the Common page.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_SettingsSaver;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentCommon;

/**
 * The toolbar save asks for the storage permission first; with it, the create-document picker
 * suggests "device model serial date.astbin" and the chosen file receives the working set.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSaveTest {

    /**
     * TemporaryFolder creates a fresh directory before the test and deletes it afterwards, so the
     * chosen file leaves nothing behind.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveAsksForPermissionThenWritesTheWorkingSetToTheChosenFile() throws Exception {
        StandInEnvironment.prepare(true);
        // The name is set on the Bluetooth device, the address selects it from the default
        // adapter, and -61 is the signal strength the modem reports when it advertises.
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        ModemDevice_Version version = new ModemDevice_Version();
        // Serial 1234 appears in the suggested file name below, zero-padded to eight digits as
        // 00001234, after the device and model strings.
        version.Serial = 1234;
        version.Manuf.StrDevice = "MODEM";
        version.Manuf.StrModel = "M1";
        modem.put(version);
        modem.regs[1668] = 1;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_settings);
        View common = StandInEnvironment.page(activity, SettingsFragmentCommon.class, 10000);
        ((EditText) common.findViewById(R.id.editTextApn)).setText("apn.saved");

        // Without the storage permission, the first click only asks for it: the request names
        // WRITE_EXTERNAL_STORAGE, and Robolectric records it as a started permission-request
        // activity.
        shadowOf(activity).clickMenuItem(R.id.action_save_settings);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The date is taken before and after the click, so a run that crosses midnight still
        // matches one of the two days.
        String before = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        shadowOf(activity).clickMenuItem(R.id.action_save_settings);
        String after = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The title must be the device, model and serial, then the date and time joined by
        // underscores; group 1 captures only the date part.
        Matcher name = Pattern.compile("MODEM M1 00001234 (\\d{4}_\\d\\d_\\d\\d)_\\d\\d_\\d\\d_\\d\\d\\.astbin").matcher(picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE), name.matches());
        assertTrue(name.group(1), name.group(1).equals(before) || name.group(1).equals(after));

        // The file starts with 4000 zero bytes, so the exact comparison below fails if any of them
        // remain past the written image.
        File file = folder.newFile("chosen.astbin");
        Files.write(file.toPath(), new byte[4000]);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Draining the main looper lets the save started by the picker result finish before the
        // file is read.
        shadowOf(Looper.getMainLooper()).idle();
        ContextProvider provider = ContextProvider.getInstance();
        byte[] saved = Files.readAllBytes(file.toPath());
        // The expected bytes are rebuilt from the version and settings that the ContextProvider
        // holds now, which include the edited APN.
        assertArrayEquals(ModemDevice_SettingsSaver.SaveToBinFile(provider.getVersionData().getValue(), provider.getSettingsWData().getValue()), saved);
        ModemDevice_Version savedVersion = new ModemDevice_Version();
        ModemDevice_Settings savedSettings = new ModemDevice_Settings();
        // Opening the saved bytes again checks that they parse back into the seeded serial and the
        // typed APN.
        assertTrue(ModemDevice_SettingsSaver.OpenFromBinFile(saved, savedVersion, savedSettings));
        assertEquals(1234, savedVersion.Serial);
        assertEquals("apn.saved", savedSettings._sim[0]._apn);
        // No message box means the save reported no error.
        assertNull(StandInEnvironment.dialog(activity, MainActivityMessageBox.class));
    }
}
