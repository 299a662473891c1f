/*
 * Reads two archive records from a ModemStandIn into the register list, then presses Save twice:
 * once without the storage permission, once with it, answering the create-document picker with a
 * temporary file. The expected file body is rebuilt from the list's own row texts by row, so the
 * check is that the file and the screen agree. today is sampled before and after the click, so the
 * suggested name may carry the date of either side.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Save writes the records read to a CSV file: without the storage permission it only asks for
 * it; with it, the create-document picker suggests "device model serial date.csv" and the chosen
 * file gets one CP1251 row per record, fields ended by ';', rows by CRLF.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterSaveTest {

    @Test
    public void saveWritesTheRecordsToTheChosenCsvFile() throws IOException {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        ModemDevice_Version version = new ModemDevice_Version();
        // Appears in the file name padded to eight digits, 00001234, after the device and model
        // strings.
        version.Serial = 1234;
        version.Manuf.StrDevice = "MODEM";
        version.Manuf.StrModel = "M1";
        modem.put(version);
        modem.regs[1668] = 1;
        // The leading int and the last short both equal the two records added below.
        modem.put(2178, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putShort((short) 12).putShort((short) 2).array());
        ByteBuffer tcp = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {7, 11, 24, 9, 5, 0}).putShort((short) 14);
        // The data starts at offset 24 with eight bytes, followed by a host name encoded in
        // windows-1251; the app must decode it with the same code page for the expected row to
        // match.
        tcp.position(24).put(new byte[] {0, 1, 0, 0, 1, 2, 0, 0}).put("сервер.рф".getBytes(Charset.forName("windows-1251")));
        modem.records.add(tcp.array());
        // A second record with event 2 and counter 1, and no data bytes.
        modem.records.add(ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {7, 11, 24, 9, 6, 0, 2, 0, 1}).array());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_register);
        ListView list = activity.findViewById(R.id.listArchRecords);
        activity.findViewById(R.id.buttonEntireRead).performClick();
        // Waiting for Stop to hide as well as for two rows makes sure the read has ended before
        // Save is pressed.
        StandInEnvironment.idleUntil("the records", 10000, () -> list.getAdapter().getCount() == 2
                && activity.findViewById(R.id.buttonStopRead).getVisibility() == View.GONE);

        activity.findViewById(R.id.buttonSave).performClick();
        // Without the permission the click only requests it. Robolectric records that request as
        // an activity started for result with the permission action, and nothing follows it, so no
        // picker was opened.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String before = today();
        activity.findViewById(R.id.buttonSave).performClick();
        String after = today();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        String name = picker.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, (name.startsWith("MODEM M1 00001234 " + before) || name.startsWith("MODEM M1 00001234 " + after)) && name.endsWith(".csv"));

        File file = File.createTempFile("register", ".csv");
        file.deleteOnExit();
        // The file begins as 2000 zero bytes, longer than the expected text, so the exact
        // comparison below also proves the app truncates the file instead of writing over its
        // start.
        Files.write(file.toPath(), new byte[2000]);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The write happens after the result is handled, so the main looper is idled before the
        // file is read.
        shadowOf(Looper.getMainLooper()).idle();
        String expected = "";
        for (int i = 0; i < 2; i++) {
            // Each field, the last included, is followed by ';', and each row by CRLF; because the
            // text comes from the list, a change in how rows are shown changes the expected file
            // too.
            expected += String.join(";", row(list, i)) + ";\r\n";
        }
        // Guards the expected text itself, so the comparison cannot pass with both sides wrong in
        // the same way.
        assertTrue(expected, expected.contains("URL 'сервер.рф' success;U=0.000(V)"));
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), Charset.forName("windows-1251")));
        // No message box means the save raised no error.
        assertNull(StandInEnvironment.dialog(activity, MainActivityMessageBox.class));
    }

    /**
     * Returns the date part of the suggested name: four-digit year, then two-digit month and day,
     * each followed by '_'.
     */
    private static String today() {
        LocalDate d = LocalDate.now();
        return String.format("%04d_%02d_%02d_", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /**
     * Adds a fifth column, textExtra, which the saved file also carries after the description.
     */
    private static List<String> row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        int[] ids = {R.id.textPosNumber, R.id.textRecNumber, R.id.textDateTime, R.id.textDescription, R.id.textExtra};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) row.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }
}
