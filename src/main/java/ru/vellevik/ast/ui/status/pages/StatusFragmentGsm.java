/*
 * Shows the GSM status page: the shared header row plus the operator, signal level, active SIM,
 * GSM and GPRS registration state, active abonent and active server. A single observer on the
 * status LiveData from StatusViewModel calls UpdateData, which rebuilds every field from that one
 * snapshot. Each GSM field shows "---" unless at least one of the two SIM slots is marked active
 * in the settings taken from ContextProvider. Views are inflated in onCreateView and bound in
 * onActivityCreated before the observer is attached.
 */
package ru.vellevik.ast.ui.status.pages;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

public class StatusFragmentGsm extends Fragment {

    /**
     * Bundle key under which newInstance stores the page position and onCreate reads it back.
     */
    private static final String ARG_ITEMNUMBER = "item_number";
    public static final String TAG = StatusFragmentGsm.class.getSimpleName();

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
    private TextView mTextOperatorValue;
    private TextView mTextSignalStrengthValue;
    private TextView mTextActiveSIMValue;
    private TextView mTextGSMStateValue;
    private TextView mTextGPRSStateValue;
    private TextView mTextActiveAbonentValue;
    private TextView mTextActiveServerValue;

    /**
     * The position goes into the arguments Bundle so the framework can supply it again when it
     * recreates the fragment through the empty constructor.
     */
    public static StatusFragmentGsm newInstance(int itemNumber) {
        StatusFragmentGsm fragment = new StatusFragmentGsm();

        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        fragment.setArguments(args);

        return fragment;
    }

