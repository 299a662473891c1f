/*
 * Seeds two abonents with some server slots filled, a status block that names each abonent's
 * active server, and the last results of abonent 1's three servers. It then checks the rows of
 * both Abonent pages. Testing abonent 1's third server and activating abonent 2's second server
 * each write a command to register 512, checked together with the two registers after it.
 * abonentPage finds a page by its item_number argument inside the nested fragment managers, and
 * rows returns the page's three server controls in slot order.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static ru.vellevik.ast.standin.StandInEnvironment.text;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdResult;
import ru.vellevik.ast.astdata.ModemDevice_Status.tGSMCmdStatus;
import ru.vellevik.ast.standin.ModemStandIn;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.launching.pages.LaunchingFragmentAbonent;

/**
 * Launching → Abonent 1/2 list the abonent's three servers with their last results, test a server
 * with the connect command and make one the active server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchingServerTest {

    @Test
    public void serversAreListedTestedAndActivated() {
        StandInEnvironment.prepare(true);
        ModemStandIn modem = new ModemStandIn("Modem-01", "AA:BB:CC:DD:EE:01", -61);
        seed(modem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.connect(activity, modem);
        StandInEnvironment.open(activity, R.id.nav_launching);
        // Waits for the second abonent page to exist; the first page is read right after.
        StandInEnvironment.idleUntil("Launching", 5000, () -> abonentPage(activity, 1) != null);
        View[] rows = rows(abonentPage(activity, 0));
        // The rows are filled from the settings after the page appears, so the test waits for the
        // first URL before checking the other cells.
        StandInEnvironment.idleUntil("the server rows", 5000, () -> text(rows[0], R.id.textTestedItemParams).equals("srv-a.example:5000"));

        // Abonent 1's second server slot is left unset in seed, so it is shown with the unused
        // text.
        assertEquals(activity.getString(R.string.launching_testitems_unused), text(rows[1], R.id.textTestedItemParams));
        assertEquals("10.0.0.3:502", text(rows[2], R.id.textTestedItemParams));
        assertEquals(activity.getString(R.string.GSMCmdStatus_connectedToServerExchange_tGSMCmdStatus), text(rows[0], R.id.textLastOperation));
        assertEquals(activity.getString(R.string.GSMCmdResult_success_tGSMCmdResult), text(rows[0], R.id.textResult));
        // The zero status and result pair of the second server is shown as the wait result.
        assertEquals(activity.getString(R.string.GSMCmdResult_wait_tGSMCmdResult), text(rows[1], R.id.textResult));
        assertEquals(activity.getString(R.string.GSMCmdResult_failure_tGSMCmdResult), text(rows[2], R.id.textResult));
        String activate = activity.getString(R.string.launching_testitems_activate);
        assertEquals(activate, text(rows[0], R.id.buttonActivate));
        assertEquals(activate, text(rows[1], R.id.buttonActivate));
        // Low nibble 2 of the active-server byte makes the third row the active one: its button
        // shows the active text in dark green.
        assertEquals(activity.getString(R.string.launching_testitems_active), text(rows[2], R.id.buttonActivate));
        assertEquals(ContextCompat.getColor(activity, R.color.colorDarkGreen), ((Button) rows[2].findViewById(R.id.buttonActivate)).getCurrentTextColor());

        rows[2].findViewById(R.id.buttonTest).performClick();
        // No password step is taken here, because the seed sets AccessLevel.
        StandInEnvironment.idleUntil("the connect command", 10000, () -> modem.regs[512] == 2);
        assertEquals(2, modem.regs[513]);
        assertEquals(5000, modem.regs[514]);

        // On abonent 2's page only the second slot has a server.
        View[] rows2 = rows(abonentPage(activity, 1));
        assertEquals("srv-b.example:6000", text(rows2[1], R.id.textTestedItemParams));
        View activateButton = rows2[1].findViewById(R.id.buttonActivate);
        // The Activate button stays disabled while the reader is busy with the connect command, so
        // the click waits until it is enabled.
        StandInEnvironment.idleUntil("the reader free", 10000, activateButton::isEnabled);
        activateButton.performClick();
        StandInEnvironment.idleUntil("the set-active-server command", 10000, () -> modem.regs[512] == 30);
        assertEquals(1, modem.regs[513]);
        assertEquals(1, modem.regs[514]);
    }

    private static void seed(ModemStandIn modem) {
        ModemDevice_Settings settings = new ModemDevice_Settings();
        settings._sim[0]._active = 1;
        settings._abonent[0]._active = true;
        // Only slots 0 and 2 of abonent 1 are filled, matching rows[0] and rows[2].
        server(settings._abonent[0]._server[0], "srv-a.example", 5000);
        server(settings._abonent[0]._server[2], "10.0.0.3", 502);
        settings._abonent[1]._active = true;
        server(settings._abonent[1]._server[1], "srv-b.example", 6000);
        modem.put(settings);

        ByteBuffer status = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        status.put(6, (byte) 1);                    // AccessLevel: password given
        status.put(8, (byte) 1);                    // GsmOn
        // The low nibble gives abonent 1's active server index 2, and the high nibble gives
        // abonent 2's index 1.
        status.put(15, (byte) 0x12);                // active server: abonent 1 → 2, abonent 2 → 1
        // Three status and result byte pairs, one for each server slot of abonent 1.
        status.put(130, new byte[] {                // ServCmdStat of abonent 1's servers
                (byte) tGSMCmdStatus.connectedToServerExchange_tGSMCmdStatus.ordinal(), (byte) tGSMCmdResult.success_tGSMCmdResult.ordinal(),
                0, 0,
                (byte) tGSMCmdStatus.disconnectedFromServer_tGSMCmdStatus.ordinal(), (byte) tGSMCmdResult.failure_tGSMCmdResult.ordinal()});
        modem.put(1664, status.array());
    }

    private static void server(ModemDevice_Settings.ModemDevice_Settings_Abonent.ModemDevice_Settings_Server server, String url, int port) {
        server._url = url;
        server._port = port;
        server._flags = 1;
    }

    /**
     * Walks the nav host's child fragments and then each screen's children. The result stays null
     * until the matching page exists, which lets it serve as a wait condition.
     */
    private static View abonentPage(MainActivity activity, int abonent) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        for (Fragment screen : host.getChildFragmentManager().getFragments()) {
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                // item_number is zero-based: 0 is Abonent 1 and 1 is Abonent 2.
                if (f instanceof LaunchingFragmentAbonent && f.getArguments().getInt("item_number") == abonent) {
                    return f.getView();
                }
            }
        }
        return null;
    }

    private static View[] rows(View page) {
        // Index i is server slot i of the abonent, so the order matters.
        return new View[] {page.findViewById(R.id.ctrlServer1), page.findViewById(R.id.ctrlServer2), page.findViewById(R.id.ctrlServer3)};
    }
}
