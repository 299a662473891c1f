/*
 * Shows the common service page: current and average consumption, voltage and the active battery
 * number, refreshed from the status LiveData of a StatusViewModel. newInstance stores the tab
 * position in the arguments, which onCreate reads back. onCreateView inflates the layout, then
 * onActivityCreated looks up the four text views and starts observing with the view lifecycle
 * owner, so updates stop when the view is destroyed. Each status object is formatted in
 * UpdateData, which traces and swallows any failure so the fields keep their previous text.
 */
package ru.vellevik.ast.ui.service.pages;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.Locale;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

public class ServiceFragmentCommon extends Fragment {

    public static final String TAG = ServiceFragmentCommon.class.getSimpleName();

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_ITEMNUMBER = "item_number";

    /**
     * Stays 0 when the fragment is created without arguments.
     */
    private int mItemNumber;
    private View mRootView;
    private TextView mTextConsumptionCurValue;
    private TextView mTextConsumptionAveValue;
    private TextView mTextVoltageValue;
    private TextView mTextActiveBatteryValue;

    /**
     * Obtained with this fragment as owner, so each page gets its own model instance.
     */
    private StatusViewModel mViewModel;

    public static ServiceFragmentCommon newInstance(int itemNumber) {
        ServiceFragmentCommon fragment = new ServiceFragmentCommon();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_service_common, container, false);

        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Определить контрол
        // mRootView was set in onCreateView, which runs before this callback.
        mTextConsumptionCurValue = mRootView.findViewById(R.id.textConsumptionCurValue);
        mTextConsumptionAveValue = mRootView.findViewById(R.id.textConsumptionAveValue);
        mTextVoltageValue        = mRootView.findViewById(R.id.textVoltageValue);
        mTextActiveBatteryValue  = mRootView.findViewById(R.id.textActiveBatteryValue);

        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

        try {
            // Обновить данные на странице при поступлении от прибора очередной порции данных
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status status) {
                    // getContext is null once the fragment is detached, and UpdateData needs a
                    // context to resolve colors and resources.
                    if (getContext() != null) UpdateData(status);
                }
            });

        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
    }

    private void UpdateData(ModemDevice_Status status) {
        try {
            Context   current_context = getContext();
            Resources current_res = getResources();

            // Получить кешированные цвета из палитры
            int uiColorDefault   = ContextCompat.getColor(current_context, R.color.colorRed);
            int uiColorFault     = ContextCompat.getColor(current_context, R.color.colorGoldenrod);
            int uiColorAttention = ContextCompat.getColor(current_context, R.color.colorPink);
            int uiColorOK        = ContextCompat.getColor(current_context, R.color.colorDarkGreen);
            int uiColorDisabled  = ContextCompat.getColor(current_context, R.color.colorDarkDarkGray);

            ModemDevice_Settings fm2101Settings = ContextProvider.getInstance().getSettingsData().getValue();
            // A default settings object replaces a missing value, so this variable is never null
            // past this point.
            if (fm2101Settings == null) fm2101Settings = new ModemDevice_Settings();

            // Вывод значений на экран
            mTextConsumptionCurValue.setText( String.format(Locale.getDefault(), "%.3f", status.ConsumptionCur) );

            // Three decimals in the default locale, e.g. 12.5 shows as "12.500" in an English
            // locale and "12,500" in a Russian one.
            mTextConsumptionAveValue.setText( String.format(Locale.getDefault(), "%.3f", status.ConsumptionAvr) );

            mTextVoltageValue.setText( String.format(Locale.getDefault(), "%.3f", status.Voltage) );

            // The battery index is shown plus one after the localized label, e.g. an ActiveBattery
            // of 0 is shown as the label followed by 1.
            mTextActiveBatteryValue.setText( String.format(Locale.getDefault(), "%s %d"
                    , current_res.getString(R.string.service_common_battery)
                    , status.ActiveBattery + 1) );
        } catch (Exception e) {
            // Covers any failure in the formatting above, such as a null status object; the
            // exception is traced and the fields keep their previous text.
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }
}
