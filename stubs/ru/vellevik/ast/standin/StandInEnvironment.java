/*
 * Part of the stand-in for the AST GSM modem, a device that can't be had here, used under
 * Robolectric: what the app's driver needs before MainActivity starts, connecting through the
 * app's own screen, and the waits a test needs while the app's reader thread talks to the modem.
 */
package ru.vellevik.ast.standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ru.vellevik.ast.R;
import ru.vellevik.ast.driver.SERIALDATAServiceBle;
import ru.vellevik.ast.ui.status.pages.StatusFragmentCommon;

public final class StandInEnvironment {

    /**
     * BLE feature present, coarse location granted, the adapter on or off, and the app's own BLE
     * service handed to its bindService. Call it before MainActivity is built.
     */
    public static void prepare(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);

        SERIALDATAServiceBle service = Robolectric.setupService(SERIALDATAServiceBle.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SERIALDATAServiceBle.class), service.onBind(new Intent()));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    /** Runs what is queued on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until condition holds; fails after timeoutMillis. */
    public static void idleUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            LockSupport.parkNanos(5000000);
        }
    }

    /**
     * Connects the way a user does on Choose device: the Bluetooth image starts a scan, the modem
     * advertises, its row is tapped, and the modem takes the link. Returns once the app has
     * switched to Status by itself and its pages are there.
     */
    public static void connect(FragmentActivity activity, ModemStandIn modem) {
        activity.findViewById(R.id.imageBluetooth).performClick();
        modem.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.chooseDev_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        modem.acceptConnection();
        idleUntil("the Status screen", 10000, () -> statusPage(activity, StatusFragmentCommon.class) != null);
    }

    /** The dialog that a DialogFragment of that type shows now (the latest one), or null. */
    public static Dialog dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        Dialog shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = type.isInstance(f) ? ((DialogFragment) f).getDialog() : null;
            shown = (dialog != null && dialog.isShowing()) ? dialog : shown;
        }
        return shown;
    }

    /** Opens a section from the drawer, as the user does. */
    public static void open(Activity activity, int section) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(section, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles up to millis until the screen on show has the page, and returns the page's view. */
    public static View page(FragmentActivity activity, Class<? extends Fragment> page, long millis) {
        idleUntil(page.getSimpleName(), millis, () -> statusPage(activity, page) != null);
        return statusPage(activity, page);
    }

    /** The view of a page of the screen on show (e.g. a Status tab), or null while there is none. */
    public static View statusPage(FragmentActivity activity, Class<? extends Fragment> page) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        for (Fragment screen : host.getChildFragmentManager().getFragments()) {
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                if (page.isInstance(f)) {
                    return f.getView();
                }
            }
        }
        return null;
    }
}