    public StatusFragmentGsm() {
        // Required empty public constructor
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; view lookups happen in onActivityCreated, which reads them
        // from mRootView.
        mRootView = inflater.inflate(R.layout.fragment_status_gsm, container, false);
        return mRootView;
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();
        assert context != null;
        // Bound before the observer below is attached, because the first value can arrive as soon
        // as the view lifecycle becomes active and UpdateData writes into all these fields.
        mTextCurrentDate = mRootView.findViewById(R.id.textCommonDate);
        mTextCurrentTime = mRootView.findViewById(R.id.textCommonTime);

        mImageSignalStrength = mRootView.findViewById(R.id.imageSignalStrength);
        mTextSignalStrength = mRootView.findViewById(R.id.textSignalStrength);
        mImageBattery = mRootView.findViewById(R.id.imageBattery);
        mTextBattery = mRootView.findViewById(R.id.textBattery);
        mImageSimCard = mRootView.findViewById(R.id.imageSimCard);
        mTextSimCard = mRootView.findViewById(R.id.textSimCard);

        mTextOperatorValue = mRootView.findViewById(R.id.textOperatorValue);
        mTextSignalStrengthValue = mRootView.findViewById(R.id.textSignalStrengthValue);
        mTextActiveSIMValue = mRootView.findViewById(R.id.textActiveSIMValue);
        mTextGSMStateValue = mRootView.findViewById(R.id.textGSMStateValue);
        mTextGPRSStateValue = mRootView.findViewById(R.id.textGPRSStateValue);
        mTextActiveAbonentValue = mRootView.findViewById(R.id.textActiveAbonentValue);
        mTextActiveServerValue = mRootView.findViewById(R.id.textActiveServerValue);

        // Scoped to this fragment; observing with the view lifecycle owner stops the callbacks
        // after the view is destroyed.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);
        try {
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status data) {
                    // A detached fragment has no Context, which UpdateData needs for colours and
                    // strings, so such updates are dropped.
                    if (getContext() != null) {
                        UpdateData(data);
                    }
                }
            });
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
    }

    /**
     * Redraws the header row and the seven GSM fields. Every GSM field first tests whether either
     * SIM slot in the settings is active and, if neither is, shows "---", with dark gray where the
     * field sets a colour. An exception raised partway is logged and leaves the fields after that
     * point showing the previous update.
     */
    @SuppressWarnings("StringConcatenationInLoop")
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

            String strValue;
            int iIndex;

            // Settings may not be loaded yet; a default instance is used so the SIM-slot checks
            // below read its _sim entries instead of a null reference.
            ModemDevice_Settings ds = ContextProvider.getInstance().getSettingsData().getValue();
            if (ds == null) {
                ds = new ModemDevice_Settings();
            }

            StatusFragmentCommon.setDateTimeInfo(data, mTextCurrentDate, mTextCurrentTime);
            StatusFragmentCommon.setSignalStrengthInfo(context, data, mImageSignalStrength, mTextSignalStrength);
            StatusFragmentCommon.setBatteryInfo(context, data, mImageBattery, mTextBattery);
            StatusFragmentCommon.setSimCardsInfo(context, data, ds, mImageSimCard, mTextSimCard);

            // Имя оператора GSM сети
            strValue = "---";
            if (ds._sim[0]._active != 0 || ds._sim[1]._active != 0) {
                // ActiveSim 0 selects SIM1's operator name and any other value selects SIM2's.
                strValue = data.ActiveSim == 0 ? data.OperatorNameSIM1 : data.OperatorNameSIM2;
            }
            mTextOperatorValue.setText(strValue);

            // Уровень сигнала GSM сети
            int iSignalStrength = -1;
            if (ds._sim[0]._active != 0 || ds._sim[1]._active != 0) {
                // Chosen the same way as the operator name: index 0 uses SIM1's strength, any
                // other value SIM2's.
                iSignalStrength = data.ActiveSim == 0 ? data.SignalStrengthSIM1 : data.SignalStrengthSIM2;

                // Six colours indexed by signal level, from red at level 0 up to dark green at
                // levels 4 and 5; e.g. level 3 is shown in goldenrod.
                @ColorInt int[] arSignalColors = {
                        clrRed, clrPink,        // no/bad
                        clrGoldenRod,
                        clrGoldenRod,           // avg
                        clrDarkGreen,
                        clrDarkGreen            // good/max
                };

                strValue = "UNK";
                // The level is used as an index only when it is below both the length of
                // StrGSMSignal and the six colours; e.g. a level of 6 or more shows "UNK" in red.
                if ((iSignalStrength < ModemDevice_Status.StrGSMSignal.length) && (iSignalStrength < arSignalColors.length)) {
                    strValue = ModemDevice_Status.StrGSMSignal[iSignalStrength];
                    mTextSignalStrengthValue.setText(strValue);
                    mTextSignalStrengthValue.setTextColor(arSignalColors[iSignalStrength]);
                } else {
                    mTextSignalStrengthValue.setText(strValue);
                    mTextSignalStrengthValue.setTextColor(clrRed);
                }
            } else {
                mTextSignalStrengthValue.setText("---");
                mTextSignalStrengthValue.setTextColor(clrDarkDarkGray);
            }

            // Используемая SIM-карта
            strValue = "---";
            if (ds._sim[0]._active != 0 || ds._sim[1]._active != 0) {
                // 0xff keeps "---"; any other value is zero-based and shown one-based, so 0 gives
                // "SIM1" and 1 gives "SIM2".
                iIndex = data.ActiveSim;
                if (iIndex != 0xff) {
                    iIndex++;
                    strValue = String.format("SIM%d", iIndex);
                }
            }
            mTextActiveSIMValue.setText(strValue);

            // Состояние регистрации в GSM сети
            strValue = "---";
            // Colour preset so that a status code matching no case below keeps dark gray.
            int iTextColor = clrDarkDarkGray;
            if (ds._sim[0]._active != 0 || ds._sim[1]._active != 0) {
                // No default branch: an unlisted code keeps "---" in dark gray from the presets.
                // Home and roaming registration are green, searching goldenrod, SMS-only and
                // CSFB-only pink, denied, unknown and empty red, and not searching dark gray.
                switch (data.GsmStatus) {
                    // GSM сеть
                    case ModemDevice_Status.not_registered_not_searching_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_not_registered_not_searching_creg);
                        iTextColor = clrDarkDarkGray;
                        break;
                    case ModemDevice_Status.registered_home_network_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registered_home_network_creg);
                        iTextColor = clrDarkGreen;
                        break;
                    case ModemDevice_Status.not_registered_searching_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_not_registered_searching_creg);
                        iTextColor = clrGoldenRod;
                        break;
                    case ModemDevice_Status.registration_denied_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registration_denied_creg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.unknown_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_unknown_creg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.registered_roaming_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registered_roaming_creg);
                        iTextColor = clrDarkGreen;
                        break;
                    case ModemDevice_Status.registered_sms_only_home_network_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registered_sms_only_home_network_creg);
                        iTextColor = clrPink;
                        break;
                    case ModemDevice_Status.registered_sms_only_roaming_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registered_sms_only_roaming_creg);
                        iTextColor = clrPink;
                        break;
                    case ModemDevice_Status.empty_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_empty_creg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.registered_csfb_only_home_network_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registered_csfb_only_home_network_creg);
                        iTextColor = clrPink;
                        break;
                    case ModemDevice_Status.registered_csfb_only_roaming_creg:
                        strValue = resources.getString(R.string.gsm_reg_status_registered_csfb_only_roaming_creg);
                        iTextColor = clrPink;
                        break;
                }
            }
            mTextGSMStateValue.setText(strValue);
            mTextGSMStateValue.setTextColor(iTextColor);

            // Состояние регистрации в GPRS сети
            strValue = "---";
            iTextColor = clrDarkDarkGray;
            if (ds._sim[0]._active != 0 || ds._sim[1]._active != 0) {
                // GPRS codes follow the same colour scheme as GSM, with emergency attach shown
                // pink; the explicit default gives the same "---" in dark gray as the presets.
                switch (data.GprsStatus) {
                    // GPRS сеть
                    case ModemDevice_Status.not_registered_not_searching_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_not_registered_not_searching_cgreg);
                        iTextColor = clrDarkDarkGray;
                        break;
                    case ModemDevice_Status.registered_home_network_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_registered_home_network_cgreg);
                        iTextColor = clrDarkGreen;
                        break;
                    case ModemDevice_Status.not_registered_searching_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_not_registered_searching_cgreg);
                        iTextColor = clrGoldenRod;
                        break;
                    case ModemDevice_Status.registration_denied_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_registration_denied_cgreg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.unknown_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_unknown_cgreg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.registered_roaming_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_registered_roaming_cgreg);
                        iTextColor = clrDarkGreen;
                        break;
                    case ModemDevice_Status.empty1_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_empty1_cgreg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.empty2_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_empty2_cgreg);
                        iTextColor = clrRed;
                        break;
                    case ModemDevice_Status.attached_for_emergency_cgreg:
                        strValue = resources.getString(R.string.gprs_reg_status_attached_for_emergency_cgreg);
                        iTextColor = clrPink;
                        break;
                    default:
                        strValue = "---";
                        iTextColor = clrDarkDarkGray;
                        break;
                }
            }
            mTextGPRSStateValue.setText(strValue);
            mTextGPRSStateValue.setTextColor(iTextColor);

            // Используемый абонент
            strValue = "---";
            if (ds._sim[0]._active != 0 || ds._sim[1]._active != 0) {
                // 0xff keeps "---"; otherwise the abonent label is followed by the one-based
                // number, e.g. 2 gives the label and "3".
                iIndex = data.ActiveAbonent;
                if (iIndex != 0xff)
                    strValue = String.format("%s %d", resources.getString(R.string.device_status_gsm_abonent), iIndex + 1);
            }
            mTextActiveAbonentValue.setText(strValue);
            // Always dark gray, whatever the value; the server field below is treated the same
            // way.
            mTextActiveAbonentValue.setTextColor(clrDarkDarkGray);

            // Используемый сервер
            strValue = "---";
            // Requires an active SIM slot and a server index other than 0xff; the index is shown
            // one-based like the abonent, e.g. 0 gives the server label and "1".
            if ((ds._sim[0]._active != 0 || ds._sim[1]._active != 0) && data.ActiveServer != 0xff) {
                strValue = String.format("%s %d", resources.getString(R.string.device_status_gsm_server), data.ActiveServer + 1);
            }
            mTextActiveServerValue.setText(strValue);
            mTextActiveServerValue.setTextColor(clrDarkDarkGray);

        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }
}
