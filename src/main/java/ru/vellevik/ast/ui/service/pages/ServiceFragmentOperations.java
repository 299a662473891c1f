/*
 * Runs the service operations page of a modem settings screen: it inflates the layout, binds the
 * command buttons and battery controls, and turns each button press into a service command. Every
 * command handler writes into the same command record, mServiceCmd4Test, in the common service
 * data held by ContextProvider. The handler then calls one of three gates, by password, free or
 * button access level, which checks the connection before MainActivity.startServiceCommand runs.
 * Local broadcasts about whether the reader is busy enable or disable the buttons. Battery count
 * and capacity edits are written straight into the shared service data, except while mIsUpdating
 * marks the initial setup.
 */
package ru.vellevik.ast.ui.service.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.common.EnumIntAdapterItem;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

/**
 * The fragment has a single page whose state lives mostly in ContextProvider, so a recreated
 * fragment reads back the values last written there.
 */
public class ServiceFragmentOperations extends Fragment {
    public final static String TAG = ServiceFragmentOperations.class.getSimpleName();
    /**
     * Bundle key written by newInstance and read back in onCreate; both must use this same
     * constant.
     */
    private static final String ARG_ITEMNUMBER = "item_number";

//---Пользовательский интерфейс ----------------------------------------------------------------->

    private Button mButtonDefaultSettings;
    private Button mButtonDefaultPassword;
    private Button mButtonResetErrors;
    private Button mButtonRS485Slave;
    private TableRow mNumberOfBatteriesBlock; // Блок настройки количества батарей
    private View mNumberOfBatteriesBlock2; // Блок настройки количества батарей; второй блок (для горизонтальной черты)
    private Spinner mSpinnerNumberOfBatteries;
    private EditText mEditBatteryCapacity;
    private Button mButtonBatteriesSet;
    private LinearLayout mSwitchBatteryBlock;
    private Spinner mSpinnerActiveBattery;
    private Button mButtonSetActiveBattery;

    /**
     * Battery-count choices, where each label equals its value (1 to 3). A list position is also a
     * spinner position, so the lookup in onActivityCreated depends on this order.
     */
    List<EnumIntAdapterItem> listBatteriesCnt = new ArrayList<EnumIntAdapterItem>();
    /**
     * Active-battery choices, labelled 1 to 3 but holding 0 to 2, so the command carries a
     * zero-based battery index.
     */
    List<EnumIntAdapterItem> listActiveBatteries = new ArrayList<EnumIntAdapterItem>();

    /**
     * Copied from the fragment arguments in onCreate; it stays 0 when no arguments were set.
     */
    private int mItemNumber;

    /**
     * Assigned in onCreateView. onActivityCreated finds every control through it, so that lookup
     * depends on the view already being inflated.
     */
    private View mRootView;
    /**
     * True only while onActivityCreated fills the controls, so listener callbacks raised by that
     * setup do not write into mServiceData.
     */
    private boolean mIsUpdating = false;

//---Сервисные данные -------------------------------------------------------------------------->

    // Структура для взаимодействия с данными сервисных операций
    private ContextProvider.ServiceData_Common mServiceData = null;

//<---Сервисные данные --------------------------------------------------------------------------

//<---Пользовательский интерфейс -----------------------------------------------------------------

//---Модель отображения данных х200 -------------------------------------------------------------->

    private StatusViewModel mViewModel; // Модель отображения данных статуса

//<---Модель отображения данных х200 --------------------------------------------------------------

    public ServiceFragmentOperations() {
        // Required empty public constructor
    }

