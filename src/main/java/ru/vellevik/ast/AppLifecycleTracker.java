/*
 * Drops the device connection once the app's UI is hidden. The class serves as both an
 * activity-lifecycle callback and a component callback: onActivityCreated records the most
 * recently created activity, and onTrimMemory, on TRIM_MEMORY_UI_HIDDEN, sets the shared static
 * isInBackground flag, disconnects the ASTDeviceDriver singleton when allowed, and shows a toast
 * over the recorded activity. The other lifecycle callbacks are empty.
 */
package ru.vellevik.ast;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.driver.ASTDeviceDriver;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = AppLifecycleTracker.class.getSimpleName();
    /**
     * Static so other code can read it without a reference to the tracker; nothing in this class
     * sets it back to false.
     */
    public static boolean isInBackground = false;
    /**
     * Holds the last created activity, which need not be the visible one; it serves only as the
     * toast context.
     */
    private Activity mActivity = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        //Need to know current activity
        mActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Detects that the app went to the background (UI hidden) and breaks the device connection.
     */
    @Override
    public void onTrimMemory(int level) {
        // Other trim levels, such as memory pressure while the UI is still visible, leave the
        // connection untouched.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            isInBackground = true;
            //Cut off connection
            ASTDeviceDriver driver = ASTDeviceDriver.getInstance();
            //Disconnecting on stop may be disabled
            if (driver.getEnableDisconnectOnStop()) {
                //If device is connected
                if (driver != null && driver.isInActiveConnection()) {
                    //If disconnecting is not impeded
                    if (!ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection) {
                        // Reached only when disconnect-on-stop is enabled, a connection is active
                        // and the main activity data does not block breaking it.
                        driver.disconnect();
                        if (mActivity != null) {
                            // Toast errors are swallowed so a failure to show the message cannot
                            // interrupt the disconnect already done.
                            try {
                                Toast myToast = Toast.makeText(mActivity, R.string.toast_disconnected
                                        , Toast.LENGTH_SHORT);
                                myToast.setGravity(Gravity.BOTTOM, 0, 0);
                                myToast.show();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
