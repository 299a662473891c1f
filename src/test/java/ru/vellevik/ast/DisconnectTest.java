/*
 * Connects, returns to Choose device through the drawer and taps Disconnect, then checks the
 * status line, the swapped panels and MainActivity's static connection flag.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;

/**
 * Disconnect on Choose device drops the link, and the app shows Choose device with its search
 * panel again.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    public void disconnectDropsTheLinkAndBringsBackTheSearch() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        modem.regs[1668] = 1; // GsmOn: no flowmeter read after connecting
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Choosing the drawer item replaces the shown screen; idleUntil waits until the disconnect
        // panel exists.
        drawer.getMenu().performIdentifierAction(R.id.nav_choosedevice, 0);
        StandInEnvironment.idleUntil("Choose device", 5000, () -> activity.findViewById(R.id.chooseDev_disconnectContainer) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chooseDev_disconnectContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chooseDev_searchContainer).getVisibility());

        activity.findViewById(R.id.chooseDev_buttonDisconnect).performClick();
        String disconnected = activity.getString(R.string.connection_status_gattdisconnected);
        // The status line changes only after the link drop is processed, so the test polls until
        // it reads the disconnected text.
        StandInEnvironment.idleUntil("the disconnected state", 5000,
                () -> disconnected.equals(((TextView) activity.findViewById(R.id.text_connection_status)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chooseDev_searchContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chooseDev_disconnectContainer).getVisibility());
        // The static flag turning false shows the app no longer counts the connection as active.
        assertFalse(MainActivity.IsInActiveConnection());
    }
}
