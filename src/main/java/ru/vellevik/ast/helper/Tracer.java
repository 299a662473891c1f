/*
 * Process-wide logging helper built once from a Context and reached afterwards through get().
 * Whether tracing and toasts are on comes from isDebug, which the constructor reads once to set
 * the app name and the two trace flags. Errors always go to the Android log, and only in debug
 * mode are they also shown as a toast posted to the main thread. Static helpers format byte
 * buffers as hex and the current time for log text.
 */
package ru.vellevik.ast.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Locale;

public class Tracer {

    private boolean mEnableTraceActivities;
    private boolean mEnableTraceCommon;

    private String mAppName;

    /**
     * Flags and app name are fixed here; with isDebug returning false, both trace flags are false
     * and traceActivities and traceCommon log nothing.
     */
    private Tracer(@NonNull Context context) {
        mContext = context;

        if (isDebug()) {
            mAppName = "AST(D)";
            mEnableTraceActivities = true;
            mEnableTraceCommon = true;
        } else {
            mAppName = "AST";
            mEnableTraceActivities = false;
            mEnableTraceCommon = false;
        }
    }

    public boolean isEnableTrace() {
        return mEnableTraceActivities;
    }

    public String getAppName() {
        return mAppName;
    }

    private static Tracer ourInstance = null;

    /**
     * Only the first call builds the instance and keeps its Context; later calls return that same
     * instance and ignore their argument.
     */
    public static Tracer create(@NonNull Context context) {

        if (ourInstance == null) {
            ourInstance = new Tracer(context);
        }

        return ourInstance;
    }

    /**
     * Returns null until create has been called, so callers such as traceException users depend on
     * create running first.
     */
    public static Tracer get() {
        return ourInstance;
    }

    public static boolean isDebug() {
        return false;
    }

    private Context mContext;

    /**
     * Formats as the length in four digits, the name, then each byte as two uppercase hex digits
     * followed by a space: 3 bytes 01 0A FF give "(0003) x: 01 0A FF ".
     */
    public static String ViewBuffer(@NonNull final String name, @NonNull final byte[] buffer, int length) {
        String text = String.format(Locale.getDefault(), "(%04d) ", length);
        text = text + name + ": ";
        for (int i = 0; i < length; i++) {
            text = text + String.format(Locale.getDefault(), "%02X", buffer[i]);
            text = text + " ";
        }
        return text;
    }

    /**
     * Same output as the other overload, starting at buffer[offset]; the caller must keep
     * offset+length within the array.
     */
    public static String ViewBuffer(@NonNull final String name, @NonNull final byte[] buffer, int offset, int length) {
        String text = String.format(Locale.getDefault(), "(%04d) ", length);
        text = text + name + ": ";
        for (int i = 0; i < length; i++) {
            text = text + String.format(Locale.getDefault(), "%02X", buffer[offset + i]);
            text = text + " ";
        }
        return text;
    }

    /**
     * Day comes first, then month, year, then the time with milliseconds; the month is shifted by
     * one because Calendar counts from zero.
     */
    static public String formatCurrentDate() {
        String text;

        Calendar cur = Calendar.getInstance();
        int date = cur.get(Calendar.DATE);
        int month = cur.get(Calendar.MONTH) + 1; // Calendar.MONTH is zero-based
        int year = cur.get(Calendar.YEAR);
        int hour = cur.get(Calendar.HOUR_OF_DAY);
        int minute = cur.get(Calendar.MINUTE);
        int second = cur.get(Calendar.SECOND);
        int milisecond = cur.get(Calendar.MILLISECOND);

        text = String.format(Locale.getDefault(), "%02d.%02d.%02d %02d:%02d:%02d.%03d", date, month, year, hour, minute, second, milisecond);

        return text;
    }

    public void traceException(@NonNull final String tag, @NonNull final String msg, Exception ex) {
        if (ex != null) {
            Log.e(tag, msg, ex);
        }
        else Log.e(tag, msg);

        // The toast is extra output in debug mode only; a failure while posting it is logged
        // rather than thrown.
        if (isDebug()) {
            if (mContext != null) {
                try {
                    postToastMessage(tag, msg, ex);
                } catch (Exception ex1) {
                    Log.e(tag, ex1.getMessage(), ex1);
                }
            }
        }
    }

    public void traceActivities(@NonNull final String tag, @NonNull final String msg) {
        if (mEnableTraceActivities) {
            Log.d(mAppName + ": " + tag, msg);
        }
    }

    public void traceCommon(@NonNull final String tag, @NonNull final String msg) {
        if (mEnableTraceCommon) {
            Log.d(mAppName + ": " + tag, msg);
        }
    }

    /**
     * Posts to the main looper so a caller on any thread can show the toast; it shows the
     * exception message if there is one, otherwise msg.
     */
    public void postToastMessage(@NonNull final String tag, @NonNull final String msg, final Exception e) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, e != null ? e.getMessage() : msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Shows the toast on the calling thread, so this is meant for calls from the UI thread; a
     * failure is passed to traceException.
     */
    public void toastFromUI(@NonNull final String msg, @NonNull final Context context, final int gravity) {
        try {
            final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        } catch (final Exception e) {
            traceException("", e.getMessage(), e);
        }
    }
}
