/*
 * Receives link state and transfer events; ASTDeviceDriver implements it.
 */
package ru.vellevik.ast.driver;

public interface ISERIALDATAServiceBle
{
    void onDisconnected();
    void onConnecting();
    void onConnected();
    void onSending();
    void onSent();
    void onReceiving();
    void onReceived(byte[] data, int offset, int count);
}
