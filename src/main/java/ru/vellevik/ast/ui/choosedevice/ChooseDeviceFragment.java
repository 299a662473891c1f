/*
 * Lets the user search for nearby BLE devices, lists them with signal strength and connection
 * state, and starts or cancels a connection through ASTDeviceDriver. onCreateView takes the device
 * list and RSSI map from ContextProvider, and onActivityCreated wires the views, gets the
 * Bluetooth manager, adapter and scanner, and subscribes to the view model's connection status.
 * startSearch clears the list and calls scanLeDevices, which posts a timed stop and starts a scan
 * whose callback feeds addDevice, while DeviceAdapter draws rows from the same list and map.
 * Status updates change the status label, the matching row and which of the search or disconnect
 * containers is visible; pause, stop and destroy all stop scanning.
 */
package ru.vellevik.ast.ui.choosedevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.context.BleDeviceInfo;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.driver.ASTDeviceDriver;
import ru.vellevik.ast.helper.Helper;
import ru.vellevik.ast.helper.Tracer;

/**
 * Экран поиска BLE-устройств и подключения к выбранному устройству
 */
public class ChooseDeviceFragment extends Fragment {

    /**
     * Fetched lazily by requestBluetoothScanner and then kept; while it is null, scanLeDevices and
     * a row tap both return before scanning or connecting.
     */
    private BluetoothLeScanner mBluetoothLeScanner = null;
    /**
     * Set once in onActivityCreated; it stays null when the device lacks BLE or the service is
     * unavailable, and every scan or connect entry point then returns early.
     */
    private BluetoothManager mBluetoothManager = null;
    /**
     * Taken from mBluetoothManager; a null value makes scanLeDevices and row taps return early,
     * and it must be non-null before requestBluetoothScanner runs.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private TextView mTextViewConnectionStatus = null;
    /**
     * Inflated in onCreateView and searched by onActivityCreated for every child view, so that
     * wiring depends on onCreateView having run first.
     */
    private View mRootView;

    private ImageView mImageBluetooth = null;
    /**
     * Visible only while the device list is empty; its visibility is worked out again when a scan
     * starts or stops and after each accepted scan result.
     */
    private LinearLayout mPromptContainer = null;
    private Button mSearchButton;
    private Button mCancelButton;
    /**
     * Toggled together with mDisconnectContainer by the status observer, so exactly one of the two
     * is visible after any non-null status.
     */
    private LinearLayout mSearchContainer;
    private LinearLayout mDisconnectContainer;
    private Button mDisconnectButton;

    /**
     * Created in onCreateView, so it is bound to the main looper and the delayed scan stop can
     * touch views.
     */
    private Handler mHandler;
    private boolean mScanning;

    /**
     * Backs DeviceAdapter, and row positions index straight into it; startSearch empties it and
     * addDevice appends to it.
     */
    private List<BleDeviceInfo> mDevicesArray;
    /**
     * Latest RSSI per device address string; startSearch does not clear it, so entries from
     * earlier searches stay until the same address is seen again.
     */
    private Map<String, Integer> mDevRssiValues;
    private ListView mListDevices;
    private DeviceAdapter mDeviceAdapter;

    /**
     * Request code that links the enable-Bluetooth intent to its branch in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Passed to postDelayed in scanLeDevices as milliseconds, so each started scan ends on its own
     * unless it is stopped sooner.
     */
    private static final long SCAN_PERIOD = 10000;      // 10 seconds // For Bluetooth LE scan

    /**
     * Gates only the Tracer.toastFromUI calls; scanning and connecting work the same whichever
     * value it has.
     */
    private boolean mEnableDebugToasts = false;         // set FALSE in release-версии

    /**
     * When true, onScanResult also drops devices that report no name at all, not just those whose
     * name lacks the prefix.
     */
    private boolean mFilterBLE = false;                 // Отображать только устройства, с именами, начинающимися с AST

    // UUID сервиса BLE UART
    ParcelUuid mBleUartServiceUuid;

    /**
     * Tag passed to every Tracer call in this class.
     */
    public static final String TAG = ChooseDeviceFragment.class.getSimpleName();

    /**
     * Source of connection status updates, created in onActivityCreated.
     */
    private ChooseDeviceViewModel mViewModel;

