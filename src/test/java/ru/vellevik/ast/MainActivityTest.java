/*
 * Builds MainActivity under Robolectric and checks the navigation shell. The tests cover the start
 * destination and its location permission request, moving through the six drawer sections with
 * their titles and toolbar items, keeping the destination across recreation, and the About dialog.
 * Each test builds its own activity and calls idle after each action, so posted navigation and
 * dialog work runs before the assertions. title and destination read the shown section name and
 * the NavController's current destination.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads the section title shown in textView_fragmentName.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView_fragmentName)).getText().toString();
    }

    private static int destination(MainActivity activity) {
        // Uses the NavController of nav_host_fragment.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void startOpensChooseDeviceAndAsksForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(R.id.nav_choosedevice, destination(activity));
        assertEquals("Choose device", title(activity));
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        // The first permission requested must be coarse location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void drawerMovesBetweenSectionsAndTheChoiceSurvivesRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Parallel arrays: sections[i] must show titles[i]. Settings comes last, so the recreation
        // below starts from it.
        int[] sections = {R.id.nav_status, R.id.nav_launching, R.id.nav_register, R.id.nav_service, R.id.nav_choosedevice, R.id.nav_settings};
        String[] titles = {"Status", "Launching", "Archive", "Service", "Choose device", "Settings"};
        for (int i = 0; i < sections.length; i++) {
            MainActivity activity = controller.get();
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(sections[i], 0);
            idle();
            assertEquals(sections[i], destination(activity));
            assertEquals(titles[i], title(activity));
            Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // The sync, open and save settings items are visible only on Settings, while About is
            // visible in every section.
            boolean onSettings = sections[i] == R.id.nav_settings;
            assertEquals(onSettings, options.findItem(R.id.action_sync_settings).isVisible());
            assertEquals(onSettings, options.findItem(R.id.action_open_settings).isVisible());
            assertEquals(onSettings, options.findItem(R.id.action_save_settings).isVisible());
            assertTrue(options.findItem(R.id.action_about_app).isVisible());
        }
        // Recreation makes a new instance, so controller.get() is called again, and it must still
        // show Settings.
        controller.recreate();
        idle();
        assertEquals(R.id.nav_settings, destination(controller.get()));
        assertEquals("Settings", title(controller.get()));
    }

    @Test
    public void aboutShowsVersionAndBuildDateAndOkClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks About from the options menu.
        shadowOf(activity).clickMenuItem(R.id.action_about_app);
        idle();
        // The latest dialog is the About dialog just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version: 1.0", ((TextView) dialog.findViewById(R.id.textViewVersion)).getText().toString());
        // The build date must be a two-digit day and month and a four-digit year separated by
        // dots, then a time with two digits each for hours, minutes and seconds separated by
        // colons.
        assertTrue(((TextView) dialog.findViewById(R.id.textViewBuild)).getText().toString().matches("Build date: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run before the dialog is checked.
        idle();
        assertFalse(dialog.isShowing());
    }
}
