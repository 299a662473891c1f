/*
 * Receives dialog outcomes keyed by the caller's identifier: plain, password, or register-range
 * results.
 */
package ru.vellevik.ast;

public interface ICallingActivity
{
    void NotifyResult(String id, boolean result);

    void NotifyResult(String id, boolean result, String pass, int afterwards);

    void NotifyResult(String id, boolean result, int from, int to, int readFrom, int readTo, int afterwards);
}