    /**
     * Passes the item number through the argument Bundle rather than a field, because the
     * framework rebuilds the fragment through the empty constructor and then restores its
     * arguments.
     */
    public static ServiceFragmentOperations newInstance(int itemNumber) {
        // Фабричный метод для создания нового экземпляра фрагмента

        ServiceFragmentOperations fragment = new ServiceFragmentOperations();

        // Передаем переданные значения в аргументы фрагмента.
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Надуваем layout для этого фрагмента
        mRootView = inflater.inflate(R.layout.fragment_service_operations, container, false);

        // Подключаем локальный ресивер
        try {
            // Registering here and unregistering in onDestroyView ties the receiver to the view's
            // lifetime. A broadcast can arrive before onActivityCreated binds the buttons, which
            // is why UpdateUIControls skips null entries.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(EventsReceiver, makeEventsFilter());
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Отключаем локальный ресивер
        try {
            // Pairs with the registration in onCreateView; any failure is only traced, so tearing
            // down the view continues.
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(EventsReceiver);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
        }
    }

    /**
     * Maps reader busy state onto the command buttons: busy disables them and not busy enables
     * them, so a second command cannot be started while one is running.
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The two checks are independent. Any other action matches neither and changes
                // nothing, although the filter only admits these two.
                if (action.equals("ACTION_READER_IS_BUSY")) { // Выполняется команда - отключаем управление на кнопках
                    UpdateUIControls(false);
                }
                if (action.equals("ACTION_READER_ISNOT_BUSY")) { // Освободились - нужно включить управление
                    UpdateUIControls(true);
                }
            }
    };

    /**
     * Static because it needs no fragment state. Its action strings must match the ones tested in
     * EventsReceiver.
     */
    private static IntentFilter makeEventsFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        return intentFilter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // mServiceData refers to the same object as contextProvider.mServiceDataCommon in the
            // start methods. Battery values entered here are therefore what startSetBatteries
            // later sends.
            mServiceData = ContextProvider.getInstance().mServiceDataCommon;

// Привязка графических элементов

            mButtonDefaultSettings = mRootView.findViewById(R.id.buttonDefaultSettings);
            mButtonDefaultPassword = mRootView.findViewById(R.id.buttonDefaultPassword);
            mButtonResetErrors     = mRootView.findViewById(R.id.buttonResetErrors);
            mButtonRS485Slave      = mRootView.findViewById(R.id.button485SlaveMode);

            mNumberOfBatteriesBlock  = mRootView.findViewById(R.id.numberOfBatteriesBlock);  // Блок настройки количества батарей
            mNumberOfBatteriesBlock2 = mRootView.findViewById(R.id.numberOfBatteriesBlock2); // Блок настройки количества батарей; второй блок (для горизонтальной черты)
            mSpinnerNumberOfBatteries = mRootView.findViewById(R.id.spinnerNumberOfBatteries);
            mEditBatteryCapacity = mRootView.findViewById(R.id.editBatteryCapacity);
            mButtonBatteriesSet = mRootView.findViewById(R.id.buttonBatteriesSet);

            mSwitchBatteryBlock = mRootView.findViewById(R.id.switchBatteryBlock); // Блок замены активной батареи
            mSpinnerActiveBattery = mRootView.findViewById(R.id.spinnerActiveBatteryNumber);
            mButtonSetActiveBattery = mRootView.findViewById(R.id.buttonSetActiveBattery);

            // Получаем модель отображения данных статуса
            mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

            try {
                // Подписываемся на данные статуса в жизненном цикле представления фрагмента
                mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status status) {
                    // Skips updates once the fragment is detached and has no context.
                    if (getContext() != null) UpdateData(status);
                }
            });
            } catch (Exception e) {
                Tracer.get().traceException(TAG, "onActivityCreated 1", e);
            }

// Обработчики кнопок

            mButtonDefaultSettings.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startSetDefaultSettings();  } });

            mButtonDefaultPassword.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startSetDefaultPassword(); } });

            mButtonResetErrors.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startResetErrors();         } });

            mButtonRS485Slave.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startSet485SlaveMode();     } });

// Блок настройки количества батарей

            mNumberOfBatteriesBlock.setVisibility(View.GONE); // Блок настройки количества батарей
            mNumberOfBatteriesBlock2.setVisibility(View.GONE); // Блок настройки количества батарей

            // Set before the adapters and initial values are applied; the finally block clears it
            // even if binding throws.
            mIsUpdating = true; // Начинаем инициализацию

            // Первоначальная подготовка адаптера для спиннеров
            listBatteriesCnt.clear();
            listBatteriesCnt.add(new EnumIntAdapterItem("1", 1));
            listBatteriesCnt.add(new EnumIntAdapterItem("2", 2));
            listBatteriesCnt.add(new EnumIntAdapterItem("3", 3));

            ArrayAdapter <EnumIntAdapterItem> batteriesCntAdapter = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listBatteriesCnt);

            mSpinnerNumberOfBatteries.setAdapter(batteriesCntAdapter);

            // Заполнение начальных значений
            int j; for (j = 0; j < listBatteriesCnt.size(); j++) { if (listBatteriesCnt.get(j).mValue == mServiceData.mBatteriesCnt) { mSpinnerNumberOfBatteries.setSelection(j); break; } }
            // When nothing matches, such as a stored count of 0, the loop ends with j = 3 (the
            // list size) and position 1, labelled "2", is chosen.
            if (j == listBatteriesCnt.size()) mSpinnerNumberOfBatteries.setSelection(1); // Не нашли значение - установим равным 2
            // Shows the capacity rounded to a whole number, so 19.6 is shown as "20". The update
            // flag stops this text from being written back as a new value.
            mEditBatteryCapacity.setText(String.format(Locale.getDefault(),"%.0f", mServiceData.mBatteryCapacity));

            mSpinnerNumberOfBatteries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                    try {
                        // Ignores selections raised during initialisation; after that, each user
                        // choice overwrites the shared count.
                        if (mIsUpdating) return;
                        mServiceData.mBatteriesCnt = listBatteriesCnt.get(selectedItemPosition).mValue;
                    } catch (Exception e) {
                        Tracer.get().traceException(TAG, e.getMessage(), e);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            mEditBatteryCapacity.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Runs on every edit. An empty field resets the capacity to 19 and shows a
                        // prompt. Text that cannot be parsed throws NumberFormatException, which
                        // is caught and traced, leaving the previous capacity in place.
                        if (s == null) return;
                        if (mIsUpdating) return;

                        String string_value = s.toString();

                        if (!string_value.isEmpty()) mServiceData.mBatteryCapacity = Float.parseFloat(string_value); else {
                            mServiceData.mBatteryCapacity = 19.f;
                            Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                        }

                    } catch (Exception e) {
                        Tracer.get().traceException(TAG, e.getMessage(), e);
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            mButtonBatteriesSet.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startSetBatteries(); } });

