/*
 * Shows and edits a modem's common settings in one Android fragment: two SIM cards, the RS-485
 * baud rate, timezone and SNTP server, two digital inputs, a BLE flag, eight slave-device entries
 * and a pressure sensor. onActivityCreated finds the views, fills the spinner item lists,
 * subscribes to a settings LiveData picked by mOpenFileUse and attaches listeners. Each new
 * settings value replaces mSettingsInstance, and the update methods copy it into the views while
 * holding mIsUpdating true, so listener callbacks raised meanwhile return without writing back.
 * Listeners write user edits straight into mSettingsInstance's fields. The selected SIM, input and
 * device indexes live in ContextProvider's mSettingsDataCommon, not in this fragment.
 */
package ru.vellevik.ast.ui.settings.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Settings_Slaves;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.common.EnumIntAdapterItem;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

/**
 * Fragment inflating fragment_settings_common. Build it through newInstance so the item number and
 * the data-source choice travel in the arguments Bundle that onCreate reads.
 */
public class SettingsFragmentCommon extends Fragment {
    /**
     * Log tag passed to Tracer in every catch block of this class.
     */
    public static final String TAG = SettingsFragmentCommon.class.getSimpleName();
    private static final String ARG_ITEMNUMBER = "item_number";

    private View mRootView;
    private int mItemNumber;
    /**
     * Model being edited. It starts as an empty ModemDevice_Settings so listeners have an object
     * to write into before the first LiveData value arrives. setModemSettingsInstance replaces it,
     * and later edits go into whichever object is current at that moment.
     */
    private ModemDevice_Settings mSettingsInstance = new ModemDevice_Settings();

    private ScrollView mScroller;

    private Switch mSwitchSimActive;
    private TextView mTextSimActive;
    private EditText mEditTextApn;
    private EditText mEditTextLogin;
    private EditText mEditTextPassword;
    private Button mButtonSim1;
    private Button mButtonSim2;

    private Spinner mSpinnerRS485BaudRate;

    private Spinner mSpinnerSNTPTimezone;
    private EditText mEditTextSNTPUrl;
    private EditText mEditTextSNTPPort;

    private Button mButtonDInput1;
    private Button mButtonDInput2;
    private Spinner mSpinnerDInputType;
    private EditText mEditDInputTout;
    private CheckBox mCheckDInputConnectAbonent1On;
    private CheckBox mCheckDInputConnectAbonent2On;
    private CheckBox mCheckDInputConnectAbonent1Off;
    private CheckBox mCheckDInputConnectAbonent2Off;
    private Spinner mSpinnerPSensorType;

    private CardView mBluetoothContainer;

    private Switch mSwitchBleConstWork;
    private TextView mTextBleConstWork;

    private Button mButtonDev1;
    private Button mButtonDev2;
    private Button mButtonDev3;
    private Button mButtonDev4;
    private Button mButtonDev5;
    private Button mButtonDev6;
    private Button mButtonDev7;
    private Button mButtonDev8;

    private Spinner mSpinnerDevType;
    private EditText mEditTextDevAddr;
    private Spinner mSpinnerDevProt;

    private CardView mPSensorContainer;
    private Switch mPSensorInUse;
    private EditText mPSensorReadPeriod;
    private EditText mPSensorConfTime;
    private EditText mPSensorLowThreshold;
    private EditText mPSensorHighThreshold;
    private CheckBox mPSensorConnect1Low;
    private CheckBox mPSensorConnect1High;
    private CheckBox mPSensorConnect2Low;
    private CheckBox mPSensorConnect2High;

    /**
     * Item lists backing the enum spinners. A spinner position indexes into its list, and the
     * item's mValue is what gets stored in the model. The order of additions therefore decides
     * which position maps to which stored value.
     */
    List<EnumIntAdapterItem> listSNTPTimezone = new ArrayList<EnumIntAdapterItem>();
    List<EnumIntAdapterItem> listDInputType = new ArrayList<EnumIntAdapterItem>();
    List<EnumIntAdapterItem> listDevType = new ArrayList<EnumIntAdapterItem>();
    List<EnumIntAdapterItem> listDevProto = new ArrayList<EnumIntAdapterItem>();
    List<EnumIntAdapterItem> listPSensorType = new ArrayList<EnumIntAdapterItem>();
    /**
     * The eight device buttons in order. A button's index in this list is the value kept in
     * mDevSelected, and the list size is the upper bound in every mDevSelected range check.
     */
    List<Button> devButtonsArray = new ArrayList<Button>();

    /**
     * One listener shared by all device buttons. It is created in onActivityCreated and forwards
     * the clicked view to onDevButtonSelected.
     */
    private View.OnClickListener mButtonDevClickListener = null;
    /**
     * Re-entrancy guard, true while an update method writes model values into the views. Every
     * listener that writes to the model returns early while it is set, so filling a field from
     * code neither feeds the value back into the model nor starts another redraw.
     */
    private boolean mIsUpdating = false;

    private static final String ARG_OPEN_FILE_USE = "open_file_use";
    /**
     * 0 binds the page to getSettingsWData and getVersionData; any other value binds it to
     * getSettingsOData and getVersionOData. The same choice is repeated in updatePSensorData for
     * the version value.
     */
    private int mOpenFileUse = 0;

    public SettingsFragmentCommon() {
        // Required empty public constructor
    }

    /**
     * A null argument is ignored. A null value from the LiveData therefore keeps the previous
     * model, and the observer still redraws all sections from it.
     */
    public void setModemSettingsInstance(ModemDevice_Settings settings) {
        if (settings != null) {
            mSettingsInstance = settings;
        }
    }

