/*
 * Uploads a 32-block image and uses holdWhen to freeze the modem once two blocks have arrived, so
 * the page can be read mid-upload. Stop is tapped while the block is held, and only then is the
 * hold released.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentFirmwareUpdate;

/**
 * During an upload the page shows the share sent in its text and progress bar and offers Stop;
 * Stop ends the upload after the block under way, as "cancelled".
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareStopTest {

    @Test
    public void uploadShowsItsPercentageAndStopCancelsIt() throws Exception {
        StandInEnvironment.prepare(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1; // GsmOn: no flowmeter read after connecting
        modem.regs[1667] = 1; // access level: no password needed
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_service);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        View page = StandInEnvironment.statusPage(activity, ServiceFragmentFirmwareUpdate.class);

        page.findViewById(R.id.buttonBrowse).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        byte[] image = new byte[32 * 256];
        File file = File.createTempFile("firmware", ".bin", activity.getCacheDir());
        Files.write(file.toPath(), image);
        // The hold triggers once 512 bytes, two 256-byte blocks, have been received.
        modem.holdWhen(() -> modem.firmware.length == 2 * 256);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        StandInEnvironment.idleUntil("the second block kept back", 10000, modem::holding);
        // One 256-byte block of the 8192-byte image is counted as done: 25600 / 8192 is 3 by
        // integer division, so the page shows 3%.
        int percent = 256 * 100 / image.length;
        String shown = activity.getString(R.string.service_firmware_update_completed) + " " + percent + "%";
        StandInEnvironment.idleUntil("the percentage", 4000, () -> shown.equals(text(page, R.id.textFirmwareUpdateProc)));
        assertEquals(percent, ((ProgressBar) page.findViewById(R.id.progressFirmwareUpdateProc)).getProgress());
        assertEquals(activity.getString(R.string.service_pages_firmware_update_status_uploading), text(page, R.id.textFirmwareUpdateStatus));
        // Browse is hidden while the upload runs.
        assertEquals(View.GONE, page.findViewById(R.id.buttonBrowse).getVisibility());
        // Stop is tapped while the held block is still under way; releasing the hold afterwards
        // lets that block finish.
        page.findViewById(R.id.buttonStop).performClick();
        modem.hold(false);

        String cancelled = activity.getString(R.string.service_pages_firmware_update_status_cancelled);
        StandInEnvironment.idleUntil("the cancelled update", 10000, () -> cancelled.equals(text(page, R.id.textFirmwareUpdateStatus)));
        // The modem holds exactly the two blocks, so nothing was sent after Stop.
        assertEquals(2 * 256, modem.firmware.length);
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonBrowse).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.buttonStop).getVisibility());
    }
}
