/*
 * Shows one modem device's status on a single screen: power voltage, temperature, access level,
 * hardware errors, device clock, GSM signal, battery and SIM slot. The fragment inflates its
 * layout, finds its views, then watches the status data from a StatusViewModel. Each new status
 * goes to UpdateData. UpdateData fills the plain text fields itself and hands the indicator
 * widgets to four public static helpers. Those helpers take their context and views as arguments,
 * so another screen can reuse them with its own views. Device settings and version come from the
 * ContextProvider singleton, read at the moment of each update.
 */
package ru.vellevik.ast.ui.status.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.Locale;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

public class StatusFragmentCommon extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads; the two must stay identical.
     */
    private static final String ARG_ITEMNUMBER = "item_number";

    public static final String TAG = StatusFragmentCommon.class.getSimpleName();

    /**
     * Set in onCreateView; onActivityCreated looks up every field below through it, so it must not
     * be used before the view exists.
     */
    private View                mRootView;
    private StatusViewModel     mViewModel;
    private TextView            mTextDeviceType;
    private TextView            mTextSerial;
    private TextView            mTextVoltage;
    private TextView            mTextTemperature;
    private TextView            mTextAccessLevel;
    private TextView            mTextHardwareErrors;
    private TextView            mTextCurrentDate;
    private TextView            mTextCurrentTime;

    private ImageView           mImageSignalStrength;
    private TextView            mTextSignalStrength;

    private ImageView           mImageBattery;
    private TextView            mTextBattery;

    private ImageView           mImageSimCard;
    private TextView            mTextSimCard;

    /**
     * Stays 0 when the fragment was created without an arguments bundle.
     */
    private int                 mItemNumber;

    /**
     * Passing the number through setArguments rather than a constructor keeps it available when
     * the framework recreates the fragment with its no-argument constructor.
     */
    public static StatusFragmentCommon newInstance(int itemNumber) {
        StatusFragmentCommon fragment = new StatusFragmentCommon();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_status_common, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();

        // These lookups rely on mRootView, which onCreateView has already set by the time this
        // callback runs.
        mTextDeviceType = mRootView.findViewById(R.id.textDeviceTypeValue);
        mTextSerial = mRootView.findViewById(R.id.textSerialValue);
        mTextVoltage = mRootView.findViewById(R.id.textVoltageValue);
        mTextTemperature = mRootView.findViewById(R.id.textTemperatureValue);
        mTextAccessLevel = mRootView.findViewById(R.id.textAccessLevelValue);
        mTextHardwareErrors = mRootView.findViewById(R.id.textHardwareErrorsValue);

        mTextCurrentDate = mRootView.findViewById(R.id.textCommonDate);
        mTextCurrentTime = mRootView.findViewById(R.id.textCommonTime);

        mImageSignalStrength = mRootView.findViewById(R.id.imageSignalStrength);
        mTextSignalStrength = mRootView.findViewById(R.id.textSignalStrength);

        mImageBattery = mRootView.findViewById(R.id.imageBattery);
        mTextBattery = mRootView.findViewById(R.id.textBattery);

        mImageSimCard = mRootView.findViewById(R.id.imageSimCard);
        mTextSimCard = mRootView.findViewById(R.id.textSimCard);

        // Scoping the provider to this fragment gives each fragment instance its own
        // StatusViewModel.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

        try {
            // Observing with the view lifecycle owner stops delivery when the view is destroyed,
            // so UpdateData never writes to views that are gone.
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(ModemDevice_Status modemDeviceStatus) {
                    // UpdateData resolves colours and resources through the context, so an update
                    // that arrives while the fragment is detached is dropped.
                    if(getContext() != null) {
                        UpdateData(modemDeviceStatus);
                    }
                }
            });
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
    }

    // Обновление данных в полях на экране
    private void UpdateData(ModemDevice_Status devstat) {
        // One outer catch logs any failure, so a single bad value ends this update early but never
        // crashes the screen.
        try {
            Context context = getContext();
            int textColorRed         = ContextCompat.getColor(context, R.color.colorRed);
            int textColorGoldenrod   = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int textColorPink        = ContextCompat.getColor(context, R.color.colorPink);
            int textColorDarkGreen   = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int textColorDarkGray    = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            // Настройки устройства
            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            // With no settings loaded yet, a default settings object is passed to setSimCardsInfo
            // so it has something to inspect.
            if(settings == null) settings = new ModemDevice_Settings();

            // Информация о версии устройства
            ModemDevice_Version version= ContextProvider.getInstance().getVersionData().getValue();
            // With no version data, the device type and serial fields keep whatever text they
            // already show.
            if(version != null) {
                try {
                    String sDeviceType = String.format(Locale.getDefault(), "%s-%s", version.Manuf.StrDevice, version.Manuf.StrModel);
                    mTextDeviceType.setText(sDeviceType);
                    // The serial is zero-padded to eight digits, so 1234 is shown as "00001234".
                    String sSerial = String.format(Locale.getDefault(), "%08d", version.Serial);
                    mTextSerial.setText(sSerial);
                }catch (Exception e){
                    // A formatting failure, for example a missing manufacturer block, replaces
                    // both version fields with "---".
                    Tracer.get().traceException(TAG, e.getMessage(), e);

                    mTextDeviceType.setText("---");
                    mTextSerial.setText("---");
                }
            }

            // Напряжение питания, вольты
            mTextVoltage.setText(String.format(Locale.getDefault(), "%.1f", devstat.Voltage));
            // Температура микроконтроллера, градусы цельсия
            mTextTemperature.setText(String.format(Locale.getDefault(), "%.1f", devstat.Temperature));
            // Уровень доступа по паролю
            String strAL = "";
            try{
                // If the access level cannot be turned into text, the generic "none" string is
                // shown instead.
                strAL = ModemDevice_Status.getStrAccessLevel(getContext(), devstat.AccessLevel);
            }catch (Exception e) {
                Tracer.get().traceException(TAG, e.getMessage(), e);

                strAL = getResources().getString(R.string.device_status_none);
            }
            mTextAccessLevel.setText(strAL);

            // Ошибки оборудования
            String sHwErrors = ModemDevice_Status.GetStrHardwareErrors(devstat.HardwareErrors);
            // An empty string from GetStrHardwareErrors means no error is present, which is shown
            // as grey "none"; any other text is shown in red.
            if(!sHwErrors.equals(""))
            {
                mTextHardwareErrors.setText(sHwErrors);
                mTextHardwareErrors.setTextColor(textColorRed);
            }
            else
            {
                mTextHardwareErrors.setText(R.string.flowmeter_errors_none);
                mTextHardwareErrors.setTextColor(textColorDarkGray);
            }

            // setDateTimeInfo has no catch of its own, so an exception there reaches the outer
            // catch and skips the three indicator updates that follow.
            setDateTimeInfo(devstat, mTextCurrentDate, mTextCurrentTime);
            setSignalStrengthInfo(context, devstat, mImageSignalStrength, mTextSignalStrength);
            setBatteryInfo(context, devstat, mImageBattery, mTextBattery);
            setSimCardsInfo(context, devstat, settings, mImageSimCard, mTextSimCard);
        }catch (Exception e){
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    // Отображение интенсивности сигнала GSM от базовой станции
    public static void setSignalStrengthInfo(Context context, ModemDevice_Status devstat, ImageView objImage, TextView objText) {
        // When GSM is on, the signal value of the active SIM selects text, colour and image from
        // three parallel tables. A value that is too large for the tables shows "UNK" and the off
        // image.
        try {
            int textColorRed = ContextCompat.getColor(context, R.color.colorRed);
            int textColorGoldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int textColorPink = ContextCompat.getColor(context, R.color.colorPink);
            int textColorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int textColorDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            // Интенсивность сигнала GSM
            if (devstat.GsmOn != 0) {
                // Уровень сигнала для активной SIM-карты
                int activeSimSignal = (devstat.ActiveSim == 0) ? devstat.SignalStrengthSIM1 : devstat.SignalStrengthSIM2;
                // Индикатор сигнала GSM-модема
                int[] indicatorDrawableGsm = {
                        R.drawable.signal_strength0,
                        R.drawable.signal_strength1,
                        R.drawable.signal_strength2,
                        R.drawable.signal_strength3,
                        R.drawable.signal_strength4,
                        R.drawable.signal_strength5};
                // Indexed by the same signal level as the drawable table, running from red at
                // level 0 to dark green at levels 4 and 5.
                int[] indicatorColorsGsm = {
                        textColorRed,
                        textColorPink,
                        textColorGoldenrod,
                        textColorGoldenrod,
                        textColorDarkGreen,
                        textColorDarkGreen
                };
                // Отображаем строку с описанием
                if (activeSimSignal < ModemDevice_Status.StrGSMSignal.length && activeSimSignal < 6) {
                    // The bound of 6 matches the size of both local tables; the StrGSMSignal
                    // length check guards the string table. For example, level 3 gives
                    // StrGSMSignal[3] in goldenrod.
                    objText.setText(ModemDevice_Status.StrGSMSignal[activeSimSignal]);
                    objText.setTextColor(indicatorColorsGsm[activeSimSignal]);
                } else {
                    objText.setText("UNK");
                    objText.setTextColor(textColorRed);
                }
                // Отображаем окрашенный индикатор уровня сигнала
                if (activeSimSignal < ModemDevice_Status.StrGSMSignal.length && activeSimSignal < 6) {
                    // Uses the same bounds test as the text, so a level that shows "UNK" always
                    // gets the off image.
                    objImage.setImageResource(indicatorDrawableGsm[activeSimSignal]);
                } else {
                    objImage.setImageResource(R.drawable.signal_strength_off);
                }
            } else {
                // GSM-модем выключен
                objText.setText("GSM off");
                // With GSM off, the signal value is ignored entirely.
                objText.setTextColor(textColorDarkGray);
                objImage.setImageResource(R.drawable.signal_strength_off);
            }
        }catch (Exception e){
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    // Отображение уровня заряда батареи
    public static void setBatteryInfo(Context context, ModemDevice_Status devstat, ImageView objImage, TextView objText) {
        try {
            int textColorRed = ContextCompat.getColor(context, R.color.colorRed);
            int textColorGoldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int textColorPink = ContextCompat.getColor(context, R.color.colorPink);
            int textColorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int textColorDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            // Each view is checked for null, so a caller can pass only the text or only the image.
            double rlf = (double) devstat.ResourceLeft;
            // Dividing by one million turns the raw value into the percentage that is shown. For
            // example, 85000000 becomes "85.0%" and falls in the top band.
            rlf = rlf / 1000000;
            String sLeft = String.format(Locale.getDefault(), "%.1f%s", rlf, "%");
            if (objText != null) {
                objText.setText(sLeft);
            }

            // The bands are checked from the highest down, and each bound is exclusive: exactly
            // 80.0 gets the 80 image, and exactly 5.0 gets the empty image in red.
            if (rlf > 80.) {
                if (objImage != null) {
                    objImage.setImageResource(R.drawable.battery_100);
                }
                if (objText != null) {
                    objText.setTextColor(textColorDarkGray);
                }
            } else if (rlf > 60.) {
                if (objImage != null) {
                    objImage.setImageResource(R.drawable.battery_80);
                }
                if (objText != null) {
                    objText.setTextColor(textColorDarkGray);
                }
            } else if (rlf > 40.) {
                if (objImage != null) {
                    objImage.setImageResource(R.drawable.battery_60);
                }
                if (objText != null) {
                    objText.setTextColor(textColorDarkGray);
                }
            } else if (rlf > 20.) {
                if (objImage != null) {
                    objImage.setImageResource(R.drawable.battery_40);
                }
                if (objText != null) {
                    objText.setTextColor(textColorDarkGray);
                }
            } else if (rlf > 5.) {
                // Between 5 and 20 percent the text turns goldenrod as a warning; all higher bands
                // stay grey.
                if (objImage != null) {
                    objImage.setImageResource(R.drawable.battery_20);
                }
                if (objText != null) {
                    objText.setTextColor(textColorGoldenrod);
                }
            } else {
                // Values at or below 5, including zero and negative values, get the empty battery
                // image and red text.
                if (objImage != null) {
                    objImage.setImageResource(R.drawable.battery_zero);
                }
                if (objText != null) {
                    objText.setTextColor(textColorRed);
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    // Отображение информации об активной SIM-карте
    public static void setSimCardsInfo(Context context, ModemDevice_Status devstat, ModemDevice_Settings settings, ImageView objImage, TextView objText) {
        try {
            int textColorRed       = ContextCompat.getColor(context, R.color.colorRed);
            int textColorGoldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int textColorPink      = ContextCompat.getColor(context, R.color.colorPink);
            int textColorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int textColorDarkGray  = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            String strSim = "---";
            // The image depends on which SIM slots are enabled in settings. ActiveSim only matters
            // when both are enabled. This expects the settings to hold at least two SIM entries.
            if (settings._sim[0]._active != 0 || settings._sim[1]._active != 0) {
                // With both slots enabled, ActiveSim 0 shows SIM1 as active and any other value
                // shows SIM2.
                if (settings._sim[0]._active != 0 && settings._sim[1]._active != 0) {
                    if (devstat.ActiveSim != 0) {
                        objImage.setImageResource(R.drawable.sim2_active);
                        strSim = "SIM2";
                    } else {
                        objImage.setImageResource(R.drawable.sim1_active);
                        strSim = "SIM1";
                    }
                } else if (settings._sim[0]._active != 0) {
                    // With a single enabled slot, the "only" image is shown whatever ActiveSim
                    // reports.
                    objImage.setImageResource(R.drawable.sim1_only);
                    strSim = "SIM1";
                } else if (settings._sim[1]._active != 0) {
                    objImage.setImageResource(R.drawable.sim2_only);
                    strSim = "SIM2";
                }
            } else {
                // Neither slot enabled: no-SIM image with "---", the same text as the initial
                // value.
                objImage.setImageResource(R.drawable.no_sim);
                strSim = "---";
            }
            objText.setText(strSim);
            objText.setTextColor(textColorDarkGray);
        }catch (Exception e){
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    // Отображение текущих времени дня и даты
    public static void setDateTimeInfo(ModemDevice_Status devstat, TextView objDate, TextView objTime) {
        // The fields are printed exactly as the device reports them, with no validation or
        // calendar conversion.
        int y = devstat.Chrono.Year;
        int M = devstat.Chrono.Mon;
        int d = devstat.Chrono.Day;
        int h = devstat.Chrono.Hour;
        int m = devstat.Chrono.Min;
        int s = devstat.Chrono.Sec;
        // Shown as day.month.year, each padded to two digits. For example, day 5, month 3, year 24
        // gives "05.03.24"; a four-digit year is printed in full.
        objDate.setText(String.format(Locale.getDefault(), "%02d.%02d.%02d", d, M, y));
        // Time is shown in 24-hour order as hours:minutes:seconds. For example, 9, 7 and 0 give
        // "09:07:00".
        objTime.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s));
    }
}
