/*
 * Follows one connection from the scan row to the Status screen, holding back the modem's replies
 * so the in-between state can be read. The status line, the row's paired text and the progress
 * dialog text are checked, with idleUntil wherever the app's reader works off the main thread.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.status.pages.StatusFragmentCommon;

/**
 * Tapping the found modem connects: the status line, the row and a progress dialog follow the
 * connection, the reader identifies the modem, and the app switches to Status by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void tappingTheModemConnectsAndOpensStatus() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        ModemDevice_Version version = new ModemDevice_Version();
        version.Serial = 1234;
        modem.put(version);
        modem.regs[1668] = 1; // GsmOn: no flowmeter read after connecting
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView statusLine = activity.findViewById(R.id.text_connection_status);
        ListView list = activity.findViewById(R.id.chooseDev_list);

        activity.findViewById(R.id.imageBluetooth).performClick();
        modem.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking row 0 starts the connection; until the modem accepts, the status line, the row
        // and the progress dialog all show the GATT-connecting state.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connection_status_connectinggatt), statusLine.getText().toString());
        assertEquals(activity.getString(R.string.ble_device_connection_status_connectinggatt), rowState(list));
        Dialog progress = StandInEnvironment.dialog(activity, MainActivityProgress.class);
        assertTrue(progress.isShowing());

        // The modem takes the link but keeps its first reply back: the reader is reading the
        // version. (The status line then shows "connected" or a later step: the app's main thread
        // and its reader write the same status object.)
        modem.hold(true);
        // With the hold on, the link comes up but the first reply is kept back, so the reader
        // stays at the version step long enough for the dialog text to be checked.
        modem.acceptConnection();
        String readingVersion = activity.getString(R.string.progress_read_version);
        StandInEnvironment.idleUntil("reading the version", 5000, () -> progressText(progress).startsWith(readingVersion));
        assertNotEquals(activity.getString(R.string.connection_status_connectinggatt), statusLine.getText().toString());
        // Once connected, Choose device swaps its search panel for the disconnect panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chooseDev_disconnectContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chooseDev_searchContainer).getVisibility());

        // Releasing the hold lets the reads finish; the app then opens Status without any tap.
        modem.hold(false);
        StandInEnvironment.idleUntil("the Status screen", 10000, () -> StandInEnvironment.statusPage(activity, StatusFragmentCommon.class) != null);
        // Serial 1234 from the seeded version is shown zero-padded to eight digits.
        String serial = "00001234";
        StandInEnvironment.idleUntil("the serial number", 5000, () -> serial.equals(text(StandInEnvironment.statusPage(activity, StatusFragmentCommon.class), R.id.textSerialValue)));
        assertEquals(activity.getString(R.string.progress_completed), progressText(progress));
        // Three seconds of simulated time after "completed" is enough for the dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(progress.isShowing());
    }

    private static String rowState(ListView list) {
        // getView builds a fresh row for position 0, so the text follows the adapter's current
        // data.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.paired)).getText().toString();
    }

    private static String progressText(Dialog progress) {
        return ((TextView) progress.findViewById(R.id.textContent)).getText().toString();
    }
}
