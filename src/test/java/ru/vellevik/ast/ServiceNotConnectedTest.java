/*
 * Opens Service with no modem and checks the Operations and Firmware update pages. openService
 * builds MainActivity and switches to the section, and statusPage finds each page's view. One test
 * presses three buttons in turn and dismisses the box each one shows; the other reads the
 * visibility of the battery setup blocks.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentFirmwareUpdate;
import ru.vellevik.ast.ui.service.pages.ServiceFragmentOperations;

/**
 * Without a modem the Service commands and Browse only show the not-connected box; the battery
 * setup blocks are hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotConnectedTest {

    @Test
    public void commandsAndBrowseWithoutConnectionShowTheNotConnectedBox() {
        // Granted first so that Browse is not answered with a permission request instead of the
        // not-connected box.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openService();
        View operations = StandInEnvironment.statusPage(activity, ServiceFragmentOperations.class);
        View firmware = StandInEnvironment.statusPage(activity, ServiceFragmentFirmwareUpdate.class);
        View[] buttons = {operations.findViewById(R.id.buttonDefaultSettings), operations.findViewById(R.id.buttonResetErrors),
                firmware.findViewById(R.id.buttonBrowse)};
        for (View button : buttons) {
            button.performClick();
            idle();
            // The lookup by class finds the box from this click, because the previous one was
            // dismissed at the end of the last pass.
            AlertDialog box = (AlertDialog) StandInEnvironment.dialog(activity, MainActivityMessageBox.class);
            assertEquals(activity.getString(R.string.information_not_connected), ((TextView) box.findViewById(R.id.textContent)).getText().toString());
            // Closing with OK before the next click keeps a single message box open at a time.
            box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void batterySetupBlocksAreHidden() {
        View operations = StandInEnvironment.statusPage(openService(), ServiceFragmentOperations.class);
        // All three battery setup blocks stay hidden with no modem.
        assertEquals(View.GONE, operations.findViewById(R.id.numberOfBatteriesBlock).getVisibility());
        assertEquals(View.GONE, operations.findViewById(R.id.numberOfBatteriesBlock2).getVisibility());
        assertEquals(View.GONE, operations.findViewById(R.id.switchBatteryBlock).getVisibility());
    }

    private static MainActivity openService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.open(activity, R.id.nav_service);
        return activity;
    }
}
