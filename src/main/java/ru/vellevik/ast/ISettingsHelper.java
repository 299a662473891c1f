/*
 * Exposes one integer setting to callers, read through getOpenFileUse.
 */
package ru.vellevik.ast;

public interface ISettingsHelper
{
    int getOpenFileUse();
}