// Блок замены активной батареи

            listActiveBatteries.clear();
            // Values start at 0 while labels start at 1: choosing "2" later sends index 1.
            listActiveBatteries.add(new EnumIntAdapterItem("1", 0));
            listActiveBatteries.add(new EnumIntAdapterItem("2", 1));
            listActiveBatteries.add(new EnumIntAdapterItem("3", 2));

            ArrayAdapter <EnumIntAdapterItem> activeBatteryInstanceTypeAdapter = new ArrayAdapter<EnumIntAdapterItem>(getActivity(), R.layout.spinner_item, listActiveBatteries);

            mSpinnerActiveBattery.setAdapter(activeBatteryInstanceTypeAdapter);
            // Always starts at the first battery; unlike the count, no stored value is restored
            // here.
            mSpinnerActiveBattery.setSelection(0);

            mButtonSetActiveBattery.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startSetActiveBattery(); } });

            // The active-battery block also starts hidden.
            mSwitchBatteryBlock.setVisibility(View.GONE); // Блок замены активной батареи

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        } finally {
            // Clearing the flag here means the count and capacity listeners only write once setup
            // has finished or failed.
            mIsUpdating = false;
        }
    }

//---Прикладная логика пользовательского интерфейса ---------------------------------------------->

    // Обработчики кнопок

    public void startPassAccessServiceCommand() {
        try {

            // Gate for commands that need a password. The caller must have filled mServiceCmd4Test
            // already, and the record stays filled in ContextProvider while a password is asked
            // for.
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (MainActivity.IsInActiveConnection()) {

                ModemDevice_Status status = ContextProvider.getInstance().getStatusData().getValue();

                String pass = ContextProvider.getInstance().getUserPassOp().getValue();
                // Asks for a password only when none is stored and the current access level is
                // below 1. Either a stored password or level 1 or higher goes straight to the
                // command.
                if (pass.isEmpty() && (status.AccessLevel < 1)) // <-- слишком низкий уровень доступа
                {
                    // The AFTER_PASS_OPERATION_SERVICE_COMMAND code tells MainActivity which
                    // follow-up action the password entry belongs to.
                    MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_SERVICE_COMMAND, activity);
                } else {
                    MainActivity.startServiceCommand(activity);
                }

            } else MainActivity.ShowNoConnectionMessageBox(activity);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Gate without an access check; only an active connection is needed.
     */
    public void startFreeAccessServiceCommand() {
        try {

            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (MainActivity.IsInActiveConnection()) {
                MainActivity.startServiceCommand(activity);
            } else MainActivity.ShowNoConnectionMessageBox(activity);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Gate that needs the device to report at least the button access level; otherwise an
     * information message is shown and nothing is sent.
     */
    public void startButtonAccessServiceCommand() {
        try {

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            Resources resources = getResources();

            if (MainActivity.IsInActiveConnection()) {

                ModemDevice_Status status = ContextProvider.getInstance().getStatusData().getValue();
                if (status.AccessLevel < ModemDevice_Status.buttonaccess) {
                    MainActivity.onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_button_access_needed), 0, activity);
                } else {
                    MainActivity.startServiceCommand(activity);
                }

            } else MainActivity.ShowNoConnectionMessageBox(activity);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void startSetDefaultSettings() {
        try {

            ContextProvider contextProvider = ContextProvider.getInstance();

            // The command record is shared by every operation on this page, so each start method
            // calls Clear on it first and then writes its own command code. The code is the enum
            // ordinal, so reordering tServiceCmdCode changes the number sent.
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.default_settings_service_cmd.ordinal();

            startPassAccessServiceCommand();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void startSetDefaultPassword() {
        try {

            ContextProvider contextProvider = ContextProvider.getInstance();

            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.default_user_password_service_cmd.ordinal();

            startPassAccessServiceCommand();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void startResetErrors() {
        try {

            ContextProvider contextProvider = ContextProvider.getInstance();

            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.acknowledge_hardware_errors_service_cmd.ordinal();

            // Acknowledging hardware errors uses the free gate, needing only a connection.
            startFreeAccessServiceCommand();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void startSet485SlaveMode() {
        try {

            ContextProvider contextProvider = ContextProvider.getInstance();

            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.set_rs485_modbus_slave_service_cmd.ordinal();

            startFreeAccessServiceCommand();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void startSetBatteries() {
        try {

            // All six fields come from one Calendar snapshot, so the time stamp cannot mix values
            // from two different moments.
            Calendar cal = Calendar.getInstance();
            int day   = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year  = cal.get(Calendar.YEAR);
            int hour  = cal.get(Calendar.HOUR_OF_DAY);
            int min   = cal.get(Calendar.MINUTE);
            int sec   = cal.get(Calendar.SECOND);

            ContextProvider contextProvider = ContextProvider.getInstance();

            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.set_battery_service_cmd.ordinal();
            // The battery count comes from the shared data written by the spinner listener, not
            // from the spinner itself.
            contextProvider.mServiceDataCommon.mServiceCmd4Test._ushort = mServiceData.mBatteriesCnt;
            // Capacity is scaled by a million and truncated to a whole number. For example, 19
            // becomes 19000000 and 2.5 becomes 2500000.
            contextProvider.mServiceDataCommon.mServiceCmd4Test._uint = (long)(mServiceData.mBatteryCapacity * 1000000.f);
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Chrono.Day = day;
            // Calendar.MONTH is zero-based (January is 0); the modem counts months from 1.
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Chrono.Mon = month + 1;
            // Keeps only the years past 2000, so a year of 2000 + k is sent as k.
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Chrono.Year = year - 2000;
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Chrono.Hour = hour;
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Chrono.Min = min;
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Chrono.Sec = sec;

            // Setting the batteries uses the button access gate rather than the password gate.
            startButtonAccessServiceCommand();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    public void startSetActiveBattery() {
        try {

            int index; String _name;

            // Reads the value rather than the label, so selecting "3" yields index 2.
            index = ((EnumIntAdapterItem)mSpinnerActiveBattery.getSelectedItem()).mValue;
            _name = ((EnumIntAdapterItem)mSpinnerActiveBattery.getSelectedItem()).mName;

            ContextProvider contextProvider = ContextProvider.getInstance();

            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.switch_active_battery_service_cmd.ordinal();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._ushort = index;

            startPassAccessServiceCommand();

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    // <--- Прикладная логика пользовательского интерфейса --------------------------------------------

    private void UpdateUIControls(boolean enabled) { // Управление доступностью контролов на экране

        Context LocalContext = getContext();

        // The array is rebuilt on each call so that it holds the current field values, which may
        // still be null before onActivityCreated binds them.
        final Button[] buttons = new Button[] {
                mButtonDefaultSettings,
                mButtonDefaultPassword,
                mButtonResetErrors,
                mButtonRS485Slave,
                mButtonBatteriesSet,
                mButtonSetActiveBattery
        }; // Команды

        try {

            // Получаем цвета один раз

            int colorEnabled = ContextCompat.getColor(LocalContext, R.color.colorAccent), // Цвет enabled
                    colorDisabled = ContextCompat.getColor(LocalContext, R.color.colorDarkGray); // Цвет disabled

            // Changes both enabled state and text colour, accent when enabled and dark gray when
            // disabled, so a disabled button also looks inactive.
            for (int j = 0; j < buttons.length; j++) if (buttons[j] != null) {
                buttons[j].setEnabled(enabled);
                buttons[j].setTextColor(enabled ? colorEnabled : colorDisabled);
            }

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    private void UpdateData(final ModemDevice_Status status) {
    }

//<---Модель отображения данных х200 --------------------------------------------------------------

}
