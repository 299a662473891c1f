package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Choose device: asking for Bluetooth, scanning, the found modem's row, Cancel and Search.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseDeviceScanTest {

    @Test
    public void scanListsTheModemAndCancelStopsIt() {
        StandInEnvironment.prepare(false);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        View search = activity.findViewById(R.id.chooseDev_buttonSearch);
        View cancel = activity.findViewById(R.id.chooseDev_buttonCancel);
        ListView list = activity.findViewById(R.id.chooseDev_list);

        // Bluetooth off: the Bluetooth image asks to turn it on instead of scanning.
        activity.findViewById(R.id.imageBluetooth).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(scanner.getScanCallbacks().isEmpty());

        // The user turns it on: the app scans, and the advertising modem gets its row.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner.getScanCallbacks().size());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.GONE, search.getVisibility());
        modem.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Modem-01", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(R.id.address)).getText().toString());
        assertEquals("Rssi = -61", ((TextView) row.findViewById(R.id.rssi)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.promptContainer).getVisibility());

        // More modems than the list shows: scrolled down, it stays there and keeps every row
        // when the first modem advertises again.
        for (int i = 2; i <= 6; i++) {
            new ModemStandIn("Modem-0" + i, "AA:BB:CC:DD:EE:0" + i, -70).advertise();
        }
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getFirstVisiblePosition());
        modem.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getCount());
        assertEquals(3, list.getFirstVisiblePosition());

        // Cancel stops the scan and brings Search back; Search clears the list and scans again.
        cancel.performClick();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner.getScanCallbacks().size());
        assertEquals(0, list.getAdapter().getCount());
    }
}
