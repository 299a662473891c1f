/*
 * Lets one thread block with a timeout until another signals it, through a shared monitor and a
 * flag recording that a signal came.
 */
package ru.vellevik.ast.common;

import ru.vellevik.ast.helper.Tracer;

public class EventWaiter {
    public static final String TAG = EventWaiter.class.getSimpleName();
    private Object mSync = new Object();
    private boolean mNotified = false;

    /**
     * Returns the flag and clears it, so true means Interrupt ran since the last Wait; a plain
     * timeout gives false, and a timeout of 0 waits without limit.
     */
    public boolean Wait(long timeoutMillis){
        synchronized (mSync){
            boolean ret = false;
            try {
                mSync.wait(timeoutMillis);
                ret = mNotified;
                mNotified = false;
            }
            catch (InterruptedException ex) {
                Tracer.get().traceException(TAG, "Wait",ex);
            }
            return ret;
        }
    }
    public void Interrupt(){
        synchronized (mSync){
            try {
                mNotified = true;
                mSync.notify();
            } catch (Exception ex) {
                Tracer.get().traceException(TAG, "interrupt",ex);
            }
        }
    }
}
