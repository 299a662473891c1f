/*
 * Holds one scanned Bluetooth device together with its connection state and a progress value. The
 * state is an int code from the constants below. Those codes name the same stages as the string
 * names in ContextProvider.ConnectionStatus. A new instance starts disconnected with progress -1.
 */
package ru.vellevik.ast.context;

import android.bluetooth.BluetoothDevice;

public class BleDeviceInfo
{
    /**
     * Codes 0 to 2 cover the BLE link, 3 to 5 the modem link, and 6 to 10 the read steps that
     * follow a connection.
     */
    public static final int DisconnectedFromBleDevice = 0;
    public static final int ConnectingToBleDevice = 1;
    public static final int ConnectedToBleDevice = 2;
    public static final int DisconnectedFromModemDevice = 3;
    public static final int ConnectingToModemDevice = 4;
    public static final int ConnectedToModemDevice = 5;
    public static final int ReadDeviceVersion = 6;
    public static final int ReadBatterySetup = 7;
    public static final int ReadArchInfo = 8;
    public static final int ReadDeviceSettings = 9;
    public static final int ReadDeviceStatus = 10;


    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public float getProc() {
        return mProc;
    }

    public void setConnectionStatus(int connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public void setProc(float proc) {
        mProc = proc;
    }




    public BluetoothDevice mDevice;

    private int mConnectionStatus = DisconnectedFromBleDevice;

    /**
     * -1 marks progress as not yet known, matching the -1 percent that ContextProvider gives its
     * initial connection status.
     */
    private float mProc = -1f;
}