    /**
     * Takes no arguments, because the fragment reads nothing from a Bundle and gets its data from
     * ContextProvider and the view model.
     */
    public static ChooseDeviceFragment newInstance() {
        return new ChooseDeviceFragment();
    }

    /**
     * Only prepares data and inflates the layout; no child view is looked up here, and all wiring
     * waits for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A Handler made without a Looper binds to the current thread's looper, the main thread
        // here, so the delayed stop runnable runs on the UI thread.
        mHandler = new Handler();

        // UUID сервиса BLE UART
        mBleUartServiceUuid = ParcelUuid.fromString(ContextProvider.BLE_UART_SERVICE_UUID);

        // Fetched before inflation so the list exists when onActivityCreated builds DeviceAdapter
        // on it.
        mDevicesArray = ContextProvider.getInstance().getBleDeviceArray();
        mDevRssiValues = ContextProvider.getInstance().getBleDeviceRssi();

        mRootView = inflater.inflate(R.layout.fragment_choose_device, container, false);

        return mRootView;
    }

    /**
     * Intent фильтр BroadcastReceiver EventsReceiver
     */
    private static IntentFilter makeEventsFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        return intentFilter;
    }

    /**
     * Широковещательный приёмник событий
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();

            } catch (Exception ex) {
                Tracer.get().traceException(TAG, ex.getMessage(), ex);
            }
        }
    };

    /**
     * The whole setup is in one try block, so an exception partway through is traced and every
     * later step (receiver, Bluetooth objects, observer, initial button state) is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // Used for the receiver registration, the BLE feature check and the Bluetooth system
            // service lookup.
            Context lContext = getContext();

            mTextViewConnectionStatus = mRootView.findViewById(R.id.text_connection_status);

            mSearchButton = mRootView.findViewById(R.id.chooseDev_buttonSearch);
            // Passes true, which startSearch forwards as skipSearchButton, so the prompt
            // container's visibility is left as is when the scan starts.
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSearch(true);
                }
            });

            mCancelButton = mRootView.findViewById(R.id.chooseDev_buttonCancel);
            // Stops the scan at once and restores the buttons; the delayed stop posted by
            // scanLeDevices stays queued and later runs the same reset again.
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    scanLeDevices(false, false);
                }
            });

            mPromptContainer = mRootView.findViewById(R.id.promptContainer);

            mImageBluetooth = mRootView.findViewById(R.id.imageBluetooth);
            // Passes false, so scanLeDevices works out the prompt's visibility again at start; the
            // list was just cleared, so the prompt stays visible until the first accepted result.
            mImageBluetooth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch(false);
                }
            });

            mSearchContainer = mRootView.findViewById(R.id.chooseDev_searchContainer);
            mDisconnectContainer = mRootView.findViewById(R.id.chooseDev_disconnectContainer);

            mDisconnectButton = mRootView.findViewById(R.id.chooseDev_buttonDisconnect);
            // Only asks the driver to disconnect; the labels, row state and containers change
            // later, when the resulting status reaches the observer.
            mDisconnectButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      ASTDeviceDriver.getInstance().disconnect();
                  }
              });


            // The adapter holds the same list object as mDevicesArray, so rows change by changing
            // that list and calling notifyDataSetChanged.
            mDeviceAdapter = new DeviceAdapter(getContext(), mDevicesArray);

            mListDevices = mRootView.findViewById(R.id.chooseDev_list);
            mListDevices.setAdapter(mDeviceAdapter);
            // Row taps either start or abort a connection, depending on the tapped device's stored
            // status.
            mListDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * Клик по строке со списке (списке BLE устройств)
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A tap does nothing at all when Bluetooth was never set up in
                        // onActivityCreated.
                        if (null == mBluetoothManager) {
                            //TODO: Necessary handle this case
                            return;
                        }
                        if (null == mBluetoothAdapter) {
                            //TODO: Necessary handle this case
                            return;
                        }

                        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently
                        // enabled, fire an intent to display a dialog asking the user to grant
                        // permission to enable it.
                        if (!mBluetoothAdapter.isEnabled()) {
                            // The tap is not retried; if the user enables Bluetooth,
                            // onActivityResult starts a fresh search and the user has to tap
                            // again.
                            requestBluetooth();
                            return;
                        }

                        // A scanner is required here because connecting first stops the running
                        // scan with it.
                        if (!requestBluetoothScanner()) {
                            return;
                        }

                        Resources res = getResources();
                        // The position can index the list directly because the adapter draws rows
                        // from this same list in order.
                        BleDeviceInfo ldev = mDevicesArray.get(position);       // выбранное BLE-устройство

                        // Only the two disconnected states start a connection and only the GATT
                        // connecting state aborts one; taps on a connected device or one in a read
                        // phase are ignored, and those are ended with the disconnect button.
                        switch (ldev.getConnectionStatus()) {
                            // Scanning is stopped first, then the driver connects by the device's
                            // address string; the delayed stop from scanLeDevices stays queued.
                            case BleDeviceInfo.DisconnectedFromBleDevice:     // устройство не подключено (GATT)
                            case BleDeviceInfo.DisconnectedFromModemDevice: {   // устройство не подключено UART
                                // отключить сканирование
                                mBluetoothLeScanner.stopScan(mLeScanCallback);
                                // подключиться
                                ASTDeviceDriver.getInstance().connectBLEDevice(ldev.mDevice.getAddress());
                            }
                            break;
                            // A tap on a device that is still connecting cancels the attempt
                            // through the driver.
                            case BleDeviceInfo.ConnectingToBleDevice: {   // осуществляется попытка подключиться к устройству (GATT)
                                // отключиться
                                ASTDeviceDriver.getInstance().disconnect();
                            }
                            break;
                            default:
                                break;

                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });


            // Регистрируем получатель широковещательных сообщений о событиях
            LocalBroadcastManager.getInstance(lContext).registerReceiver(EventsReceiver, makeEventsFilter());

            // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.
            if (!lContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Without BLE support the failure is traced and toasted, and the manager and
                // adapter stay null, so later scans and taps return early.
                String text = getResources().getString(R.string.bluetooth_le_not_supported);

                Tracer.get().traceCommon(TAG, text);
                Toast.makeText(lContext, R.string.bluetooth_le_not_supported, Toast.LENGTH_SHORT).show();
            } else {
                // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
                // BluetoothAdapter through BluetoothManager.
                mBluetoothManager = (BluetoothManager) lContext.getSystemService(Context.BLUETOOTH_SERVICE);

                if (mBluetoothManager != null) {
                    // getAdapter may return null on hardware with no Bluetooth adapter, which is
                    // handled in the else branch.
                    mBluetoothAdapter = mBluetoothManager.getAdapter();

                    if (mBluetoothAdapter != null) {
                        // Fetched now so a scan can start later; if Bluetooth is off the platform
                        // gives no scanner, and since requestBluetoothScanner retries while the
                        // field is null, a later call can still get one.
                        requestBluetoothScanner();
                    } else {
                        String text = getResources().getString(R.string.bluetooth_failed_to_get_adapter);

                        Tracer.get().traceCommon(TAG, text);
                        Toast.makeText(lContext, R.string.bluetooth_failed_to_get_adapter, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String text = getResources().getString(R.string.bluetooth_failed_to_get_manager);

                    Tracer.get().traceCommon(TAG, text);
                    Toast.makeText(lContext, R.string.bluetooth_failed_to_get_manager, Toast.LENGTH_SHORT).show();
                }
            }

            // Scoped to this fragment, so the same view model instance is returned while the
            // fragment's scope lives.
            mViewModel = new ViewModelProvider(this).get(ChooseDeviceViewModel.class);
            try {
                // Observing with the view lifecycle owner delivers updates only while the view is
                // active and removes the observer when the view is destroyed.
                mViewModel.getConnectionStatus().observe(getViewLifecycleOwner(), new Observer<ContextProvider.ConnectionStatus>() {
                    @Override
                    public void onChanged(ContextProvider.ConnectionStatus status) {
                        // Skips the update when the fragment is detached, since the branches below
                        // read resources through getContext.
                        if (getContext() != null) {

                            String _status = status.mStatus;
                            float _procent = status.mProcent;

                            if (_status != null) {
                                // True means show the disconnect container; only
                                // DisconnectedFromBleDevice, ConnectingToBleDevice and
                                // DisconnectedFromModemDevice set it false, so an unknown status
                                // keeps true while leaving the label unchanged.
                                boolean resetConnect = true;

                                // Statuses arrive as state-name strings; each independent if
                                // matches at most one name and sets the status label from a
                                // resource.
                                if (_status.equals("DisconnectedFromBleDevice")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_gattdisconnected));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = false;
                                }
                                if (_status.equals("ConnectingToBleDevice")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_connectinggatt));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    String message = getResources().getString(R.string.choose_device_connecting);
                                    String head = getResources().getString(R.string.procedure_ble_connection);
                                    // The GATT connect phase also opens a progress display through
                                    // MainActivity.onProgress at 0, which needs the host activity
                                    // to be an AppCompatActivity.
                                    MainActivity.onProgress(message, head, 0, (AppCompatActivity) getActivity());

                                    resetConnect = false;
                                }
                                if (_status.equals("ConnectedToBleDevice")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_gattconnected));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("DisconnectedFromModemDevice")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_devicedisconnected));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = false;
                                }
                                if (_status.equals("ConnectingToModemDevice")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_connectingdevice));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("ConnectedToModemDevice")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_deviceconnected));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("ReadDeviceVersion")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_readdeviceversion));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("ReadBatterySetup")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_readbatterysetup));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("ReadArchInfo")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_readarchinfo));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("ReadDeviceSettings")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_readdevicesettings));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }
                                if (_status.equals("ReadDeviceStatus")) {
                                    String _statusLine = String.format("%s", getContext().getResources().getString(R.string.connection_status_readdevicestatus));
                                    mTextViewConnectionStatus.setText(_statusLine);

                                    resetConnect = true;
                                }

                                // Runs for every non-null status, including strings none of the
                                // ifs above matched, so the row's percentage is refreshed even
                                // then.
                                updateBluetoothDeviceConnectionState(_status, _procent);        // обновляем индикатор на иконке подключаемого устройства в списке найденных устройств

                                // показываем/скрываем кнопку Отключиться
                                if (resetConnect) {
                                    mSearchContainer.setVisibility(View.GONE);
                                    mDisconnectContainer.setVisibility(View.VISIBLE);
                                }else{
                                    mSearchContainer.setVisibility(View.VISIBLE);
                                    mDisconnectContainer.setVisibility(View.GONE);
                                }

                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Only a failure while subscribing is caught here, so the initial button state
                // below still gets applied.
                Tracer.get().traceException(TAG, "onActivityCreated 1", ex);
            }

            // Initial state with no scan running: if the list is empty the prompt shows and the
            // search button is hidden, so the first search starts from the Bluetooth image; if the
            // list has rows, it is the other way round.
            mPromptContainer.setVisibility(mDevicesArray.size() > 0 ? View.GONE : View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mCancelButton.setEnabled(false);
            mSearchButton.setVisibility(mDevicesArray.size() > 0 ? View.VISIBLE : View.GONE);
            mSearchButton.setEnabled(true);

            if (mEnableDebugToasts) {
                Tracer.get().toastFromUI("onActivityCreated", getActivity(), Gravity.CENTER);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    // Проверяет включен ли GPS и предлагает включить, если выключен
    private void checkGPSisOn() {
        // Runs only above API level 28 (Android 10 and later); if the GPS provider is off, it
        // shows the prompt, and since each scan start calls it, the prompt can reappear every
        // time.
        Context lContext = getContext();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            final LocationManager manager = (LocationManager) lContext.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {

                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps();
                }
            }
        }
    }

    // Предлагает включить GPS
    private void buildAlertMessageNoGps() {
        // Builds a dialog that the back button cannot dismiss: "yes" opens the system location
        // settings and "no" just closes it; an attached activity is assumed.
        FragmentActivity activity = getActivity();
        Resources res = activity.getResources();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String message = res.getString(R.string.gps_request);
        final String CAPITAL_YES = res.getString(R.string.capital_yes);
        final String CAPITAL_NO = res.getString(R.string.capital_no);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(CAPITAL_YES, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(CAPITAL_NO, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scanning stops whenever the fragment leaves the foreground; the same call in onStop and
        // onDestroy returns early if no scanner was ever fetched.
        scanLeDevices(false, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        scanLeDevices(false, false);
    }

    @Override
    public void onDestroy() {
        // Stops scanning and unregisters the receiver registered in onActivityCreated; a failure
        // to unregister is only traced.
        super.onDestroy();

        scanLeDevices(false, false);

        // Unregister BroadcastReceiver
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(EventsReceiver);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
        }
    }

    /**
     * Запрос включения блютуза
     */
    private void requestBluetooth() {
        // Traces the state and launches the system dialog that asks to enable Bluetooth; the
        // answer comes back to onActivityResult under REQUEST_ENABLE_BT.
        String text = getResources().getString(R.string.bluetooth_not_enabled_yet);

        Tracer.get().traceCommon(TAG, text);

        // Запрос на включение пользователю
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * Запрос средства сканирования блютуз устройств
     */
    private boolean requestBluetoothScanner() {
        // Fetches the scanner only while the cached one is null and returns whether one is
        // available; callers reach it only after mBluetoothAdapter was set, since the enable
        // request itself is made only after the adapter checks pass.
        if (null == mBluetoothLeScanner) {
            Context lContext = getContext();

            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (null == mBluetoothLeScanner) {
                String text = getResources().getString(R.string.bluetooth_failed_to_get_le_scanner);

                Tracer.get().traceCommon(TAG, text);

                return false;
            }
        }

        return true;
    }

    /**
     * With enable true it checks manager, adapter, enabled state and scanner in that order, queues
     * a timed stop, checks GPS, starts a low-latency scan and shows only the cancel button; with
     * enable false it stops the scan and restores the idle buttons. skipSearchButton only decides
     * whether the prompt's visibility is worked out again at start.
     */
    private void scanLeDevices(final boolean enable, final boolean skipSearchButton) {
        if (enable) {

            if (null == mBluetoothManager) {
                if (mEnableDebugToasts) {
                    Tracer.get().toastFromUI("mBluetoothManager == null", getActivity(), Gravity.CENTER);
                }
                return;
            }
            if (null == mBluetoothAdapter) {
                if (mEnableDebugToasts) {
                    Tracer.get().toastFromUI("mBluetoothAdapter == null", getActivity(), Gravity.CENTER);
                }
                return;
            }

            // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently
            // enabled, fire an intent to display a dialog asking the user to grant
            // permission to enable it.
            if (!mBluetoothAdapter.isEnabled()) {
                if (mEnableDebugToasts) {
                    Tracer.get().toastFromUI("request Bluetooth", getActivity(), Gravity.CENTER);
                }
                // Scanning does not wait here; if the user enables Bluetooth, onActivityResult
                // starts a new search.
                requestBluetooth();
                return;
            } else {
                if (mEnableDebugToasts) {
                    Tracer.get().toastFromUI("BluetoothAdapter enabled", getActivity(), Gravity.CENTER);
                }
            }

            if (!requestBluetoothScanner()) {
                return;
            }

            if (null == mBluetoothLeScanner) {
                if (mEnableDebugToasts) {
                    Tracer.get().toastFromUI("mBluetoothLeScanner == null", getActivity(), Gravity.CENTER);
                }
                return;
            }

            // Stops scanning after a pre-defined scan period. A stop still pending from an earlier
            // scan is dropped first, so it cannot end this one early.
            mHandler.removeCallbacksAndMessages(null);
            // The delayed runnable runs on the main thread SCAN_PERIOD milliseconds later and
            // applies the same stop and button reset as a manual stop.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothLeScanner.stopScan(mLeScanCallback);

                    mPromptContainer.setVisibility(mDevicesArray.size() > 0 ? View.GONE : View.VISIBLE);
                    mCancelButton.setVisibility(View.GONE);
                    mCancelButton.setEnabled(false);
                    mSearchButton.setVisibility(mDevicesArray.size() > 0 ? View.VISIBLE : View.GONE);
                    mSearchButton.setEnabled(true);

                    if (mEnableDebugToasts) {
                        Tracer.get().toastFromUI("Scanning completed", getActivity(), Gravity.CENTER);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;

            if (mEnableDebugToasts) {
                Tracer.get().toastFromUI("Start scanning!", getActivity(), Gravity.CENTER);
            }

            // The GPS prompt does not hold up the scan: the dialog shows while startScan runs
            // right after.
            checkGPSisOn();

            // No filters and a report delay of 0 send every advertisement straight to
            // onScanResult; name filtering, if any, happens in the callback.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanSettings lScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
            mBluetoothLeScanner.startScan(filters, lScanSettings, mLeScanCallback);

            // When true, as on the search button path, the prompt keeps its current visibility.
            if (!skipSearchButton) {
                mPromptContainer.setVisibility(mDevicesArray.size() > 0 ? View.GONE : View.VISIBLE);
            }
            // While scanning, only the cancel button is shown and enabled.
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setEnabled(true);
            mSearchButton.setVisibility(View.GONE);
            mSearchButton.setEnabled(false);

            if (mEnableDebugToasts) {
                Tracer.get().toastFromUI("Scanning started!", getActivity(), Gravity.CENTER);
            }
        } else {

            // Stopping is a no-op when Bluetooth was never set up or no scanner was fetched, so
            // the lifecycle calls can run in any state.
            if (null == mBluetoothManager) {
                //TODO: Necessary handle this case
                return;
            }
            if (null == mBluetoothAdapter) {
                //TODO: Necessary handle this case
                return;
            }
            if (null == mBluetoothLeScanner) {
                //TODO: Necessary handle this case
                return;
            }

            // A manual stop does not remove the delayed stop runnable, which still runs later.
            mScanning = false;
            mBluetoothLeScanner.stopScan(mLeScanCallback);

            mPromptContainer.setVisibility(mDevicesArray.size() > 0 ? View.GONE : View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mCancelButton.setEnabled(false);
            mSearchButton.setVisibility(mDevicesArray.size() > 0 ? View.VISIBLE : View.GONE);
            mSearchButton.setEnabled(true);
        }
    }

    /**
     * Only REQUEST_ENABLE_BT is handled: on success the result is traced and toasted,
     * ACTION_BLUETOOTH_ON is broadcast through Helper, the scanner is fetched and a fresh search
     * starts with the list cleared; on refusal the outcome is only traced.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                Context lContext = getContext();

                if (Activity.RESULT_OK == resultCode) {
                    String text = getResources().getString(R.string.bluetooth_was_turened_on);

                    Tracer.get().traceCommon(TAG, text);
                    Toast.makeText(lContext, getResources().getString(R.string.bluetooth_was_turened_on), Toast.LENGTH_SHORT).show();
                    Helper.broadcastUpdate("ACTION_BLUETOOTH_ON", lContext);

                    // The scanner may have been null while Bluetooth was off, so it is fetched
                    // again before startSearch needs it.
                    requestBluetoothScanner();      // если раньше Bluetooth был выключен, то теперь следует подключить сканнер

                    startSearch(true);
                } else {
                    String text = getResources().getString(R.string.bluetooth_failed_to_turn_on);

                    Tracer.get().traceCommon(TAG, text);
                }
                break;
            default:
                String text = getResources().getString(R.string.unexpected_request_code);

                Tracer.get().traceCommon(TAG, text);
                break;
        }
    }

    /**
     * Finds existing rows with a linear scan by address string, so each address gets at most one
     * row. For example, a first result for address X with RSSI -60 appends a row; a second with
     * -55 finds X, only the map changes, and the redraw shows "Rssi = -55".
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;

        for (int i = 0; i < mDevicesArray.size(); i++) {
            if (mDevicesArray.get(i).mDevice.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        // Stored before the branch, so new and already listed devices both record their latest
        // RSSI.
        mDevRssiValues.put(device.getAddress(), rssi);

        if (!deviceFound) {
            BleDeviceInfo deviceInfo = new BleDeviceInfo();
            deviceInfo.mDevice = device;
            mDevRssiValues.put(device.getAddress(), rssi);

            mDevicesArray.add(deviceInfo);
            // Only a new device changes the row count that the adapter reports.
            mDeviceAdapter.notifyDataSetChanged();
        } else {
            // The row set is unchanged, so the existing rows are only redrawn to pick up the new
            // RSSI, and the list keeps its rows and scroll position.
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the single row whose address equals the driver's current address, mapping the status
     * string to the matching BleDeviceInfo constant; an unmatched string keeps the old status but
     * still stores the percentage, and with no matching row nothing changes.
     */
    private void updateBluetoothDeviceConnectionState(String status, float procent) {
        try {
            String connectedDeviceBluetoothAddress = ASTDeviceDriver.getInstance().getBluetoothDeviceAddress();

            for (int i = 0; i < mDevicesArray.size(); i++) {
                BleDeviceInfo device = mDevicesArray.get(i);

                // Comparing with the device address on the left means a null address from the
                // driver simply matches no row.
                if (device.mDevice.getAddress().equals(connectedDeviceBluetoothAddress)) {

                    if (status.equals("DisconnectedFromBleDevice")) {
                        device.setConnectionStatus(BleDeviceInfo.DisconnectedFromBleDevice);      // устройство не подключено (GATT)
                    } else if (status.equals("ConnectingToBleDevice")) {
                        device.setConnectionStatus(BleDeviceInfo.ConnectingToBleDevice);      // осуществляется попытка подключиться к устройству (GATT)
                    } else if (status.equals("ConnectedToBleDevice")) {
                        device.setConnectionStatus(BleDeviceInfo.ConnectedToBleDevice);      // устройство подключено (GATT)
                    } else if (status.equals("DisconnectedFromModemDevice")) {
                        device.setConnectionStatus(BleDeviceInfo.DisconnectedFromModemDevice);      // устройство не подключено UART
                    } else if (status.equals("ConnectingToModemDevice")) {
                        device.setConnectionStatus(BleDeviceInfo.ConnectingToModemDevice);      // осуществляется попытка подключиться UART
                    } else if (status.equals("ConnectedToModemDevice")) {
                        device.setConnectionStatus(BleDeviceInfo.ConnectedToModemDevice);      // устройство подключено UART
                    } else if (status.equals("ReadDeviceVersion")) {
                        device.setConnectionStatus(BleDeviceInfo.ReadDeviceVersion);      // чтение версии устройства
                    } else if (status.equals("ReadBatterySetup")) {
                        device.setConnectionStatus(BleDeviceInfo.ReadBatterySetup);      // чтение настроек батареи
                    } else if (status.equals("ReadArchInfo")) {
                        device.setConnectionStatus(BleDeviceInfo.ReadArchInfo);      // чтение информации об архивах
                    } else if (status.equals("ReadDeviceSettings")) {
                        device.setConnectionStatus(BleDeviceInfo.ReadDeviceSettings);      // чтение настроек устройства
                    } else if (status.equals("ReadDeviceStatus")) {
                        device.setConnectionStatus(BleDeviceInfo.ReadDeviceStatus);     // чтение статуса устройства
                    }

                    // Stored for every matched row; the adapter shows it only when it is zero or
                    // more.
                    device.setProc(procent);

                    // Redraws so the row's status text and percentage reflect the new values.
                    mDeviceAdapter.notifyDataSetChanged();

                    break;
                }
            }

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Clears the rows and redraws before scanning so results from an earlier search disappear; the
     * RSSI map is kept, and the flag only reaches scanLeDevices as skipSearchButton.
     */
    private void startSearch(final boolean needResetList) {
        mDevicesArray.clear();
        mDeviceAdapter.notifyDataSetChanged();

        scanLeDevices(true, needResetList);
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Called for each advertisement, since no report delay was set; accepted devices go
        // through addDevice, which also handles repeats.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();

            device.fetchUuidsWithSdp();             // Запрос UUID сервисов устройства через SDP; результат приходит асинхронно в виде BluetoothDevice.ACTION_UUID.

            Boolean lIsAstDevice = false;
            if (mFilterBLE && device != null) {
                String lBLEDeviceName = device.getName();

                if (lBLEDeviceName != null) {
                    if (lBLEDeviceName.startsWith("AST")) {
                        lIsAstDevice = true;
                    }
                }
            }

            // With the filter off every device is added; with it on, only devices whose name
            // starts with "AST".
            if (!mFilterBLE || (mFilterBLE && lIsAstDevice)) {      // Режим отбора только устройств, с именами, начинающимися с AST, или показываем все найденные устройства
                addDevice(device, result.getRssi());

                // Hides the prompt once the first accepted device is in the list.
                mPromptContainer.setVisibility(mDevicesArray.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }

        // Failure is only traced; the UI stays in its scanning state until the delayed stop
        // runnable restores it.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Tracer.get().traceCommon("ScanCallback", "onScanFailed");
        }
    };

    /**
     * An inner class, so it reads the fragment's mDevRssiValues and getContext directly; it holds
     * the same list the fragment changes, and item ids are just positions.
     */
    class DeviceAdapter extends BaseAdapter {

        Context context;
        private List<BleDeviceInfo> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<BleDeviceInfo> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            // A recycled row is reused as is; every text and color on it is set again below, so no
            // old values carry over.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                // Inflated without a parent, so the list view supplies the row's layout params.
                vg = (ViewGroup) inflater.inflate(R.layout.one_ble_device, null);
            }

            BleDeviceInfo device = devices.get(position);

            final TextView address = vg.findViewById(R.id.address);
            final TextView paired = vg.findViewById(R.id.paired);
            final TextView rssi = vg.findViewById(R.id.rssi);
            final TextView name = vg.findViewById(R.id.name);

            updateConnectionStatus(device, address, name, paired, rssi);

            return vg;
        }

        /**
         * Builds the status label from the stored status constant and adds the percentage when it
         * is zero or more, then fills the name, address, status and RSSI views with fixed colors.
         */
        private void updateConnectionStatus(BleDeviceInfo deviceInfo, TextView address, TextView name, TextView paired, TextView rssi) {
            int iStatus = deviceInfo.getConnectionStatus();
            float proc = deviceInfo.getProc();

            // Connection status
            String statusMsg = "";
            switch (iStatus) {
                case BleDeviceInfo.DisconnectedFromBleDevice: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_gattdisconnected));
                }
                break;
                case BleDeviceInfo.ConnectingToBleDevice: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_connectinggatt));
                }
                break;
                case BleDeviceInfo.ConnectedToBleDevice: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_gattconnected));
                }
                break;
                case BleDeviceInfo.DisconnectedFromModemDevice: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_devicedisconnected));
                }
                break;
                case BleDeviceInfo.ConnectingToModemDevice: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_connectingdevice));
                }
                break;
                case BleDeviceInfo.ConnectedToModemDevice: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_deviceconnected));
                }
                break;
                case BleDeviceInfo.ReadDeviceVersion: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_readdeviceversion));
                }
                break;
                case BleDeviceInfo.ReadDeviceSettings: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_readdevicesettings));
                }
                break;
                case BleDeviceInfo.ReadDeviceStatus: {
                    statusMsg = String.format("%s", getContext().getResources().getString(R.string.ble_device_connection_status_readdevicestatus));
                }
                break;
            }
            // The float is cut to an int, so 42.7 gives "<label> [42%]", while a negative value
            // adds nothing.
            if (proc >= 0.0F) {
                statusMsg = String.format("%s [%d%s]", statusMsg, (int) proc, "%");
            }

            //Device
            BluetoothDevice mDevice = deviceInfo.mDevice;

            // RSSI
            String rssimsg = "";
            // 0 means "do not show"; when the map has no entry for the address, val is null, the
            // exception is caught and traced, and the RSSI text stays empty.
            int lRssi = 0;
            try {
                Integer val = mDevRssiValues.get(mDevice.getAddress());
                // byteValue keeps the low eight bits as a signed value, so a dBm reading such as
                // -60 comes through as -60 and is shown as "Rssi = -60".
                lRssi = val.byteValue();
            } catch (NullPointerException ex) {
                Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
            }
            if (lRssi != 0) {
                rssimsg = "Rssi = " + String.valueOf(lRssi);
            }

            // Оформляем вывод
            int MACaddressColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
            // Both colors are resolved through the adapter's context, which is the one given when
            // the adapter was created.
            int connectionStatusColor = ContextCompat.getColor(context, R.color.colorDarkerGreen);

            name.setTextColor(Color.BLACK);
            name.setText(deviceInfo.mDevice.getName());
            address.setTextColor(MACaddressColor);
            address.setText(deviceInfo.mDevice.getAddress());
            paired.setTextColor(connectionStatusColor);
            paired.setText(statusMsg);
            rssi.setTextColor(Color.DKGRAY);
            rssi.setText(rssimsg);
        }
    }
}
