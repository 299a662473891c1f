/*
 * Keeps one driver instance that binds a BLE serial service and relays its connection and data
 * events to a reader object and to the shared status holders in ContextProvider. The UI calls
 * create, which registers a local broadcast receiver, builds the reader and tries to bind the
 * service. When binding finishes, onServiceConnected stores the service and sets this driver as
 * its notifier, so the service's callbacks (onConnected, onSent, onReceived and the others) land
 * here. Connection and transfer requests are passed on to the service or the reader. dispose
 * undoes registration and binding and clears the singleton.
 */
package ru.vellevik.ast.driver;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.util.Date;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

//===================================================================================================

public class ASTDeviceDriver implements ISERIALDATAServiceBle
{
    public final static String      TAG = ASTDeviceDriver.class.getSimpleName();
    /**
     * Set by the first create call and cleared at the end of dispose, so getInstance returns null
     * before create and after a completed dispose.
     */
    private static ASTDeviceDriver  instance = null;

    private ASTDeviceDriver(Context context)
    {
        mContext = context;
        try {

            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(EventsReceiver, makeEventsFilter() );

            // The reader must exist before startInitService, which starts its thread; a failure
            // anywhere in this block is only traced, and create still stores the partly built
            // driver.
            mReader = new ASTDeviceReader(ASTDeviceDriver.this);
            startInitService();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Later calls ignore their context and return the existing driver, so only the first context
     * is used.
     */
    public static ASTDeviceDriver create(Context context)
    {
        if (instance == null) {
            instance = new ASTDeviceDriver(context);
        } else if (Tracer.isDebug()) {
            if (instance.mService != null) {
            }
        }
        return instance;
    }

    public static ASTDeviceDriver getInstance()
    {
        return instance;
    }

    //---------------------------------------------------------------------------------------------

    private ASTDeviceReader         mReader;
    /**
     * Empty until connectBLEDevice runs; it keeps the last requested address even if that connect
     * attempt failed.
     */
    private String                  mBluetoothDeviceAddress = "";
    /**
     * Stays null until onServiceConnected runs asynchronously after binding, and becomes null
     * again on service disconnect or dispose; most calls below check it first.
     */
    private SERIALDATAServiceBle    mService;
    private Context                 mContext;
    /**
     * A compile-time constant, so getEnableDisconnectOnStop always returns false.
     */
    private static final boolean    _enableDisconnectOnStop = false;

    public boolean getEnableDisconnectOnStop() { return _enableDisconnectOnStop;     }

    //---------------------------------------------------------------------------------------------

    public boolean startInitService()
    {
        // The checks run in this order: BLE hardware, coarse location permission, Bluetooth
        // manager, and an enabled adapter. Any miss returns false without binding, and the
        // broadcast receiver below can call this method again later.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }

        // Binding only happens while no service is connected; true means binding and the reader
        // thread were started, not that the service is ready.
        if (mService == null) {

            serviceInit();
            mReader.startThread();
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs on collection and tears down the receiver and binding through dispose; its errors
        // are traced so super.finalize still runs.
        showMessage("finalize()");
        try {
            dispose();
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        super.finalize();
    }

    private void showMessage(String msg)
    {
        Tracer.get().traceCommon(TAG, msg);
    }

    //---------------------------------------------------------------------------------------------

    private void serviceInit()
    {
        Intent bindIntent = new Intent(mContext, SERIALDATAServiceBle.class);
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // mServiceConnection.
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to the service's LocalBinder, so this only works for an
            // in-process binding.
            mService = ( (SERIALDATAServiceBle.LocalBinder) service ).getService();
            mService.setINotifier( ASTDeviceDriver.this );
            showMessage("onServiceConnected");
            // An initialize failure is only logged; mService stays set, so later calls still reach
            // the service.
            if (!mService.initialize())  {
                showMessage(mContext.getResources().getString(R.string.bluetooth_unable_to_initialize));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (Tracer.isDebug())
                Tracer.get().traceException(TAG, "onServiceDisconnected", null);
            // Clearing mService lets startInitService bind again later.
            mService = null;
        }
    };

    //---------------------------------------------------------------------------------------------

    private static IntentFilter makeEventsFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        // These are plain local broadcast actions; senders must use exactly these strings for the
        // receiver to react.
        intentFilter.addAction("ACTION_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED");
        intentFilter.addAction("ACTION_BLUETOOTH_ON");
        intentFilter.addAction("ACTION_BLUETOOTH_OFF");
        return intentFilter;
    }

    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Both a newly granted permission and Bluetooth turning on retry startInitService,
            // which covers a first start that failed a check; all three actions are tested
            // independently.
            if (action.equals("ACTION_ACCESS_COARSE_LOCATION_PERMISSION_GRANTED")) {

                startInitService();
            }
            if (action.equals("ACTION_BLUETOOTH_ON")) {
                startInitService();
            }
            // Bluetooth turning off is received but triggers nothing.
            if (action.equals("ACTION_BLUETOOTH_OFF")) {
            }
        }
    };

    //---------------------------------------------------------------------------------------------

    private void dispose()
    {
        try {
            if (Tracer.isDebug()) {
                if (instance.mService == null) {
                    Tracer.get().traceException(TAG, "dispose", null);
                }
            }
            try {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(EventsReceiver);
            } catch (Exception e) {
                Tracer.get().traceException(TAG, e.getMessage().toString(), e);
            }
            // The reader is told the transport is down before unbinding, so it stops using the
            // link first.
            mReader.setTransportReady(false);
            mContext.unbindService(mServiceConnection);
            mService.stopSelf();
            mService = null;
            // Clearing the singleton lets a later create build a fresh driver; an exception
            // earlier in this block skips this line.
            instance = null;

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
        }
    }

    //---------------------------------------------------------------------------------------------

    public void connectBLEDevice(String deviceAddress)
    {
        if (mService != null) {
            try {
                // The address is stored before connecting, so getBluetoothDeviceAddress reports it
                // even if connect throws.
                mBluetoothDeviceAddress = deviceAddress;
                mService.connect(mBluetoothDeviceAddress);
            } catch (Exception e) {
                Tracer.get().traceException(TAG, e.getMessage(), e);
            }
        } else {
            Tracer.get().traceException(TAG, "mService == null", null);
        }
    }

    public void disconnect()
    {
        if (mService != null)
        {
            try {
                // The reader is marked not ready before the link is asked to disconnect, so it
                // stops sending right away.
                mReader.setTransportReady(false);
                mService.disconnect();
            } catch (Exception e) {
                Tracer.get().traceException(TAG, e.getMessage(), e);
            }
        } else {
            Tracer.get().traceException(TAG, "mService == null", null);
        }
    }

    //---------------------------------------------------------------------------------------------

    public boolean writeData(byte[] data, int offset, int count)
    {
        try {
            // Logs the wall-clock time, the count as four digits (for example 12 becomes 0012) and
            // a dump of the bytes.
            String s = String.format("[%s] Send %04d bytes : %s",
                    DateFormat.getTimeInstance().format(new Date()), count,
                    Tracer.ViewBuffer("", data, offset, count)
            );
            Tracer.get().traceCommon(TAG, s);
            // The result only says whether the write was accepted; any exception, including one
            // from a null service, yields false.
            return mService.writeDataAsync(data, offset, count);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
            return false;
        }
    }

    public String getBluetoothDeviceAddress() { return mBluetoothDeviceAddress;        }

    //---------------------------------------------------------------------------------------------

    public void writeSettings()                                         {
        // These request methods only pass a flag or operation to the reader and return at once;
        // none of them touch the service directly.
        mReader.setWriteSettings(true);
    }

    public void writeServiceCmd(ModemDevice_ServiceCmd cmdType)         {
        mReader.setWriteServiceCmd(true, cmdType);
    }

    public void firmwareUpdate()                                        {
        mReader.setFirmwareUpdate(true);
    }

    public void startEntireRegisterRead()                               {
        mReader.setReadEntireArch(true);
    }

    public void startUpdateRegisterInfo(ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation)           {
        mReader.setUpdateRegisterInfoType(operation);
    }

    public void startPartialRegisterRead1()                             {
        mReader.setReadPartialArch1(true);
    }

    public void startPartialRegisterRead2()                             {
        mReader.setReadPartialArch2(true);
    }

    public void stopRegisterRead()                                      {
        mReader.setReadArchStop(true);
    }

    public void firmwareUpdateStop()                                    {
        mReader.setFirmwareUpdateStop(true);
    }

    public boolean isInActiveConnection()
    {
        if (mService != null) {
            int iStatus = mService.getConnectionStatus();
            // Both connecting and connected count as active, so a link still being set up already
            // reports true.
            return (iStatus == SERIALDATAServiceBle.STATE_CONNECTING || iStatus == SERIALDATAServiceBle.STATE_CONNECTED);

        } else {
            return false;
        }
    }

    public void readFlowmeter()                                         {
        mReader.setReadFlowmeter(true);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onDisconnected() {
        showMessage("onDisconnected");
        // The reader is marked not ready before the status is posted, so no further sends are
        // tried on the dead link.
        mReader.setTransportReady(false);
        // The current status object is changed in place and posted back, which requires an
        // existing value in each holder.
        ContextProvider.ConnectionStatus cs = ContextProvider.getInstance().getConnectionStatus().getValue();
        cs.mProcent = -1f;
        cs.mStatus = "DisconnectedFromBleDevice";
        ContextProvider.getInstance().getConnectionStatus().postValue(cs);

        ContextProvider.ProgressStatus ps = ContextProvider.getInstance().getProgressStatus().getValue();
        // A disconnect also ends any running operation: the progress display is told to close with
        // a failed status.
        ps.mStatus = "Failed";
        ps.mClose = true;
        ps.mPercent = -1f;
        ContextProvider.getInstance().getProgressStatus().postValue(ps);
    }

    @Override
    public void onConnecting()
    {
        showMessage("onConnecting");
        ContextProvider.ConnectionStatus cs = ContextProvider.getInstance().getConnectionStatus().getValue();
        cs.mProcent = -1f;
        cs.mStatus = "ConnectingToBleDevice";
        ContextProvider.getInstance().getConnectionStatus().postValue(cs);
    }

    @Override
    public void onConnected()
    {
        showMessage("onConnected");
        // Only a successful connection marks the reader ready for transfers.
        mReader.setTransportReady(true);
        ContextProvider.ConnectionStatus cs = ContextProvider.getInstance().getConnectionStatus().getValue();
        cs.mProcent = -1f;
        cs.mStatus = "ConnectedToBleDevice";
        ContextProvider.getInstance().getConnectionStatus().postValue(cs);
    }

    @Override
    public void onSending() {
        showMessage("onSending");
    }

    @Override
    public void onSent() {
        showMessage("onSent");
        // A completed send is forwarded so the reader can continue its exchange.
        mReader.onSendCompleted();
    }

    @Override
    public void onReceiving() {
        showMessage("onReceiving");
    }

    @Override
    public void onReceived(byte[] data, int offset, int count)
    {
        showMessage("onReceived");
        // Received bytes go to the reader with the same offset and count the service passed in.
        mReader.onRecvCompleted(data, offset, count);
    }

    //---------------------------------------------------------------------------------------------

}
