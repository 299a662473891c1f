/*
 * Shows the flowmeter status page: the shared header row (date/time, signal, battery, SIM) and the
 * values from the last flowmeter read. Two LiveData streams from StatusViewModel drive it, the
 * modem status feeding UpdateData and the flowmeter data feeding UpdateFlowmeterData. The update
 * button asks the device driver for a new read, and local broadcasts about the reader's busy state
 * enable or disable that button. The receiver is registered in onCreateView and removed in
 * onDestroyView. mHandler, created in onActivityCreated before the observers are attached, posts
 * and cancels the delayed clearing of the read-status line.
 */
package ru.vellevik.ast.ui.status.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.driver.ASTDeviceDriver;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

public class StatusFragmentFlowmeter extends Fragment {

    /**
     * Bundle key under which newInstance stores the page position and onCreate reads it back.
     */
    private static final String ARG_ITEMNUMBER = "item_number";
    public static final String TAG = StatusFragmentFlowmeter.class.getSimpleName();

    /**
     * Page position taken from the arguments bundle in onCreate; it stays 0 when the fragment was
     * created without arguments.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int mItemNumber;
    private StatusViewModel mViewModel;
    private View mRootView;
    private TextView mTextCurrentDate;
    private TextView mTextCurrentTime;
    private ImageView mImageSignalStrength;
    private TextView mTextSignalStrength;
    private ImageView mImageBattery;
    private TextView mTextBattery;
    private ImageView mImageSimCard;
    private TextView mTextSimCard;
    private TextView mTextDevTypeValue;
    private TextView mTextDischargeValue;
    private TextView mTextVPlusValue;
    private TextView mTextVMinusValue;
    private TextView mTextStatusValue;
    private Button mButtonFlowmeterUpdate;
    private TextView mTextFlowmeterStatus;
    /**
     * Owned by this fragment and created in onActivityCreated; UpdateFlowmeterData cancels and
     * posts on it, and the observers that call that method are attached only after the handler
     * exists.
     */
    private Handler mHandler;

    /**
     * Reacts only to the two actions listed in makeEventsFilter: the busy action disables the
     * update button and the not-busy action enables it, so a new read cannot be requested while
     * the reader is occupied.
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_READER_IS_BUSY")) {
                UpdateUIControls(false);
            }
            if (action.equals("ACTION_READER_ISNOT_BUSY")) {
                UpdateUIControls(true);
            }
        }
    };

    /**
     * The position goes into the arguments Bundle rather than a field, so the framework can supply
     * it again when it recreates the fragment through the empty constructor.
     */
    public static StatusFragmentFlowmeter newInstance(int itemNumber) {
        StatusFragmentFlowmeter fragment = new StatusFragmentFlowmeter();

        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        fragment.setArguments(args);

        return fragment;
    }

