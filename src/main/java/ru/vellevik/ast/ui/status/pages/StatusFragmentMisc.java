/*
 * Shows the device's miscellaneous status: date and time, signal, battery, SIM cards, battery
 * details, digital inputs, the pressure sensor and Bluetooth. Each status value from the
 * StatusViewModel LiveData goes to UpdateData, which passes it to one helper per block. Most
 * helpers read settings from ContextProvider and use a default ModemDevice_Settings when none are
 * loaded yet. A local broadcast about the reader being busy or idle turns the pressure update
 * button off or on. Clicking the button writes a pressure update command into ContextProvider's
 * shared service command and sends it through MainActivity. onCreateView must run before
 * onActivityCreated, which finds every view through mRootView.
 */
package ru.vellevik.ast.ui.status.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

public class StatusFragmentMisc extends Fragment {
    /**
     * Tag passed to Tracer by every catch block in this class.
     */
    public static final String TAG = StatusFragmentMisc.class.getSimpleName();

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String                     ARG_ITEMNUMBER                          = "item_number";
    /**
     * Stays 0 when the fragment was built without arguments.
     */
    private        int                              mItemNumber                             = 0;

    /**
     * Set in onCreateView. Every view lookup in onActivityCreated goes through it, so it must not
     * be null by then.
     */
    private        View                             mRootView                               = null;
    /**
     * Created in onActivityCreated with this fragment as owner, so the instance belongs to this
     * fragment and not to the activity.
     */
    private        StatusViewModel                  mViewModel                              = null;

    /**
     * These view fields stay null until onActivityCreated fills them. A call that touches them
     * earlier throws, and the surrounding try blocks catch and log it.
     */
    private        TextView                         mTextCurrentDate                        = null;
    private        TextView                         mTextCurrentTime                        = null;
    private        ImageView                        mImageSignalStrength                    = null;
    private        TextView                         mTextSignalStrength                     = null;
    private        ImageView                        mImageBattery                           = null;
    private        TextView                         mTextBattery                            = null;
    private        ImageView                        mImageSimCard                           = null;
    private        TextView                         mTextSimCard                            = null;
    private        TextView                         mTextBatteryProc                        = null;
    private        TextView                         mTextBatteryVoltage                     = null;
    private        TextView                         mTextBatteryResLeft                     = null;
    private        TextView                         mTextDInput1                            = null;
    private        TextView                         mTextDInput2                            = null;
    private        TextView                         mTextTamper                             = null;
    private        TextView                         mTextMgKey                              = null;
    private        TextView                         mTextPressure                           = null;
    private        TextView                         mTextPressureStatus                     = null;
    /**
     * Hidden in onActivityCreated, and nothing in this class makes it visible again.
     * UpdateData_Bluetooth still fills its two text views.
     */
    private        LinearLayout                     mLayoutBluetooth                        = null;
    private        TextView                         mTextBluetoothId                        = null;
    private        TextView                         mTextBluetoothState                     = null;

    /**
     * Two paths set the enabled state: UpdateUIControls from the busy broadcasts, and
     * UpdateData_PSensor on each status update. Whichever runs last wins.
     */
    private        Button                           mButtonPSensorUpdate                    = null;
    /**
     * Its visibility is set only while the pressure sensor is enabled in settings.
     */
    private        LinearLayout                     mLayoutPSensorBlock                     = null;


    /**
     * The framework calls this no-argument constructor when it re-creates the fragment. Arguments
     * belong in newInstance so they survive that re-creation.
     */
    public StatusFragmentMisc() {
        // Required empty public constructor
    }

