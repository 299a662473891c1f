/*
 * Checks the Settings section with no modem: opening settings files through the menu and the
 * picker, and rebuilding the SMS page's view. pick presses the open-settings menu item, answers
 * the picker with a file URI and idles. find walks fragment managers depth-first to reach the SMS
 * page inside the pager.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.ast.standin.StandInEnvironment.idle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_SettingsSaver;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.standin.StandInEnvironment;
import ru.vellevik.ast.ui.settings.pages.SettingsFragmentSMS;

/**
 * Settings without a modem: files that cannot be opened, and the SMS page made again on the same
 * fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsOfflineTest {

    /**
     * Gives each test its own folder for the files it writes, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rejectedFilesOpenNothingAndAnUnreadableOneShowsFileNotFound() throws Exception {
        // Both permissions are granted so the open path is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.open(activity, R.id.nav_settings);
        // Settings saved from an empty version and empty settings give a valid file to cut copies
        // from.
        byte[] saved = ModemDevice_SettingsSaver.SaveToBinFile(new ModemDevice_Version(), new ModemDevice_Settings());

        // Two shortened copies, the first 331 bytes and all but the last byte, must both be
        // refused with no message box and no further activity.
        for (byte[] rejected : new byte[][] {Arrays.copyOf(saved, 331), Arrays.copyOf(saved, saved.length - 1)}) {
            File file = folder.newFile();
            Files.write(file.toPath(), rejected);
            pick(activity, Uri.fromFile(file));
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertNull(StandInEnvironment.dialog(activity, MainActivityMessageBox.class));
        }

        // A URI to a file that was never created must end in the file-not-found box.
        pick(activity, Uri.fromFile(new File(folder.getRoot(), "missing.astbin")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.message_file_not_found), ((TextView) StandInEnvironment.dialog(activity, MainActivityMessageBox.class).findViewById(R.id.textContent)).getText().toString());
    }

    @Test
    public void smsPageMadeAgainStillSwitchesBetweenBothInputs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInEnvironment.open(activity, R.id.nav_settings);
        Fragment page = find(activity.getSupportFragmentManager(), SettingsFragmentSMS.class);
        View sms = page.getView();
        // Each input keeps its own text: pressing input 2 after typing for input 1 stores the
        // first text before the second is typed.
        sms.findViewById(R.id.buttonSMSDInput1).performClick();
        ((EditText) sms.findViewById(R.id.editSMSdinputOffOn)).setText("door open");
        sms.findViewById(R.id.buttonSMSDInput2).performClick();
        ((EditText) sms.findViewById(R.id.editSMSdinputOffOn)).setText("pump on");

        FragmentManager pager = page.getParentFragmentManager();
        // Detaching and reattaching the same fragment with commitNow destroys and recreates its
        // view, while the fragment instance stays.
        pager.beginTransaction().detach(page).commitNow();
        pager.beginTransaction().attach(page).commitNow();
        idle();
        // The view is fetched again because the old one was dropped on detach.
        View remade = page.getView();
        remade.findViewById(R.id.buttonSMSDInput1).performClick();
        // The new view must still switch between both inputs and bring back each one's text.
        assertEquals("door open", ((TextView) remade.findViewById(R.id.editSMSdinputOffOn)).getText().toString());
        remade.findViewById(R.id.buttonSMSDInput2).performClick();
        assertEquals("pump on", ((TextView) remade.findViewById(R.id.editSMSdinputOffOn)).getText().toString());
    }

    private static void pick(MainActivity activity, Uri file) {
        // The menu item starts the document picker, and its intent is taken from the shadow so the
        // result can be sent back to it.
        shadowOf(activity).clickMenuItem(R.id.action_open_settings);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

    /**
     * Searches the manager's fragments and, depth-first, each one's child manager. Returns the
     * first instance of type, or null when there is none.
     */
    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        for (Fragment f : manager.getFragments()) {
            Fragment found = type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
