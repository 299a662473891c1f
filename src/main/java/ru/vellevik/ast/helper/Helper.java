/*
 * Small static helpers for the UI and in-app messaging: action strings for local broadcasts,
 * action bar and status bar heights, dp and pixel conversions, and overloads that send an intent
 * with zero, one or two extras to receivers in this app only. Each helper reads the given Context
 * anew and keeps no state.
 */
package ru.vellevik.ast.helper;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Helper {
    public final static String ACTION_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED = "ACTION_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED";
    public final static String ACTION_SHOW_MODBUS_ERROR_MESSAGE = "ACTION_SHOW_MODBUS_ERROR_MESSAGE";
    public final static String ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM1 = "ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM1";
    public final static String ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM2 = "ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM2";

    public final static String ACTION_READER_ISNOT_BUSY = "ACTION_READER_ISNOT_BUSY";
    public final static String ACTION_READER_IS_BUSY = "ACTION_READER_IS_BUSY";

    public final static String ACTION_REQUEST_ARCH_RANGE = "ACTION_REQUEST_ARCH_RANGE";

    public final static String ACTION_BLUETOOTH_ON = "ACTION_BLUETOOTH_ON";
    public final static String ACTION_BLUETOOTH_OFF = "ACTION_BLUETOOTH_OFF";

    /**
     * Resolves the theme action bar size and converts it to pixels for the current display;
     * returns 0 if the theme does not define it.
     */
    public static int getActionBarHeight(@NonNull Context context) {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Looks up the platform status_bar_height dimension by name; returns 0 when the identifier is
     * not found.
     */
    public static int getStatusBarHeight(@NonNull Context context) {

        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Scales by display density and truncates toward zero: 10 dp at density 2.625 gives 26.25,
     * which becomes 26 px.
     */
    public static int dp2Px(float dp, @NonNull Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static float px2Dp(int px, @NonNull Context context) {
        return ((float) px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered in this process with the
     * same action string get the intent.
     */
    public static void broadcastUpdate(final String action, @NonNull final Context context) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastUpdate(final String action, @NonNull final Context context, final String name, final int value) {
        final Intent intent = new Intent(action);
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastUpdate(final String action, @NonNull final Context context, final String name, final String value) {
        final Intent intent = new Intent(action);
        intent.putExtra(name, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Puts a String extra and an int extra under two separate names in one intent.
     */
    public static void broadcastUpdate(final String action, @NonNull final Context context, final String name1, final String value1, final String name2, final int value2) {
        final Intent intent = new Intent(action);
        intent.putExtra(name1, value1);
        intent.putExtra(name2, value2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