    /**
     * Stores the item number in the arguments bundle rather than in a field, because the framework
     * keeps arguments across re-creation.
     */
    public static StatusFragmentMisc newInstance(int ItemNumber) {
        StatusFragmentMisc         fragment = new StatusFragmentMisc();
        Bundle                     args     = new Bundle();

        args.putInt(ARG_ITEMNUMBER, ItemNumber);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Listens only for the two actions that makeEventsFilter registers, and changes only the
     * pressure update button.
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two checks are independent ifs. An action matches at most one of them, and any
            // other action changes nothing.
            final String action = intent.getAction();

            if(action.equals("ACTION_READER_IS_BUSY"))
            {
                UpdateUIControls(false);
            }
            if(action.equals("ACTION_READER_ISNOT_BUSY"))
            {
                UpdateUIControls(true);
            }
        }
    };

    /**
     * A busy reader disables the update button. An idle reader enables it again only while the
     * pressure sensor is in use, as UpdateData_PSensor does.
     */
    private void UpdateUIControls(boolean enabled) {
        ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
        // Null settings leave the button disabled here. UpdateData_PSensor instead falls back to
        // default settings.
        EnableButtonPSensorUpdate(enabled && (settings != null) && ((settings._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the constructor is called directly instead of newInstance, and
        // mItemNumber then keeps 0.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_status_misc, container, false);
        // Kept so that onActivityCreated can look up the child views after inflation.
        mRootView = layout;

        try {
            // Registered here and unregistered in onDestroyView, so the receiver only runs while
            // the view exists. A registration failure is logged and the view is still returned.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(EventsReceiver, makeEventsFilter());
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unregisters after the super call. Once this is done, no broadcast can reach the
            // views of a destroyed layout.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(EventsReceiver);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context      context      = getContext();

        mTextCurrentDate = mRootView.findViewById(R.id.textCommonDate);
        mTextCurrentTime = mRootView.findViewById(R.id.textCommonTime);

        mImageSignalStrength = mRootView.findViewById(R.id.imageSignalStrength);
        mTextSignalStrength = mRootView.findViewById(R.id.textSignalStrength);

        mImageBattery = mRootView.findViewById(R.id.imageBattery);
        mTextBattery = mRootView.findViewById(R.id.textBattery);

        mImageSimCard = mRootView.findViewById(R.id.imageSimCard);
        mTextSimCard = mRootView.findViewById(R.id.textSimCard);

        mTextBatteryProc = mRootView.findViewById(R.id.textBatteryProcValue);
        mTextBatteryVoltage = mRootView.findViewById(R.id.textBatteryVoltageValue);
        mTextBatteryResLeft = mRootView.findViewById(R.id.textBatteryResLeftValue);

        mTextDInput1 = mRootView.findViewById(R.id.textDInput1Value);
        mTextDInput2 = mRootView.findViewById(R.id.textDInput2Value);
        mTextTamper  = mRootView.findViewById(R.id.textTamperValue);
        mTextMgKey   = mRootView.findViewById(R.id.textMgKeyValue);

        mTextPressure = mRootView.findViewById(R.id.textPSensorValue);
        mTextPressureStatus = mRootView.findViewById(R.id.textPSensorStatusValue);
        mButtonPSensorUpdate = mRootView.findViewById(R.id.buttonPSensorUpdate);

        mTextBluetoothId = mRootView.findViewById(R.id.textBluetoothIdValue);
        mTextBluetoothState = mRootView.findViewById(R.id.textBluetoothStateValue);

        mLayoutPSensorBlock = mRootView.findViewById(R.id.layoutPSensorBlock);

        mLayoutBluetooth = mRootView.findViewById(R.id.layoutBluetoothBlock);
        // The Bluetooth block starts hidden, whatever the status data says.
        mLayoutBluetooth.setVisibility(View.GONE);

        // The owner is this fragment, so the instance lasts through configuration changes of this
        // fragment only.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);
        try {
            // Observes with the view lifecycle owner, so updates stop at onDestroyView and no old
            // view gets updated. Each new view registers its own observer.
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status astData_status) {
                    // UpdateData needs a Context to resolve colours and strings, so updates that
                    // arrive while the fragment is detached are dropped.
                    if (getContext() != null) {
                        UpdateData(astData_status);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            Tracer.get().traceException(TAG, "onActivityCreated 1", ex);
        }

        // The click first checks the pressure sensor settings, then fills the shared service
        // command and sends it.
        mButtonPSensorUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    Resources r = activity.getResources();

                    ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
                    // A default settings object stands in before settings are loaded, so the field
                    // reads below have an object to read from.
                    if (settings == null)
                        settings = new ModemDevice_Settings();

                    // Измеритель давления используется, но таймаут измерения нулевой - запуск невозможен
                    if ((settings._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0 && settings._inputs._toutPMeas == 0) {
                        // Shows an information box and returns, so no command is queued while the
                        // sensor is enabled with a zero measurement timeout.
                        MainActivity.onMessageBox(r.getString(R.string.message_box_information), r.getString(R.string.psensor_timeout_cant_be_zero), 0, activity);
                        return;
                    }

                    ContextProvider contextProvider = ContextProvider.getInstance();
                    // The command object in ContextProvider is shared. Clear drops fields left by
                    // an earlier command before the command code is set to the update_pressure
                    // ordinal.
                    contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
                    contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.update_pressure_service_cmd.ordinal();
                    // The command is sent only if MainActivity reports an active connection.
                    // Otherwise a no-connection message box appears and the command stays filled
                    // in.
                    startFreeAccessServiceCommand();
                } catch (Exception ex) {
                    Tracer.get().traceException(TAG, ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Refreshes every block from one status snapshot. Each helper catches its own exceptions, so
     * one failing block does not stop the blocks after it. The outer catch covers the shared
     * calls.
     */
    private void UpdateData(ModemDevice_Status status) {
        try {
            Context context = getContext();
            Resources resources = getResources();

            int clr_red = ContextCompat.getColor(context, R.color.colorRed);
            int clr_goldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int clr_pink = ContextCompat.getColor(context, R.color.colorPink);
            int clr_darkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int clr_DarkDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            // Settings fall back to defaults so that setSimCardsInfo always gets a non-null
            // object.
            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            if (settings == null)
                settings = new ModemDevice_Settings();

            // Дата/время устройства
            StatusFragmentCommon.setDateTimeInfo(status, mTextCurrentDate, mTextCurrentTime);

            // Уровень сигнала сотовой сети
            StatusFragmentCommon.setSignalStrengthInfo(context, status, mImageSignalStrength, mTextSignalStrength);

            // Батарея питания
            StatusFragmentCommon.setBatteryInfo(context, status, mImageBattery, mTextBattery);

            // SIM-карты
            StatusFragmentCommon.setSimCardsInfo(context, status, settings, mImageSimCard, mTextSimCard);

            // Отобразить статус Стандартных датчиков
            UpdateData_Battery(status);
            // The four digital-style states share one mapping from state code to text and colour.
            UpdateData_DInputs(status);
            // Also resets the enabled state of the update button from settings. A status update
            // that arrives while the reader is busy can therefore turn the button back on when the
            // sensor is enabled.
            UpdateData_PSensor(status);

            // Bluetooth
            UpdateData_Bluetooth(status);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Fills the battery detail rows: charge level, voltage and estimated time left in years,
     * months and days.
     */
    private void UpdateData_Battery(ModemDevice_Status status) {
        try {
            Context context = getContext();
            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            if (settings == null)
                settings = new ModemDevice_Settings();

            // Уровень батареи
            StatusFragmentCommon.setBatteryInfo(context, status, null, mTextBatteryProc);

            // Напряжение батареи
            String sVoltage = String.format(Locale.getDefault(), "%.1f", status.Voltage);
            // Uses one decimal and the default locale, so 12.34 is shown as "12.3", or "12,3" in a
            // locale that uses a decimal comma.
            mTextBatteryVoltage.setText(sVoltage);

            // Остаточный ресурс батареи (годы.месяцы.дни из часов)
            String sResourceLeft;
            try {
                float timeLeft = status.EstimatedTimeLeft;
                // EstimatedTimeLeft is in hours. A year counts as 8760 h (365 × 24) and a month as
                // 720 h (30 × 24). Days are taken from what the years and months leave. For
                // example, 10000 h gives 1 year, (10000 % 8760) / 720 = 1 month and
                // ((10000 % 8760) % 720) / 24 = 21 days, shown as "1.1.21".
                int lyears  = (int)(timeLeft/8760);
                int lmonth  = (int)((timeLeft % 8760) / 720);
                int ldays   = (int)(((timeLeft % 8760) % 720) / 24);

                // The parts are joined with dots and not padded, so 0 years, 2 months and 5 days
                // reads "0.2.5".
                sResourceLeft = String.format(Locale.getDefault(), "%d.%d.%d", lyears, lmonth, ldays);
            } catch(Exception ex) {
                Tracer.get().traceException(TAG, ex.getMessage(), ex);
                // If the conversion throws, the row shows the device_status_none text instead of a
                // partial value.
                sResourceLeft = getResources().getString(R.string.device_status_none);
            }

            mTextBatteryResLeft.setText(sResourceLeft);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Maps a state code, compared against tDIState ordinals, to a label and a colour. Unused is
     * grey, active is dark green and passive is dark-dark grey. Any other code, for example a
     * value past the last ordinal, shows "UNK" in red.
     */
    private void UpdateData_DInputs_One(int tdidata_state, TextView textView) {
        try {
            Context context = getContext();

            int clr_red = ContextCompat.getColor(context, R.color.colorRed);
            int clr_darkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int clr_DarkDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);
            int clr_DarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

            // Unused is checked first, and the other known states are checked only after it.
            if (tdidata_state == ModemDevice_Status.tDIState.unused_DIState.ordinal()) {
                textView.setText(R.string.device_status_misc_dinputs_unused);
                textView.setTextColor(clr_DarkGray);
            } else {
                if (tdidata_state == ModemDevice_Status.tDIState.active_DIState.ordinal()) {
                    textView.setText(R.string.device_status_misc_dinputs_active);
                    textView.setTextColor(clr_darkGreen);
                } else if (tdidata_state == ModemDevice_Status.tDIState.passive_DIState.ordinal()) {
                    textView.setText(R.string.device_status_misc_dinputs_passive);
                    textView.setTextColor(clr_DarkDarkGray);
                } else {
                    textView.setText("UNK");
                    textView.setTextColor(clr_red);
                }
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * The four rows are filled in a fixed order. An exception inside one row is caught by
     * UpdateData_DInputs_One itself, so the later rows still run.
     */
    private void UpdateData_DInputs(ModemDevice_Status status) {
        try {
            // Статус входа 1 Стандартного датчика
            UpdateData_DInputs_One(status.Di1Status, mTextDInput1);

            // Статус входа 2 Стандартного датчика
            UpdateData_DInputs_One(status.Di2Status, mTextDInput2);

            // Статус тампера
            UpdateData_DInputs_One(status.TamperStatus, mTextTamper);

            // Статус магнитного ключа
            UpdateData_DInputs_One(status.MgKeyStatus, mTextMgKey);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Shows the pressure value and the result of the last pressure read command, but only when
     * DP1_PSENS_MODE is set in _dp1Conf. Otherwise both rows show the unused text. Either way it
     * then sets the update button's enabled state.
     */
    private void UpdateData_PSensor(ModemDevice_Status status) {
        try {
            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            if (settings == null)
                settings = new ModemDevice_Settings();

            Context context = getContext();

            int clr_red = ContextCompat.getColor(context, R.color.colorRed);
            int clr_darkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int clr_DarkDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);
            int clr_Blue = ContextCompat.getColor(context, R.color.colorDarkBlue);

            // May be null when no version data is loaded yet. It is passed as it stands to
            // HasPressure.
            ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();

            // Используется ли измеритель давления
            boolean enabled = (settings._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0;

            if (enabled) {

                // This line is reached only when the sensor is enabled, so visibility here depends
                // on HasPressure(version) alone. With the sensor disabled, the block keeps
                // whatever visibility it had.
                mLayoutPSensorBlock.setVisibility((ModemDevice_Version.HasPressure(version) && enabled) ? View.VISIBLE : View.GONE);

                // NaN stands for "no reading", and the value row then shows "---" in grey instead
                // of a number.
                if (!Float.isNaN(status.Pressure)) {
                    // Three decimals in the default locale, so 2.5 is shown as "2.500", or "2,500"
                    // with a decimal comma.
                    mTextPressure.setText(String.format(Locale.getDefault(), "%.3f", status.Pressure));
                    // The value turns red when it is outside [_pMeasLowLevel, _pMeasHighLevel].
                    // Both limits count as in range; equal limits set no range, as in the status line.
                    if( settings._inputs._pMeasHighLevel != settings._inputs._pMeasLowLevel && ((status.Pressure  < settings._inputs._pMeasLowLevel) || (status.Pressure  > settings._inputs._pMeasHighLevel)))
                        mTextPressure.setTextColor(clr_red);
                    else
                        mTextPressure.setTextColor(clr_DarkDarkGray);
                } else {
                    mTextPressure.setText("---");
                    mTextPressure.setTextColor(clr_DarkDarkGray);
                }
            } else {
                // Both rows show the same unused string as the digital inputs when the pressure
                // sensor is off.
                mTextPressure.setText(context.getResources().getString(R.string.device_status_misc_dinputs_unused));
                mTextPressure.setTextColor(clr_DarkDarkGray);
            }

            if (enabled) {
                // Picks the status entry for the pressure read task, indexed by that task source's
                // ordinal, and turns its Result code into a tGSMCmdResult.
                ModemDevice_Status.tGSMCmdResult gsmCmdResult = ModemDevice_Status.tGSMCmdResult.fromOrdinal(
                        status.ServCmdStat[ModemDevice_Status.TGsmTaskSource.read_psensor_gsm_task_source.ordinal()].Result);

                // Waiting is grey and pending is blue. Success is green, or red when the value
                // falls outside the limits. Failure and any other result are red.
                switch (gsmCmdResult)
                {
                    case wait_tGSMCmdResult:
                    {
                        mTextPressureStatus.setTextColor(clr_DarkDarkGray);
                        mTextPressureStatus.setText(ModemDevice_Status.GetStrGSMCmdResult(context, gsmCmdResult));
                        break;
                    }
                    case pending_tGSMCmdResult:
                    {
                        mTextPressureStatus.setTextColor(clr_Blue);
                        mTextPressureStatus.setText(ModemDevice_Status.GetStrGSMCmdResult(context, gsmCmdResult));
                        break;
                    }
                    // The same limits as the value row are checked, low first, then high. For
                    // example, with low 1.0, high 5.0 and pressure 0.8, the row shows the
                    // lower-than-threshold text in red. With pressure 5.0 it shows success in
                    // green.
                    case success_tGSMCmdResult:
                    {
                        // Подсвечиваем, что значение измеренного давления не попадает в диапазон рабочих значений

                        if (
                            (settings._inputs._pMeasHighLevel != settings._inputs._pMeasLowLevel && status.Pressure < settings._inputs._pMeasLowLevel)
                        )
                        {
                            mTextPressureStatus.setTextColor(clr_red);
                            mTextPressureStatus.setText(context.getString(R.string.psensor_lower_than_threshold));
                        }
                        else if (
                            (settings._inputs._pMeasHighLevel != settings._inputs._pMeasLowLevel && status.Pressure > settings._inputs._pMeasHighLevel)
                        )
                        {
                            mTextPressureStatus.setTextColor(clr_red);
                            mTextPressureStatus.setText(context.getString(R.string.psensor_higher_than_threshold));
                        }
                        else
                        {
                            mTextPressureStatus.setTextColor(clr_darkGreen);
                            mTextPressureStatus.setText(ModemDevice_Status.GetStrGSMCmdResult(context, gsmCmdResult));
                        }
                        break;
                    }

                    // Results with no case of their own fall through to the failure handling and
                    // are shown in red with their result string.
                    default:
                    case failure_tGSMCmdResult:
                    {
                        mTextPressureStatus.setTextColor(clr_red);
                        mTextPressureStatus.setText(ModemDevice_Status.GetStrGSMCmdResult(context, gsmCmdResult));
                        break;
                    }
                }

            } else {

                mTextPressureStatus.setText(context.getResources().getString(R.string.device_status_misc_dinputs_unused));
                mTextPressureStatus.setTextColor(clr_DarkDarkGray);
            }

            // The button follows the settings alone here, regardless of any earlier busy
            // broadcast.
            EnableButtonPSensorUpdate(enabled);

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sets the button's enabled state and text colour together: dark grey when disabled, the
     * accent colour when enabled. A missing Context ends up in the catch and leaves the button
     * unchanged.
     */
    private void EnableButtonPSensorUpdate(boolean enable)
    {
        Context context = getContext();

        try {

            int clr_accentColor = ContextCompat.getColor(context, R.color.colorAccent);
            int clr_DarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

            mButtonPSensorUpdate.setEnabled(enable);
            mButtonPSensorUpdate.setTextColor(enable == false ? clr_DarkGray : clr_accentColor);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    };

    /**
     * Shows the Bluetooth address from the version data and maps BleStatus to a label and colour.
     */
    private void UpdateData_Bluetooth(ModemDevice_Status status) {
        try {
            Context context = getContext();

            int clr_red = ContextCompat.getColor(context, R.color.colorRed);
            int clr_goldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int clr_darkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int clr_DarkDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();
            if (settings == null)
                settings = new ModemDevice_Settings();

            // Отобразить BL-адрес
            mTextBluetoothId.setText(version.BleLocalAddress);

            // Отобразить статус
            TextView textView = mTextBluetoothState;
            // Idle, switching and shutdown states are grey, failure is red, standby is green and
            // both connection states are goldenrod.
            switch (status.BleStatus) {
                case ModemDevice_Status.Idle_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_idle_blebtatus);
                    textView.setTextColor(clr_DarkDarkGray);
                    break;
                }
                case ModemDevice_Status.TurningOn_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_turningon_blestatus);
                    textView.setTextColor(clr_DarkDarkGray);
                    break;
                }
                case ModemDevice_Status.TurningOff_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_turningoff_blestatus);
                    textView.setTextColor(clr_DarkDarkGray);
                    break;
                }
                case ModemDevice_Status.Failure_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_failure_blestatus);
                    textView.setTextColor(clr_red);
                    break;
                }
                case ModemDevice_Status.StandBy_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_standby_blestatus);
                    textView.setTextColor(clr_darkGreen);
                    break;
                }
                case ModemDevice_Status.Shutdown_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_shutdown_blestatus);
                    textView.setTextColor(clr_DarkDarkGray);
                    break;
                }
                case ModemDevice_Status.InConnectionActive_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_inconnectionactive_blestatus);
                    textView.setTextColor(clr_goldenrod);
                    break;
                }
                case ModemDevice_Status.InConnectionPassive_BleStatus: {
                    textView.setText(R.string.device_status_misc_bluetooth_inconnectionpassive_blestatus);
                    textView.setTextColor(clr_goldenrod);
                    break;
                }
                default: {
                    // An unknown status code reuses the idle text but turns it red, which sets it
                    // apart from a real idle state.
                    textView.setText(R.string.device_status_misc_bluetooth_idle_blebtatus);
                    textView.setTextColor(clr_red);
                    break;
                }

            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sends whatever is currently in ContextProvider's service command if MainActivity reports an
     * active connection. Otherwise it shows the no-connection message box. Exceptions are logged,
     * not rethrown.
     */
    public void startFreeAccessServiceCommand() {
        try {
            AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
            if (MainActivity.IsInActiveConnection()) {
                MainActivity.startServiceCommand(parentActivity);
            } else {
                MainActivity.ShowNoConnectionMessageBox(parentActivity);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * The action strings must match those compared in EventsReceiver. An action added here but not
     * handled there would be received and ignored.
     */
    private static IntentFilter makeEventsFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        return intentFilter;
    }

}
