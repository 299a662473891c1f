/*
 * Registers one AppLifecycleTracker for both activity lifecycle and component callbacks, and
 * reports background state through the tracker's static flag.
 */
package ru.vellevik.ast;

import android.app.Application;

public class MyApplication extends Application  {

    AppLifecycleTracker handler = null;

    @Override
    public void onCreate(){
        super.onCreate();
        registerActivityLifecycleCallbacks(handler = new AppLifecycleTracker());
        registerComponentCallbacks(handler);
    }

    public boolean isInBackground(){
        return AppLifecycleTracker.isInBackground;
    }
}