    public StatusFragmentFlowmeter() {
        // Required empty public constructor
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field keeps its default 0 instead of failing.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_status_flowmeter, container, false);
        try {
            // Pairs with the unregister call in onDestroyView, so each created view holds one
            // registration; any failure is only logged and the page then works without the
            // busy-state updates.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(EventsReceiver, makeEventsFilter());
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        return mRootView;
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();
        assert context != null;

        // Аналог задержки выполнения в потоке пользовательского интерфейса
        mHandler = new Handler();

        // Views are bound before the observers below are attached, because LiveData can deliver
        // its current value as soon as the view lifecycle becomes active, and both update methods
        // write into these fields.
        mTextCurrentDate = mRootView.findViewById(R.id.textCommonDate);
        mTextCurrentTime = mRootView.findViewById(R.id.textCommonTime);

        mImageSignalStrength = mRootView.findViewById(R.id.imageSignalStrength);
        mTextSignalStrength = mRootView.findViewById(R.id.textSignalStrength);
        mImageBattery = mRootView.findViewById(R.id.imageBattery);
        mTextBattery = mRootView.findViewById(R.id.textBattery);
        mImageSimCard = mRootView.findViewById(R.id.imageSimCard);
        mTextSimCard = mRootView.findViewById(R.id.textSimCard);

        mTextDevTypeValue = mRootView.findViewById(R.id.textDevTypeValue);
        mTextDischargeValue = mRootView.findViewById(R.id.textDischargeValue);
        mTextVPlusValue = mRootView.findViewById(R.id.textVplusValue);
        mTextVMinusValue = mRootView.findViewById(R.id.textVminusValue);
        mTextStatusValue = mRootView.findViewById(R.id.textStatusValue);

        mButtonFlowmeterUpdate = mRootView.findViewById(R.id.buttonFlowmeterUpdate);
        mTextFlowmeterStatus = mRootView.findViewById(R.id.textFlowmeterStatus);

        // Scoped to this fragment; observing with the view lifecycle owner stops the callbacks
        // once the view is destroyed.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);
        try {
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status data) {
                    // A detached fragment has no Context, and both update methods need one for
                    // colours and strings, so such updates are dropped.
                    if (getContext() != null) {
                        UpdateData(data);
                    }
                }
            });
            mViewModel.getFlowmeterData().observe(getViewLifecycleOwner(), new Observer<ContextProvider.FlowmeterData>() {
                @Override
                public void onChanged(ContextProvider.FlowmeterData data) {
                    if (getContext() != null) {
                        UpdateFlowmeterData(data);
                    }
                }
            });
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }

        // A read starts only when there is an active connection and GsmOn is not positive;
        // otherwise an information box or the no-connection box is shown and nothing is sent to
        // the device.
        mButtonFlowmeterUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.IsInActiveConnection()) {
                    Resources resources = getResources();
                    // A positive GsmOn in the shared status data blocks the read and shows the
                    // GSM-task error message instead.
                    if (ContextProvider.getInstance().getStatusData().getValue().GsmOn > 0) {
                        MainActivity.onMessageBox(resources.getString(R.string.message_box_information),
                                resources.getString(R.string.ModbusASTException_gsm_task_active_error_modbus),
                                0, (AppCompatActivity) getActivity());
                    } else {
                        ASTDeviceDriver driver = ASTDeviceDriver.getInstance();
                        if (driver != null) {
                            // The progress dialog is shown before the read is requested; this
                            // handler neither waits for nor handles a result, and the page changes
                            // only when the observed flowmeter data changes.
                            MainActivity.onProgress(resources.getString(R.string.flowmeter_data_read_message),
                                    resources.getString(R.string.procedure_test_flowmeter),
                                    0, (AppCompatActivity) getActivity());
                            driver.readFlowmeter();
                        }
                    }
                } else {
                    MainActivity.ShowNoConnectionMessageBox((AppCompatActivity) getActivity());
                }
            }
        });
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Removes the receiver registered in onCreateView; a failure is only logged.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(EventsReceiver);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
        }
    }

    /**
     * Redraws only the header row through the StatusFragmentCommon helpers. When no settings are
     * loaded yet, a default ModemDevice_Settings is passed so the SIM info can still be drawn. Any
     * exception is logged and leaves the views as they were.
     */
    private void UpdateData(ModemDevice_Status data) {
        try {
            Context context = getContext();
            assert context != null;
            Resources resources = getResources();
            @ColorInt final int clrRed = ContextCompat.getColor(context, R.color.colorRed);
            @ColorInt final int clrGoldenRod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            @ColorInt final int clrPink = ContextCompat.getColor(context, R.color.colorPink);
            @ColorInt final int clrDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            @ColorInt final int clrDarkDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            ModemDevice_Settings ds = ContextProvider.getInstance().getSettingsData().getValue();
            if (ds == null) {
                ds = new ModemDevice_Settings();
            }

            StatusFragmentCommon.setDateTimeInfo(data, mTextCurrentDate, mTextCurrentTime);
            StatusFragmentCommon.setSignalStrengthInfo(context, data, mImageSignalStrength, mTextSignalStrength);
            StatusFragmentCommon.setBatteryInfo(context, data, mImageBattery, mTextBattery);
            StatusFragmentCommon.setSimCardsInfo(context, data, ds, mImageSimCard, mTextSimCard);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills the five value fields and the read-status line from one FlowmeterData snapshot; any
     * exception is logged and stops the rest of that update.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    private void UpdateFlowmeterData(ContextProvider.FlowmeterData data) {
        try {
            Context context = getContext();
            assert context != null;
            Resources resources = getContext().getResources();
            @ColorInt final int clrRed = ContextCompat.getColor(context, R.color.colorRed);
            @ColorInt final int clrPink = ContextCompat.getColor(context, R.color.colorPink);
            @ColorInt final int clrDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);

            String strValue = "---";
            // After a failed read every value field shows "---"; after a successful one each
            // numeric field still falls back to "---" when its value is NaN.
            if (data.mReadResult) {
                String strDevType = ContextProvider.FlowmeterData.getStrDeviceType(data.mDevType, context);
                // Device type text followed by the serial, e.g. type "T" and serial 1234 give "T
                // №1234".
                strValue = String.format(Locale.getDefault(), "%s №%d", strDevType, data.mSerial);
                mTextDevTypeValue.setText(strValue);

                strValue = "---";
                if (!Float.isNaN(data.mDischarge)) {
                    // Three decimals in the default locale, e.g. 12.3456 gives "12.346", with a
                    // comma as the separator in locales that use one.
                    strValue = String.format(Locale.getDefault(), "%.3f", data.mDischarge);
                }
                mTextDischargeValue.setText(strValue);

                strValue = "---";
                if (!Double.isNaN(data.mVplus)) {
                    // %f prints six decimals, e.g. 1.5 gives "1.500000"; the same format is used
                    // for V minus below.
                    strValue = String.format(Locale.getDefault(), "%f", data.mVplus);
                }
                mTextVPlusValue.setText(strValue);

                strValue = "---";
                if (!Double.isNaN(data.mVminus)) {
                    strValue = String.format(Locale.getDefault(), "%f", data.mVminus);
                }
                mTextVMinusValue.setText(strValue);

                strValue = String.format(Locale.getDefault(), "%s",
                        ContextProvider.FlowmeterData.GetStrErrors(data.mDevType, data.mStatus));
                // An empty error text is replaced by the no-errors string, so the field is never
                // left blank after a successful read.
                if (strValue.equals("")) {
                    strValue = resources.getString(R.string.flowmeter_errors_none);
                }
                mTextStatusValue.setText(strValue);
            } else {
                mTextDevTypeValue.setText("---");
                mTextDischargeValue.setText("---");
                mTextVPlusValue.setText("---");
                mTextVMinusValue.setText("---");
                mTextStatusValue.setText("---");
            }

            // A zero read count means no read has happened yet, so the status line stays empty.
            // Pink marks a read in progress, dark green success and red failure. A clearing task
            // still pending from an earlier success is dropped, so it cannot blank this status.
            mHandler.removeCallbacksAndMessages(null);
            if (data.mReadCnt > 0) {
                if (data.mExecuting) {
                    mTextFlowmeterStatus.setText(R.string.flowmeter_data_executing);
                    mTextFlowmeterStatus.setTextColor(clrPink);
                } else {
                    mTextFlowmeterStatus.setText(
                            data.mReadResult ?
                                    R.string.flowmeter_data_success :
                                    R.string.flowmeter_data_failure
                    );
                    mTextFlowmeterStatus.setTextColor(data.mReadResult ? clrDarkGreen : clrRed);
                    if (data.mReadResult) {
                        // A success message is cleared after 3000 ms, while a failure message
                        // stays until the next update.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTextFlowmeterStatus.setText("");
                            }
                        }, 3000);
                    }
                }
            } else {
                mTextFlowmeterStatus.setText("");
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * These two action strings must stay identical to those compared in onReceive, or the button
     * no longer follows the reader's busy state.
     */
    private static IntentFilter makeEventsFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        return intentFilter;
    }

    /**
     * Enables or disables the update button and switches its text between the accent colour and
     * dark gray. The null check covers a broadcast that arrives after onCreateView registers the
     * receiver but before onActivityCreated binds the button.
     */
    private void UpdateUIControls(boolean bEnable) {
        // Получаем необходимые цвета
        Context context = getContext();
        @ColorInt final int clrAccent = ContextCompat.getColor(context, R.color.colorAccent);
        @ColorInt final int clrDarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

        // Обновляем состояние элементов управления
        if(mButtonFlowmeterUpdate!=null){
            mButtonFlowmeterUpdate.setEnabled(bEnable);
            mButtonFlowmeterUpdate.setTextColor(bEnable ? clrAccent : clrDarkGray);
        }
    }

}