    /**
     * Stores both values in the arguments Bundle, which the framework keeps when it recreates the
     * fragment; onCreate reads them back. A fragment built with the plain constructor has no
     * arguments, so mOpenFileUse stays 0 and the W data is used.
     */
    public static SettingsFragmentCommon newInstance(int itemNumber, int openFileUse) {
        SettingsFragmentCommon fragment = new SettingsFragmentCommon();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        args.putInt(ARG_OPEN_FILE_USE, openFileUse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave mItemNumber and mOpenFileUse at their default of 0.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
            mOpenFileUse = getArguments().getInt(ARG_OPEN_FILE_USE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept because onActivityCreated looks up every child view from it.
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_settings_common, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All view lookup, adapter setup and listener wiring happens here, after onCreateView has
        // produced mRootView. The listeners and update methods below assume every view field
        // assigned in this method is non-null.
        super.onActivityCreated(savedInstanceState);

        mScroller = mRootView.findViewById(R.id.scrollView);

        mSwitchSimActive = mRootView.findViewById(R.id.switchSimActive);
        mTextSimActive = mRootView.findViewById(R.id.textSimActive);
        mEditTextApn = mRootView.findViewById(R.id.editTextApn);
        mEditTextLogin = mRootView.findViewById(R.id.editTextLogin);
        mEditTextPassword = mRootView.findViewById(R.id.editTextPassword);
        mButtonSim1 = mRootView.findViewById(R.id.buttonSim1);
        mButtonSim2 = mRootView.findViewById(R.id.buttonSim2);

        mSpinnerRS485BaudRate = mRootView.findViewById(R.id.spinnerRS485BaudRate);
        // The baud-rate spinner stores its position, not the rate. Position 0 is 1200 and position
        // 7 is 115200. Picking 9600 writes 3 to _baudRate, and updateRS485Data later selects
        // position _baudRate back.
        List<String> list = new ArrayList<String>();
        list.add(Integer.toString(1200)); //0
        list.add(Integer.toString(2400)); //1
        list.add(Integer.toString(4800)); //2
        list.add(Integer.toString(9600)); //3
        list.add(Integer.toString(19200)); //4
        list.add(Integer.toString(38400)); //5
        list.add(Integer.toString(57600)); //6
        list.add(Integer.toString(115200)); //7
        // The spinner adapters all use the spinner_item layout. ArrayAdapter shows each item
        // through its toString, so that method decides the visible label of an EnumIntAdapterItem.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
        mSpinnerRS485BaudRate.setAdapter(dataAdapter);

        mSpinnerSNTPTimezone = mRootView.findViewById(R.id.spinnerSNTPTimezone);
        // Each list is cleared before filling so that running this method again on the same
        // fragment does not add the items twice. Timezone value v sits at position v + 12; for
        // example UTC 3 is position 15 and UTC is position 12.
        listSNTPTimezone.clear();
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -12", -12));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -11", -11));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -10", -10));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -9", -9));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -8", -8));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -7", -7));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -6", -6));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -5", -5));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -4", -4));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -3", -3));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -2", -2));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC -1", -1));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC", 0));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 1", 1));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 2", 2));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 3", 3));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 4", 4));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 5", 5));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 6", 6));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 7", 7));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 8", 8));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 9", 9));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 10", 10));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 11", 11));
        listSNTPTimezone.add(new EnumIntAdapterItem("UTC 12", 12));
        ArrayAdapter<EnumIntAdapterItem> dataAdapterSNTPTimezone = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listSNTPTimezone);
        mSpinnerSNTPTimezone.setAdapter(dataAdapterSNTPTimezone);

        mEditTextSNTPUrl = mRootView.findViewById(R.id.editSNTPUrl);
        mEditTextSNTPPort = mRootView.findViewById(R.id.editSNTPPort);

        mButtonDInput1 = mRootView.findViewById(R.id.buttonDInput1);
        mButtonDInput2 = mRootView.findViewById(R.id.buttonDInput2);
        mSpinnerDInputType = mRootView.findViewById(R.id.spinnerDInputType);
        listDInputType.clear();
        // Input type values 0 and 1 correspond to a cleared or set bit for the selected input in
        // _dpLevels.
        listDInputType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_dinputs_dinput_type_nr), 0));
        listDInputType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_dinputs_dinput_type_nz), 1));
        ArrayAdapter<EnumIntAdapterItem> dataAdapterDInputType = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listDInputType);
        mSpinnerDInputType.setAdapter(dataAdapterDInputType);
        mEditDInputTout = mRootView.findViewById(R.id.editDInputTout);
        mCheckDInputConnectAbonent1On = mRootView.findViewById(R.id.checkDInputConnectServer1On);
        mCheckDInputConnectAbonent2On = mRootView.findViewById(R.id.checkDInputConnectServer2On);
        mCheckDInputConnectAbonent1Off = mRootView.findViewById(R.id.checkDInputConnectServer1Off);
        mCheckDInputConnectAbonent2Off = mRootView.findViewById(R.id.checkDInputConnectServer2Off);
        mSpinnerPSensorType = mRootView.findViewById(R.id.spinnerPSensorType);
        listPSensorType.clear();
        // Pressure-sensor types carry values 0 and 1. The spinner listener stores the chosen value
        // in _pSensType, and updateDInputsData matches it back.
        listPSensorType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_psensor_type_sdv), 0));
        listPSensorType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_psensor_type_piezus), 1));
        ArrayAdapter<EnumIntAdapterItem> dataAdapterPSensorType = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listPSensorType);
        mSpinnerPSensorType.setAdapter(dataAdapterPSensorType);

        mSwitchBleConstWork = mRootView.findViewById(R.id.switchBleConstWork);
        mTextBleConstWork = mRootView.findViewById(R.id.textBleConstWork);

        // Buttons are added in the order buttonDev1 to buttonDev8, so list index 0 is buttonDev1
        // and index 7 is buttonDev8.
        devButtonsArray.clear();
        mButtonDev1 = mRootView.findViewById(R.id.buttonDev1);
        devButtonsArray.add(mButtonDev1);
        mButtonDev2 = mRootView.findViewById(R.id.buttonDev2);
        devButtonsArray.add(mButtonDev2);
        mButtonDev3 = mRootView.findViewById(R.id.buttonDev3);
        devButtonsArray.add(mButtonDev3);
        mButtonDev4 = mRootView.findViewById(R.id.buttonDev4);
        devButtonsArray.add(mButtonDev4);
        mButtonDev5 = mRootView.findViewById(R.id.buttonDev5);
        devButtonsArray.add(mButtonDev5);
        mButtonDev6 = mRootView.findViewById(R.id.buttonDev6);
        devButtonsArray.add(mButtonDev6);
        mButtonDev7 = mRootView.findViewById(R.id.buttonDev7);
        devButtonsArray.add(mButtonDev7);
        mButtonDev8 = mRootView.findViewById(R.id.buttonDev8);
        devButtonsArray.add(mButtonDev8);
        mSpinnerDevType = mRootView.findViewById(R.id.spinnerDevType);
        mEditTextDevAddr = mRootView.findViewById(R.id.editDevAddress);
        mSpinnerDevProt = mRootView.findViewById(R.id.spinnerDevProto);
        listDevType.clear();
        // Device type and protocol items carry the ModemDevice_Slave constants as values.
        // updateDevData matches the stored Type and Prot against them and falls back to the first
        // item, the none entry, when nothing matches.
        listDevType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_type_none), ModemDevice_Settings_Slaves.ModemDevice_Slave.none_slave));
        listDevType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_type_piterflow), ModemDevice_Settings_Slaves.ModemDevice_Slave.piterflow_slave));
        listDevType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_type_tv7), ModemDevice_Settings_Slaves.ModemDevice_Slave.tv7_slave));
        listDevType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_type_adi), ModemDevice_Settings_Slaves.ModemDevice_Slave.adi_slave));
        listDevType.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_type_other), ModemDevice_Settings_Slaves.ModemDevice_Slave.other_slave));
        ArrayAdapter<EnumIntAdapterItem> dataAdapterDevType = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listDevType);
        mSpinnerDevType.setAdapter(dataAdapterDevType);
        listDevProto.clear();
        listDevProto.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_proto_none), ModemDevice_Settings_Slaves.ModemDevice_Slave.none_slaveprot));
        listDevProto.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_proto_modbus_rtu), ModemDevice_Settings_Slaves.ModemDevice_Slave.modbus_rtu_slaveprot));
        listDevProto.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_devlist_proto_modbus_ascii), ModemDevice_Settings_Slaves.ModemDevice_Slave.modbus_ascii_slaveprot));
        ArrayAdapter<EnumIntAdapterItem> dataAdapterProtocol = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listDevProto);
        mSpinnerDevProt.setAdapter(dataAdapterProtocol);

        mBluetoothContainer = mRootView.findViewById(R.id.bluetoothContainer);
        // The Bluetooth card is set to GONE here and is not made visible anywhere else in this
        // class. Its switch is still bound below and kept in sync by updateBLEData.
        mBluetoothContainer.setVisibility(View.GONE);

        mPSensorContainer = mRootView.findViewById(R.id.psensorContainer);
        // Pressure-sensor views are looked up inside their own card. updatePSensorData sets that
        // card's visibility from the device version data.
        mPSensorInUse = mPSensorContainer.findViewById(R.id.switchPSensorInUse);
        mPSensorReadPeriod = mPSensorContainer.findViewById(R.id.editPSensReadPeriod);
        mPSensorConfTime = mPSensorContainer.findViewById(R.id.editPSensConfTime);
        mPSensorLowThreshold = mPSensorContainer.findViewById(R.id.editPSensThresholdLow);
        mPSensorHighThreshold = mPSensorContainer.findViewById(R.id.editPSensThresholdHigh);
        mPSensorConnect1Low = mPSensorContainer.findViewById(R.id.checkPSensConnectAbonent1Low);
        mPSensorConnect1High = mPSensorContainer.findViewById(R.id.checkPSensConnectAbonent1High);
        mPSensorConnect2Low = mPSensorContainer.findViewById(R.id.checkPSensConnectAbonent2Low);
        mPSensorConnect2High = mPSensorContainer.findViewById(R.id.checkPSensConnectAbonent2High);

        // Length caps on the text fields: 23 for the APN, 11 for login and password, and 31 for
        // the SNTP URL. The watchers below apply the same limits to the strings they store.
        mEditTextApn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(23)});
        mEditTextLogin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        mEditTextPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        mEditTextSNTPUrl.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31)});

        try {
            MutableLiveData<ModemDevice_Settings> settingsData;
            // mOpenFileUse picks which settings and version LiveData pair feeds this page.
            // updatePSensorData reads the version value from the same pair.
            if (mOpenFileUse == 0) {
                settingsData = ContextProvider.getInstance().getSettingsWData();
                ContextProvider.getInstance().getVersionData();
            } else {
                settingsData = ContextProvider.getInstance().getSettingsOData();
                ContextProvider.getInstance().getVersionOData();
            }

            // Observing with the view lifecycle owner stops callbacks once the view is destroyed.
            // Each value replaces the model and then redraws every section. The getContext check
            // skips the redraw when the fragment is not attached, because several update methods
            // fetch colors and resources through it.
            settingsData.observe(getViewLifecycleOwner(), new Observer<ModemDevice_Settings>() {
                @Override
                public void onChanged(ModemDevice_Settings modemDeviceSettings) {
                    setModemSettingsInstance(modemDeviceSettings);
                    if (getContext() != null) {
                        updateSIMData();
                        updateRS485Data();
                        updateDateTimeData();
                        updateDInputsData();
                        updateBLEData();
                        updateDevData();
                        updatePSensorData();
                    }
                }
            });
        } catch (Exception e) {
            // A failure while subscribing is only logged. The page then keeps the empty starting
            // model, and the listeners edit that object.
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }

        // The SIM tab buttons only change the shared index and redraw the section. The switch and
        // the text fields below always edit the _sim entry at that index.
        mButtonSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int simSelectedIndex = 0;
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                settingsData.mSIMSelected = simSelectedIndex;
                updateSIMData();
            }
        });
        mButtonSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int simSelectedIndex = 1;
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                settingsData.mSIMSelected = simSelectedIndex;
                updateSIMData();
            }
        });
        // Flips _active between 0 and 1 instead of reading the switch state, then redraws so the
        // switch shows the model value. updateSIMData shows any positive _active as on, so a
        // stored 2 becomes 0 after one click.
        mSwitchSimActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                ModemDevice_Settings.ModemDevice_Settings_SIMCard selectedSIM = mSettingsInstance._sim[settingsData.mSIMSelected];
                selectedSIM._active = (selectedSIM._active == 0 ? 1 : 0);
                updateSIMData();
            }
        });
        // Only afterTextChanged does work. Text of 24 or more characters is cut to its first 23
        // and a toast reports the limit. updateSIMData then rewrites the field, which fires this
        // watcher again with mIsUpdating set, so that call returns at once. Shorter text is stored
        // as typed; for example a 30-character APN is stored as its first 23 characters.
        mEditTextApn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    if (mIsUpdating == true)
                        return;
                    ModemDevice_Settings.ModemDevice_Settings_SIMCard selectedSIM = mSettingsInstance._sim[settingsData.mSIMSelected];
                    String editText = editable.toString();
                    if (editText.length() >= 24) {
                        int corrCount = 23;
                        String editTextCorr = editText.substring(0, corrCount);
                        // The toast text is toast_string_was_cut formatted with the kept length,
                        // here 23, using the default locale.
                        String strForToast = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), corrCount);
                        Tracer.get().toastFromUI(strForToast, getActivity(), Gravity.BOTTOM);
                        selectedSIM._apn = editTextCorr;
                        updateSIMData();
                    }
                    else
                        selectedSIM._apn = editText;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // Same scheme as the APN watcher with a limit of 11: login text of 12 or more characters
        // is stored as its first 11, with a toast and a redraw of the SIM section.
        mEditTextLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    if (mIsUpdating == true)
                        return;
                    ModemDevice_Settings.ModemDevice_Settings_SIMCard selectedSIM = mSettingsInstance._sim[settingsData.mSIMSelected];
                    String editText = editable.toString();
                    if (editText.length() >= 12) {
                        int corrCount = 11;
                        String editTextCorr = editText.substring(0, corrCount);
                        String strForToast = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), corrCount);
                        Tracer.get().toastFromUI(strForToast, getActivity(), Gravity.BOTTOM);
                        selectedSIM._login = editTextCorr;
                        updateSIMData();
                    }
                    else
                        selectedSIM._login = editText;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // Password follows the login rule. Twelve or more characters are cut to 11, stored in the
        // selected SIM entry, and the field is rewritten through updateSIMData.
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    if (mIsUpdating == true)
                        return;
                    ModemDevice_Settings.ModemDevice_Settings_SIMCard selectedSIM = mSettingsInstance._sim[settingsData.mSIMSelected];
                    String editText = editable.toString();
                    if (editText.length() >= 12) {
                        int corrCount = 11;
                        String editTextCorr = editText.substring(0, corrCount);
                        String strForToast = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), corrCount);
                        Tracer.get().toastFromUI(strForToast, getActivity(), Gravity.BOTTOM);
                        selectedSIM._password = editTextCorr;
                        updateSIMData();
                    }
                    else
                        selectedSIM._password = editText;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // Writes the raw spinner position as the baud-rate code, following the order of the baud
        // list built above.
        mSpinnerRS485BaudRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mIsUpdating == true)
                        return;
                    mSettingsInstance._rs485._baudRate = position;
                } catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Stores the item's mValue, the UTC offset in hours. Position 0 writes -12, position 12
        // writes 0, and position 24 writes 12.
        mSpinnerSNTPTimezone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mIsUpdating == true)
                        return;
                    mSettingsInstance._system._timezone = listSNTPTimezone.get(position).mValue;
                } catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Limit 31: text of 32 or more characters is cut, stored, and shown again through
        // updateDateTimeData. That call also rewrites the timezone selection and the port field
        // from the model.
        mEditTextSNTPUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    String editText = editable.toString();
                    if (editText.length() >= 32) {
                        int corrCount = 31;
                        String editTextCorr = editText.substring(0, corrCount);
                        String strForToast = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), corrCount);
                        Tracer.get().toastFromUI(strForToast, getActivity(), Gravity.BOTTOM);
                        mSettingsInstance._sntpServer._url = editTextCorr;
                        updateDateTimeData();
                    }
                    else
                        mSettingsInstance._sntpServer._url = editText;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // Empty text stores port 0 and shows a prompt toast. Text that Integer.parseInt rejects
        // throws before the assignment, so the model keeps its previous port and the exception is
        // only logged.
        mEditTextSNTPPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    String text = editable.toString();
                    int value = 0;
                    if (!text.isEmpty()) {
                        value = Integer.parseInt(text);
                        mSettingsInstance._sntpServer._port = value;
                    }
                    else {
                        mSettingsInstance._sntpServer._port = 0;
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // The input tab buttons set mDInputSelected. Every input control below uses that index as
        // a bit position or to choose between the two timeout fields.
        mButtonDInput1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dInputSelectedIndex = 0;
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                settingsData.mDInputSelected = dInputSelectedIndex;
                updateDInputsData();
            }
        });
        mButtonDInput2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dInputSelectedIndex = 1;
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                settingsData.mDInputSelected = dInputSelectedIndex;
                updateDInputsData();
            }
        });
        // _dpLevels keeps one bit per input. Value 1 sets bit mDInputSelected and value 0 clears
        // it; for example choosing value 1 for the second input ORs in mask 2, and choosing 0 for
        // the first input clears mask 1.
        mSpinnerDInputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mIsUpdating == true)
                        return;
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    int selectedItemValue = listDInputType.get(position).mValue;
                    if (selectedItemValue == 0)
                        mSettingsInstance._inputs._dpLevels &= ~(1 << settingsData.mDInputSelected);
                    else
                        mSettingsInstance._inputs._dpLevels |= (1 << settingsData.mDInputSelected);
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerPSensorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mIsUpdating == true)
                        return;
                    // Stores the chosen type value directly. The spinner is enabled only while the
                    // first input is taken by the pressure sensor, as set in updateDInputsData.
                    mSettingsInstance._inputs._pSensType = listPSensorType.get(position).mValue;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Empty text stores 0 for the selected input and shows a prompt toast. Index 0 writes
        // _dp1ConfTout and index 1 writes _dp2ConfTout; any other index matches no case and writes
        // nothing.
        mEditDInputTout.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    String text = editable.toString();
                    int value = 0;
                    if (!text.isEmpty()) {
                        value = Integer.parseInt(text);
                    }
                    else
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    switch (settingsData.mDInputSelected) {
                        case 0: mSettingsInstance._inputs._dp1ConfTout = value; break;
                        case 1: mSettingsInstance._inputs._dp2ConfTout = value; break;
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // The connect masks hold Abonent1 bits at 0 plus the input index and Abonent2 bits at 4
        // plus the input index. With two inputs that uses bits 0, 1, 4 and 5. First input with
        // Abonent1 is mask 1.
        mCheckDInputConnectAbonent1On.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mCheckDInputConnectAbonent1On.isChecked())
                    mSettingsInstance._inputs._dpConnectOn |= (1 << (0 + settingsData.mDInputSelected));
                else
                    mSettingsInstance._inputs._dpConnectOn &= ~(1 << (0 + settingsData.mDInputSelected));
            }
        });
        // Abonent2 adds offset 4. For the second input this is bit 5, mask 0x20; for the first
        // input it is bit 4, mask 0x10.
        mCheckDInputConnectAbonent2On.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mCheckDInputConnectAbonent2On.isChecked())
                    mSettingsInstance._inputs._dpConnectOn |= (1 << (4 + settingsData.mDInputSelected));
                else
                    mSettingsInstance._inputs._dpConnectOn &= ~(1 << (4 + settingsData.mDInputSelected));
            }
        });
        // _dpConnectOff uses the same bit layout as _dpConnectOn, so updateDInputsData reads both
        // with the same shifts.
        mCheckDInputConnectAbonent1Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mCheckDInputConnectAbonent1Off.isChecked())
                    mSettingsInstance._inputs._dpConnectOff |= (1 << (0 + settingsData.mDInputSelected));
                else
                    mSettingsInstance._inputs._dpConnectOff &= ~(1 << (0 + settingsData.mDInputSelected));
            }
        });
        mCheckDInputConnectAbonent2Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mCheckDInputConnectAbonent2Off.isChecked())
                    mSettingsInstance._inputs._dpConnectOff |= (1 << (4 + settingsData.mDInputSelected));
                else
                    mSettingsInstance._inputs._dpConnectOff &= ~(1 << (4 + settingsData.mDInputSelected));
            }
        });

        // Bit 0 of _permissions._flags holds this switch. The OR and the AND-NOT leave all other
        // bits unchanged, and updateBLEData then reads the bit back into the switch.
        mSwitchBleConstWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mIsUpdating == true)
                        return;
                    if (mSwitchBleConstWork.isChecked())
                        mSettingsInstance._permissions._flags |= 1L;
                    else
                        mSettingsInstance._permissions._flags &= ~1L;
                    updateBLEData();
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // One listener object is set on all eight buttons. onDevButtonSelected tells them apart by
        // their position in devButtonsArray.
        mButtonDevClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDevButtonSelected(v);
            }
        };
        for (int i = 0; i < devButtonsArray.size(); i++) {
            Button devButton = devButtonsArray.get(i);
            devButton.setOnClickListener(mButtonDevClickListener);
        }

        // An mDevSelected outside 0 to 7 is reset to 0 before indexing the slave array, so in that
        // case the edit goes to the first device. Type receives the item's constant, not the
        // spinner position.
        mSpinnerDevType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mIsUpdating == true)
                        return;
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    if (settingsData.mDevSelected < 0 || settingsData.mDevSelected >= devButtonsArray.size())
                        settingsData.mDevSelected = 0;
                    ModemDevice_Settings_Slaves.ModemDevice_Slave devData = mSettingsInstance._slaves.getSlaves()[settingsData.mDevSelected];
                    devData.Type = listDevType.get(position).mValue;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same range guard and reset as the type spinner. Prot receives the protocol constant of
        // the chosen item.
        mSpinnerDevProt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mIsUpdating == true)
                        return;
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                    if (settingsData.mDevSelected < 0 || settingsData.mDevSelected >= devButtonsArray.size())
                        settingsData.mDevSelected = 0;
                    ModemDevice_Settings_Slaves.ModemDevice_Slave devData = mSettingsInstance._slaves.getSlaves()[settingsData.mDevSelected];
                    devData.Prot = listDevProto.get(position).mValue;
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The address is clamped to 0 to 255 before storing: a typed 300 stores 255 and -5 stores
        // 0. Empty text stores 0 with a prompt toast. Unparsable text throws before any write and
        // is only logged.
        mEditTextDevAddr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;

                    if (settingsData.mDevSelected < 0 || settingsData.mDevSelected >= devButtonsArray.size())
                        settingsData.mDevSelected = 0;
                    ModemDevice_Settings_Slaves.ModemDevice_Slave devData = mSettingsInstance._slaves.getSlaves()[settingsData.mDevSelected];

                    String text = editable.toString();
                    int value = 0;
                    if (!text.isEmpty()) {
                        value = Integer.parseInt(text);
                        // Проверка границ:
                        if (value < 0)
                            value = 0;
                        else if (value > 255)
                            value = 255;
                        devData.NetAddr = value;
                    }
                    else {
                        devData.NetAddr = 0;
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });

        // Sets or clears DP1_PSENS_MODE in _dp1Conf. The flag decides both whether the
        // pressure-sensor fields are enabled and whether the first digital input is blocked, so
        // both sections are redrawn after it changes.
        mPSensorInUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsUpdating == true)
                    return;
                if (mPSensorInUse.isChecked())
                    mSettingsInstance._inputs._dp1Conf |= ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE;
                else
                    mSettingsInstance._inputs._dp1Conf &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE;
                updatePSensorData();
                // Обновим настройки входов, чтобы они приняли нужную доступность:
                updateDInputsData();   // ПРИМЕЧАНИЕ: при изменении _dp1Conf!
            }
        });

        // Empty text stores 600 in _toutPMeas with a prompt toast, not 0. Text that fails to parse
        // leaves the old value, and the exception is only logged.
        mPSensorReadPeriod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    String text = editable.toString();
                    int value = 0;
                    if (!text.isEmpty()) {
                        value = Integer.parseInt(text);
                        mSettingsInstance._inputs._toutPMeas = value;
                    }
                    else {
                        mSettingsInstance._inputs._toutPMeas = 600;
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // Empty text stores 0 in _pSensConfTime and shows the prompt toast.
        mPSensorConfTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    String text = editable.toString();
                    int value = 0;
                    if (!text.isEmpty()) {
                        value = Integer.parseInt(text);
                        mSettingsInstance._inputs._pSensConfTime = value;
                    }
                    else {
                        mSettingsInstance._inputs._pSensConfTime = 0;
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // The threshold is parsed as a float. Empty text resets it to -10.0, while the high
        // threshold below resets to 10.0.
        mPSensorLowThreshold.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    String text = editable.toString();
                    float value = 0;
                    if (!text.isEmpty()) {
                        value = Float.parseFloat(text);
                        mSettingsInstance._inputs._pMeasLowLevel = value;
                    }
                    else {
                        mSettingsInstance._inputs._pMeasLowLevel = -10.0f;
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        mPSensorHighThreshold.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null)
                    return;
                try {
                    if (mIsUpdating == true)
                        return;
                    String text = editable.toString();
                    float value = 0;
                    if (!text.isEmpty()) {
                        value = Float.parseFloat(text);
                        mSettingsInstance._inputs._pMeasHighLevel = value;
                    }
                    else {
                        mSettingsInstance._inputs._pMeasHighLevel = 10.0f;
                        Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                    }
                }
                catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        });
        // Each of the four checkboxes sets or clears its own PMEAS constant in _pMeasInformer.
        // Unlike the input checkboxes, they do not depend on any selected index.
        mPSensorConnect1Low.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mPSensorConnect1Low.isChecked()) {
                    mSettingsInstance._inputs._pMeasInformer |= ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT1;
                }
                else {
                    mSettingsInstance._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT1;
                }
            }
        });
        mPSensorConnect1High.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mPSensorConnect1High.isChecked()) {
                    mSettingsInstance._inputs._pMeasInformer |= ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT1;
                }
                else {
                    mSettingsInstance._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT1;
                }
            }
        });
        mPSensorConnect2Low.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mPSensorConnect2Low.isChecked()) {
                    mSettingsInstance._inputs._pMeasInformer |= ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT2;
                }
                else {
                    mSettingsInstance._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT2;
                }
            }
        });
        mPSensorConnect2High.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
                if (mIsUpdating == true)
                    return;
                if (mPSensorConnect2High.isChecked()) {
                    mSettingsInstance._inputs._pMeasInformer |= ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT2;
                }
                else {
                    mSettingsInstance._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT2;
                }
            }
        });
    }

    /**
     * Redraws the SIM section for mSIMSelected. An index of 2 or more, for either the SIM or the
     * input, is reset to 0 first, so the lookup into _sim uses entry 0 in that case. The selected
     * tab button gets the accent color and the activated state; the other gets the darker gray.
     */
    private void updateSIMData() {
        ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
        FragmentActivity context = getActivity();
        try {
            mIsUpdating = true;
            if (settingsData.mSIMSelected >= 2) {   // Проверяем "пробиты" ли границы массива SIM-карт:
                settingsData.mSIMSelected = 0;
            }
            if (settingsData.mDInputSelected >= 2) {    // Проверяем "пробиты" ли границы массива входов:
                settingsData.mDInputSelected = 0;
            }
            // Colors come from the activity, so this method needs the fragment to be attached. The
            // observer checks getContext before calling it.
            int selectedColor = ContextCompat.getColor(context, R.color.colorAccent);
            int defaultTextColor = ContextCompat.getColor(context, R.color.colorDarkerGray);
            ModemDevice_Settings.ModemDevice_Settings_SIMCard selectedSIM = mSettingsInstance._sim[settingsData.mSIMSelected];
            if (settingsData.mSIMSelected == 0) {
                mButtonSim1.setTextColor(selectedColor);
                mButtonSim2.setTextColor(defaultTextColor);
            }
            else {
                mButtonSim1.setTextColor(defaultTextColor);
                mButtonSim2.setTextColor(selectedColor);
            }
            mButtonSim1.setActivated(settingsData.mSIMSelected == 0);
            mButtonSim2.setActivated(settingsData.mSIMSelected != 0);
            // Any positive _active shows as checked.
            if (selectedSIM._active > 0)
                mSwitchSimActive.setChecked(true);
            else
                mSwitchSimActive.setChecked(false);
            // setSelection after each setText puts the cursor at the end of the new text, so
            // typing continues after it. The TextWatchers fired by setText see mIsUpdating and
            // return.
            mEditTextApn.setText(selectedSIM._apn);
            mEditTextApn.setSelection(mEditTextApn.getText().length());
            mEditTextLogin.setText(selectedSIM._login);
            mEditTextLogin.setSelection(mEditTextLogin.getText().length());
            mEditTextPassword.setText(selectedSIM._password);
            mEditTextPassword.setSelection(mEditTextPassword.getText().length());
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            // Cleared in finally so that an exception while drawing cannot leave every listener
            // disabled.
            mIsUpdating = false;
        }
    }

    /**
     * The stored code is used directly as the spinner position, matching the order of the baud
     * list built in onActivityCreated.
     */
    private void updateRS485Data() {
        try {
            mIsUpdating = true;
            mSpinnerRS485BaudRate.setSelection(mSettingsInstance._rs485._baudRate);
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Finds the timezone item whose mValue equals _timezone; with no match, position 0 (UTC -12)
     * is shown. For example _timezone 3 selects position 15. The URL and port are then written as
     * text, the port as a decimal string.
     */
    private void updateDateTimeData() {
        try {
            mIsUpdating = true;
            int foundEntryIndex = -1;
            for (int i = 0; i < listSNTPTimezone.size(); i++) {
                if (listSNTPTimezone.get(i).mValue == mSettingsInstance._system._timezone) {
                    foundEntryIndex = i;
                    break;
                }
            }
            if (foundEntryIndex != -1)
                mSpinnerSNTPTimezone.setSelection(foundEntryIndex);
            else
                mSpinnerSNTPTimezone.setSelection(0);
            mEditTextSNTPUrl.setText(mSettingsInstance._sntpServer._url);
            mEditTextSNTPPort.setText(Integer.toString(mSettingsInstance._sntpServer._port));
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Redraws the input section for mDInputSelected. The input counts as blocked when _dp1Conf has
     * DP1_PSENS_MODE and the first input is selected. The type, timeout and connect controls then
     * show the stored values but are disabled. The pressure-sensor type spinner is enabled in
     * exactly that case.
     */
    private void updateDInputsData() {
        ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
        FragmentActivity context = getActivity();
        try {
            mIsUpdating = true;
            // Проверка условия блокировки входов:
            boolean dInputBlocked = false; // входы ЕСТЬ и не блокированы.
            if ((mSettingsInstance._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0 && settingsData.mDInputSelected == 0)
                dInputBlocked = true;  // входы блокированы, поскольку датчик давления ДО установлен на 1-й вход
            if (settingsData.mDInputSelected >= 2) {     // Проверяем "пробиты" ли границы массива входов:
                settingsData.mDInputSelected = 0;
            }
            int selectedColor = ContextCompat.getColor(context, R.color.colorAccent);
            int defaultTextColor = ContextCompat.getColor(context, R.color.colorDarkerGray);
            // The tab styling mirrors updateSIMData: accent color and activated state on the
            // selected input button, darker gray on the other.
            if (settingsData.mDInputSelected == 0) {
                mButtonDInput1.setTextColor(selectedColor);
                mButtonDInput2.setTextColor(defaultTextColor);
            }
            else {
                mButtonDInput1.setTextColor(defaultTextColor);
                mButtonDInput2.setTextColor(selectedColor);
            }
            mButtonDInput1.setActivated(settingsData.mDInputSelected == 0);
            mButtonDInput2.setActivated(settingsData.mDInputSelected != 0);

            // valueNr is the selected input's bit in _dpLevels. A set bit chooses the item with
            // value 1 and a clear bit the item with value 0, falling back to position 0 if neither
            // exists.
            boolean valueNr = ((mSettingsInstance._inputs._dpLevels & (1 << settingsData.mDInputSelected)) != 0);
            int foundEntryIndex = -1;
            int desiredValue = valueNr ? 1 : 0;
            for (int i = 0; i < listDInputType.size(); i++) {
                if (listDInputType.get(i).mValue == desiredValue) {
                    foundEntryIndex = i;
                    break;
                }
            }
            if (foundEntryIndex != -1)
                mSpinnerDInputType.setSelection(foundEntryIndex);
            else
                mSpinnerDInputType.setSelection(0);
            // The timeout text stays empty for an index other than 0 or 1. After the reset above,
            // only those two indexes remain.
            String inputTout = "";
            switch (settingsData.mDInputSelected) {
                case 0: inputTout = Integer.toString(mSettingsInstance._inputs._dp1ConfTout); break;
                case 1: inputTout = Integer.toString(mSettingsInstance._inputs._dp2ConfTout); break;
            }
            mEditDInputTout.setText(inputTout);

            // Read back with the same masks the checkbox listeners write: the input index for
            // Abonent1 and 4 plus the index for Abonent2. For example, the second input's Abonent2
            // checkbox shows bit 5.
            mCheckDInputConnectAbonent1On.setChecked((mSettingsInstance._inputs._dpConnectOn & (1 << (0 + settingsData.mDInputSelected))) != 0);
            mCheckDInputConnectAbonent2On.setChecked((mSettingsInstance._inputs._dpConnectOn & (1 << (4 + settingsData.mDInputSelected))) != 0);
            mCheckDInputConnectAbonent1Off.setChecked((mSettingsInstance._inputs._dpConnectOff & (1 << (0 + settingsData.mDInputSelected))) != 0);
            mCheckDInputConnectAbonent2Off.setChecked((mSettingsInstance._inputs._dpConnectOff & (1 << (4 + settingsData.mDInputSelected))) != 0);

            mSpinnerDInputType.setEnabled(!dInputBlocked);
            mEditDInputTout.setEnabled(!dInputBlocked);
            mCheckDInputConnectAbonent1On.setEnabled(!dInputBlocked);
            mCheckDInputConnectAbonent2On.setEnabled(!dInputBlocked);
            mCheckDInputConnectAbonent1Off.setEnabled(!dInputBlocked);
            mCheckDInputConnectAbonent2Off.setEnabled(!dInputBlocked);

            // Тип датчика давления доступен, только когда датчик занимает 1-й вход
            mSpinnerPSensorType.setEnabled(dInputBlocked);

            // The pressure-sensor type is matched by value, with a fallback to the first item. It
            // is refreshed here because this spinner sits in the input section.
            int foundEntryIndexPSensorType = -1;
            int desiredValuePSensorType = mSettingsInstance._inputs._pSensType;
            for (int i = 0; i < listPSensorType.size(); i++) {
                if (listPSensorType.get(i).mValue == desiredValuePSensorType) {
                    foundEntryIndexPSensorType = i;
                    break;
                }
            }
            if (foundEntryIndexPSensorType != -1)
                mSpinnerPSensorType.setSelection(foundEntryIndexPSensorType);
            else
                mSpinnerPSensorType.setSelection(0);
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Shows bit 0 of _permissions._flags on the switch, matching the mask the switch listener
     * writes.
     */
    private void updateBLEData() {
        try {
            mIsUpdating = true;
            if ((mSettingsInstance._permissions._flags & 1L) != 0L)
                mSwitchBleConstWork.setChecked(true);
            else
                mSwitchBleConstWork.setChecked(false);
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Redraws the device section for mDevSelected, reset to 0 when outside 0 to 7. Type and
     * protocol are matched by value, with a fallback to the first item. The address is shown
     * clamped to 0 to 255, and only the selected button gets the accent color.
     */
    private void updateDevData() {
        try {
            // The colors are fetched before mIsUpdating is set. A failure there skips the redraw,
            // and the finally block still clears the flag.
            FragmentActivity context = getActivity();
            int selectedColor = ContextCompat.getColor(context, R.color.colorAccent);
            int defaultTextColor = ContextCompat.getColor(context, R.color.colorDarkerGray);
            ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
            mIsUpdating = true;
            if (settingsData.mDevSelected < 0 || settingsData.mDevSelected >= devButtonsArray.size())
                settingsData.mDevSelected = 0;

            // getSlaves is indexed with the button index, so slave entry i belongs to
            // buttonDev(i+1).
            ModemDevice_Settings_Slaves.ModemDevice_Slave devData = mSettingsInstance._slaves.getSlaves()[settingsData.mDevSelected];
            int foundEntryIndex = -1;
            int desiredValue = devData.Type;
            for (int i = 0; i < listDevType.size(); i++) {
                if (listDevType.get(i).mValue == desiredValue) {
                    foundEntryIndex = i;
                    break;
                }
            }
            if (foundEntryIndex != -1)
                mSpinnerDevType.setSelection(foundEntryIndex);
            else
                mSpinnerDevType.setSelection(0);
            // Only the displayed text is clamped; devData.NetAddr itself is not changed here. A
            // stored 300 appears as 255 and stays 300 in the model until the field is edited.
            int value = devData.NetAddr;
            // Проверка границ:
            if (value < 0)
                value = 0;
            else if (value > 255)
                value = 255;
            mEditTextDevAddr.setText(Integer.toString(value));
            int foundEntryIndexProtocol = -1;
            int desiredValueProtocol = devData.Prot;
            for (int i = 0; i < listDevProto.size(); i++) {
                if (listDevProto.get(i).mValue == desiredValueProtocol) {
                    foundEntryIndexProtocol = i;
                    break;
                }
            }
            if (foundEntryIndexProtocol != -1)
                mSpinnerDevProt.setSelection(foundEntryIndexProtocol);
            else
                mSpinnerDevProt.setSelection(0);

            // Colors every button on each redraw, so the previously selected button returns to the
            // darker gray.
            for (int i = 0; i < devButtonsArray.size(); i++) {
                Button devButton = devButtonsArray.get(i);
                if (settingsData.mDevSelected == i)
                    devButton.setTextColor(selectedColor);
                else
                    devButton.setTextColor(defaultTextColor);
            }
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Finds the clicked view by identity in devButtonsArray and stores its index. A view not in
     * the list leaves mDevSelected unchanged. The section is redrawn in both cases.
     */
    private void onDevButtonSelected(View devButton) {
        ContextProvider.SettingsData_Common settingsData = ContextProvider.getInstance().mSettingsDataCommon;
        for (int i=0; i< devButtonsArray.size(); i++) {
            Button currentButton = devButtonsArray.get(i);
            if (currentButton == devButton) {
                settingsData.mDevSelected = i;
                break;
            }
        }
        updateDevData();
    }

    /**
     * Redraws the pressure-sensor card. The version value comes from the LiveData pair chosen by
     * mOpenFileUse, and ModemDevice_Version.HasPressure on it decides whether the card is shown.
     * With DP1_PSENS_MODE clear, the fields still show the stored values but are disabled.
     */
    private void updatePSensorData() {
        try {
            ModemDevice_Version versionData;
            if (mOpenFileUse == 0) {
                // getValue returns the latest value the LiveData holds, which is null if none has
                // been set yet. The value is passed to HasPressure unchanged.
                versionData = ContextProvider.getInstance().getVersionData().getValue();
            }
            else {
                versionData = ContextProvider.getInstance().getVersionOData().getValue();
            }

            mIsUpdating = true;
            // Проверка условия блокировки датчика давления:
            boolean psSensorBlocked = true; // по-умолчанию ЕСТЬ датчика давления, но нет использования
            // psSensorBlocked starts true and becomes false only when the DP1_PSENS_MODE flag is
            // set. The switch is checked in the same branch, so it and the enabled state of the
            // fields always agree.
            if ((mSettingsInstance._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0) {
                mPSensorInUse.setChecked(true);
                psSensorBlocked = false;    // датчик давления ЕСТЬ и используется
            }
            else
                mPSensorInUse.setChecked(false);
            mPSensorReadPeriod.setText(Integer.toString(mSettingsInstance._inputs._toutPMeas));
            mPSensorReadPeriod.setEnabled(!psSensorBlocked);
            mPSensorConfTime.setText(Integer.toString(mSettingsInstance._inputs._pSensConfTime));
            mPSensorConfTime.setEnabled(!psSensorBlocked);
            // Thresholds are shown with Float.toString, so the default -10.0f appears as "-10.0".
            mPSensorLowThreshold.setText(Float.toString(mSettingsInstance._inputs._pMeasLowLevel));
            mPSensorLowThreshold.setEnabled(!psSensorBlocked);
            mPSensorHighThreshold.setText(Float.toString(mSettingsInstance._inputs._pMeasHighLevel));
            mPSensorHighThreshold.setEnabled(!psSensorBlocked);
            mPSensorConnect1Low.setChecked((mSettingsInstance._inputs._pMeasInformer & ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT1) != 0);
            mPSensorConnect1Low.setEnabled(!psSensorBlocked);
            mPSensorConnect1High.setChecked((mSettingsInstance._inputs._pMeasInformer & ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT1) != 0);
            mPSensorConnect1High.setEnabled(!psSensorBlocked);
            mPSensorConnect2Low.setChecked((mSettingsInstance._inputs._pMeasInformer & ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT2) != 0);
            mPSensorConnect2Low.setEnabled(!psSensorBlocked);
            mPSensorConnect2High.setChecked((mSettingsInstance._inputs._pMeasInformer & ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT2) != 0);
            mPSensorConnect2High.setEnabled(!psSensorBlocked);

            // Visibility is set last, after all fields are filled. If anything above throws, the
            // catch skips this step and the card keeps its previous visibility.
            mPSensorContainer.setVisibility(ModemDevice_Version.HasPressure(versionData) ? View.VISIBLE : View.GONE);
        }
        catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        finally {
            mIsUpdating = false;
        }
    }

}
