/*
 * Base service that owns one GATT client connection and turns Android's GATT callbacks into calls
 * on an ISERIALDATAService notifier. Callers set the notifier, call initialize to get the adapter,
 * then connect to an address. Once connected they run discoverServices, then enableTXNotification
 * to subscribe to the TX characteristic, and writeDataChunk sends bytes to the RX characteristic.
 * Results come back asynchronously through the notifier, so each request method only reports
 * whether it was issued. mBluetoothGatt is shared by all of these methods and replaced on each
 * connect.
 */
package ru.vellevik.ast.driver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import ru.vellevik.ast.helper.Tracer;

public abstract class SERIALDATAService extends Service
{
    private static final String TAG = SERIALDATAService.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration Descriptor, written to ask the peer to push
     * value changes.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The RX service holds both characteristics: RX for writes from this side, TX for values
     * pushed by the device.
     */
    public static final UUID RX_SERVICE_UUID =  UUID.fromString("514cd95a-888d-11e9-bc42-526af7764f64");
    public static final UUID RX_CHAR_UUID =  UUID.fromString("514ce440-888d-11e9-bc42-526af7764f64");
    public static final UUID TX_CHAR_UUID =  UUID.fromString("514ce5b2-888d-11e9-bc42-526af7764f64");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Every GATT callback dereferences this, so setINotifier must be called before connect.
     */
    private ISERIALDATAService mINotifier = null;

    public void setINotifier(ISERIALDATAService notifier) {
        mINotifier = notifier;
    }

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // The status argument is not checked, and other states such as connecting or
            // disconnecting are not forwarded.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                showMessage(TAG, "onConnectionStateChange. Connected to GATT server");
                mINotifier.onGattConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                showMessage(TAG, "onConnectionStateChange. Disconnected from GATT server");
                mINotifier.onGattDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Any non-success code is logged with its value and reported as false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                showMessage(TAG, "onServicesDiscovered");
                mINotifier.onServicesDiscovered(true);
            } else {
                showMessage(TAG, "onServicesDiscovered. Received = " + status);
                mINotifier. onServicesDiscovered(false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // With the default write type each writeDataChunk gets this confirmation, passed on as
            // onWrite.
            if (status == BluetoothGatt.GATT_SUCCESS)
                mINotifier.onWrite(true, characteristic);
            else
                mINotifier.onWrite(false, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mINotifier.onRead(true, characteristic);
            } else {
                mINotifier.onRead(false, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Pushed values are reported as successful reads, so the notifier gets both pushed and
            // read data through onRead.
            mINotifier.onRead(true, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Completes the subscription started by enableTXNotification.
            if (status == BluetoothGatt.GATT_SUCCESS)
                mINotifier.onDescriptorWritten(true, descriptor);
            else
                mINotifier.onDescriptorWritten(false, descriptor);
        }
    };

    public boolean discoverServices()
    {
        showMessage(TAG, "discoverServices. Attempting to start");
        // Must succeed, with onServicesDiscovered reporting true, before getService below can find
        // the RX service.
        return mBluetoothGatt.discoverServices();
    }

    public boolean enableTXNotification()
    {
        showMessage(TAG, "enableTXNotification. Start");
        // The service and both characteristics are checked up front; any missing one is reported
        // as onServiceNotSupported.
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null)
        {
            showMessage(TAG, "Rx service not found!");
            mINotifier.onServiceNotSupported();
            return false;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            showMessage(TAG, "Tx charateristic not found!");
            mINotifier.onServiceNotSupported();
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
                showMessage(TAG, "Rx charateristic not found!");
                mINotifier.onServiceNotSupported();
                return false;
        }

        // This enables delivery on the local side only; the descriptor write below tells the peer
        // to start sending.
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(SERIALDATAService.CCCD);
        // Indications are requested, which the peer sends with acknowledgement.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);

        // True means the subscription was requested; its outcome arrives later through
        // onDescriptorWritten.
        return true;
    }

    //----------------------------------------------------------------------------------------------

    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is kept across calls, but onUnbind clears it, so initialize must run
            // again after an unbind.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                showMessage(TAG, "Unable to initialize BluetoothManager");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showMessage(TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }

        return true;
    }

    public boolean connect(final String address) {
        // Needs an adapter from initialize and a non-null address.
        if (mBluetoothAdapter == null || address == null) {
            showMessage(TAG, "BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            showMessage(TAG, "Device not found.  Unable to connect");
            return false;
        }
        // Any previous connection is disconnected and closed first so only one GATT client stays
        // open; errors from that are ignored.
        if (mBluetoothGatt != null) {
            try { mBluetoothGatt.disconnect();
            } catch (Exception e) { }
            try { mBluetoothGatt.close();
            } catch (Exception e) { }
        }
        // autoConnect is false, so this is a direct connection attempt; it returns at once and the
        // outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        showMessage(TAG, "Trying to create a new connection");
        mBluetoothDeviceAddress = address;
        // True only means the attempt was started.
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            showMessage(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The GATT object is kept after disconnecting; close releases it.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null)
                return;
        showMessage(TAG, "mBluetoothGatt closed");
        // Clearing the object lets a later disconnect or close return early.
        mBluetoothDeviceAddress = null;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the adapter, so connect fails until initialize runs again.
        mBluetoothManager = null;
        mBluetoothAdapter = null;
        return super.onUnbind(intent);
    }

    //----------------------------------------------------------------------------------------------

    public void showMessage(String tag, String message) {
        Tracer.get().traceCommon(tag, message);
    }

    public void writeDataChunk(byte[] chunk)
    {
        // The chunk is sent as one characteristic write; this method does not split it, so the
        // caller sizes the chunk.
        showMessage(TAG, Tracer.ViewBuffer("Write data chunk: ", chunk, chunk.length) );

        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage(TAG, "Rx service not found!");
            mINotifier.onServiceNotSupported();
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            showMessage(TAG, "Rx charateristic not found!");
            mINotifier.onServiceNotSupported();
            return;
        }
        RxChar.setValue(chunk);
        // Default type is write with response, which triggers onCharacteristicWrite and then
        // onWrite.
        RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

        // Whether the write was queued is only logged and not returned to the caller.
        showMessage(TAG, "Write data chunk - status = " + status);
    }

}
