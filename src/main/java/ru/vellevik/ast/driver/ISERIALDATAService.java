/*
 * Receives low-level GATT events from SERIALDATAService, each with a success flag where the
 * underlying callback has a status.
 */
package ru.vellevik.ast.driver;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface ISERIALDATAService
{
    void onGattConnected();
    void onGattDisconnected();
    void onServicesDiscovered(boolean status);
    void onServiceNotSupported();
    void onWrite(boolean status, BluetoothGattCharacteristic characteristic);
    void onRead(boolean status, BluetoothGattCharacteristic characteristic);
    void onDescriptorWritten(boolean status, BluetoothGattDescriptor descriptor);
}
