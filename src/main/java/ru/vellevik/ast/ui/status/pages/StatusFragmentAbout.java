/*
 * Shows a device's identity, version and module data along with live power and battery readings,
 * and saves the shown name/value pairs to a text document the user picks. onActivityCreated binds
 * every view, observes the fragment-scoped StatusViewModel and builds the ordered list of
 * label/value pairs. Each status change runs UpdateData, which fills the header through
 * StatusFragmentCommon and then the sections. Version and battery setup data are read from the
 * ContextProvider singleton at each update rather than observed. Saving runs saveFile, then
 * onActivityResult, then onSaveFilePathSelected and saveAboutToTxt, and a shared flag stays set
 * while the document picker is open.
 */
package ru.vellevik.ast.ui.status.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_BatterySetup;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.common.Common;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

/**
 * All views are bound in onActivityCreated rather than onCreateView, so every view field is null
 * until that callback has run.
 */
public class StatusFragmentAbout extends Fragment {

    public static final String TAG = StatusFragmentAbout.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in saveFile and matched in onActivityResult to
     * recognise the picker's answer.
     */
    public static final int BROWSE_FILES_ACTIVITY_FOR_SAVE = 1;

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_ITEMNUMBER = "item_number";

    private StatusViewModel mViewModel;

    /**
     * Stays 0 when the fragment was created without an arguments bundle.
     */
    private int mItemNumber;
    /**
     * Kept from onCreateView so that onActivityCreated can look up child views after inflation.
     */
    private View mRootView;

    // Header
    private TextView mTextCurrentDate;
    private TextView mTextCurrentTime;

    private ImageView mImageSignalStrength;
    private TextView mTextSignalStrength;

    private ImageView mImageBattery;
    private TextView mTextBattery;

    private ImageView mImageSimCard;
    private TextView mTextSimCard;

    // About
    private TextView mTextDevType;
    private TextView mTextDevModel;
    private TextView mTextManufacturer;
    private TextView mTextDevSerial;
    private TextView mTextModelDescr;
    private TextView mTextProductionDate;
    private TextView mTextUniqueId;
    private TextView mTextHardwareVersion;
    private TextView mTextSoftwareVersion;
    private TextView mTextBuildDate;
    private TextView mTextGSMManufacturer;
    private TextView mTextGSMModel;
    private TextView mTextGSMSoft;
    private TextView mTextGSMImei;
    private TextView mTextGSMImsi;
    private TextView mTextBLEManufacturer;
    private TextView mTextBLEModel;
    private TextView mTextBLESoft;
    private TextView mTextBLELocalAddr;
    private TextView mTextExtraVoltage;
    private TextView mTextExtraCurrentMom;
    private TextView mTextExtraCurrentAve;
    private TextView mTextExtraTemperature;
    private TextView mTextExtraAccessLevel;
    private TextView mTextExtraBatCnt;
    private TextView mTextExtraBatInitialCap;
    private TextView mTextExtraBatSetupDate;
    private TextView mTextExtraBatResLeft;
    private TextView mTextExtraBatResLeftProc;
    private TextView mTextExtraBatTimeLeft;
    private TextView mTextExtraHardwareErrors;

    /**
     * Label views paired with the value views in mTextViewArray, so their on-screen text, whatever
     * the layout's strings and locale give, becomes the label text before the colon in the saved
     * file.
     */
    private TextView mTextDevTypeName;
    private TextView mTextDevModelName;
    private TextView mTextManufacturerName;
    private TextView mTextDevSerialName;
    private TextView mTextModelDescrName;
    private TextView mTextProductionDateName;
    private TextView mTextUniqueIdName;
    private TextView mTextHardwareVersionName;
    private TextView mTextSoftwareVersionName;
    private TextView mTextBuildDateName;
    private TextView mTextGSMManufacturerName;
    private TextView mTextGSMModelName;
    private TextView mTextGSMSoftName;
    private TextView mTextGSMImeiName;
    private TextView mTextGSMImsiName;
    private TextView mTextBLEManufacturerName;
    private TextView mTextBLEModelName;
    private TextView mTextBLESoftName;
    private TextView mTextBLELocalAddrName;
    private TextView mTextExtraVoltageName;
    private TextView mTextExtraCurrentMomName;
    private TextView mTextExtraCurrentAveName;
    private TextView mTextExtraTemperatureName;
    private TextView mTextExtraAccessLevelName;
    private TextView mTextExtraBatCntName;
    private TextView mTextExtraBatInitialCapName;
    private TextView mTextExtraBatSetupDateName;
    private TextView mTextExtraBatResLeftName;
    private TextView mTextExtraBatResLeftProcName;
    private TextView mTextExtraBatTimeLeftName;
    private TextView mTextExtraHardwareErrorsName;
    /**
     * Container that mButtonMore shows and hides; its visibility mirrors the shared
     * mAboutExtraVisible flag.
     */
    private LinearLayout mLayoutExtraBlock;

    private Button mButtonMore;
    private Button mButtonSave;

    // Name/value pairs written to the saved text file
    List<StatusFragmentAbout_PairTextView> mTextViewArray = new ArrayList<StatusFragmentAbout_PairTextView>();

    /**
     * Factory that stores the item number in the arguments bundle, which the framework keeps when
     * it re-creates the fragment, so onCreate can restore it.
     */
    public static StatusFragmentAbout newInstance(int itemNumber) {
        StatusFragmentAbout fragment = new StatusFragmentAbout();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_status_about, container, false);
        return mRootView;
    }

    /**
     * Views are bound before the observer and the pair list are set up, because UpdateData and
     * saveAboutToTxt write to or read from every one of these fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();

        mTextCurrentDate = mRootView.findViewById(R.id.textCommonDate);
        mTextCurrentTime = mRootView.findViewById(R.id.textCommonTime);

        mImageSignalStrength = mRootView.findViewById(R.id.imageSignalStrength);
        mTextSignalStrength = mRootView.findViewById(R.id.textSignalStrength);

        mImageBattery = mRootView.findViewById(R.id.imageBattery);
        mTextBattery = mRootView.findViewById(R.id.textBattery);

        mImageSimCard = mRootView.findViewById(R.id.imageSimCard);
        mTextSimCard = mRootView.findViewById(R.id.textSimCard);

        // About
        mTextDevType = mRootView.findViewById(R.id.textDeviceTypeValue);
        mTextDevModel = mRootView.findViewById(R.id.textDevModelValue);
        mTextManufacturer = mRootView.findViewById(R.id.textManufacturerValue);
        mTextDevSerial = mRootView.findViewById(R.id.textSerialValue);
        mTextModelDescr = mRootView.findViewById(R.id.textModelDescrValue);
        mTextProductionDate = mRootView.findViewById(R.id.textProductionDateValue);
        mTextUniqueId = mRootView.findViewById(R.id.textUniqueIdValue);
        mTextHardwareVersion = mRootView.findViewById(R.id.textHardwareVersionValue);
        mTextSoftwareVersion = mRootView.findViewById(R.id.textSoftwareVersionValue);
        mTextBuildDate = mRootView.findViewById(R.id.textBuildDateValue);
        mTextGSMManufacturer = mRootView.findViewById(R.id.textGSMManufacturerValue);
        mTextGSMModel = mRootView.findViewById(R.id.textGSMModuleValue);
        mTextGSMSoft = mRootView.findViewById(R.id.textGSMSoftwareValue);
        mTextGSMImei = mRootView.findViewById(R.id.textGSMIMEIValue);
        mTextGSMImsi = mRootView.findViewById(R.id.textGSMIMSIValue);
        mTextBLEManufacturer = mRootView.findViewById(R.id.textBLEManufacturerValue);
        mTextBLEModel = mRootView.findViewById(R.id.textBLEModuleValue);
        mTextBLESoft = mRootView.findViewById(R.id.textBLESoftwareValue);
        mTextBLELocalAddr = mRootView.findViewById(R.id.textBLELocalAddrValue);

        mTextExtraVoltage = mRootView.findViewById(R.id.textVoltageValue);
        mTextExtraCurrentMom = mRootView.findViewById(R.id.textConsumptionMomValue);
        mTextExtraCurrentAve = mRootView.findViewById(R.id.textConsumptionAveValue);
        mTextExtraTemperature = mRootView.findViewById(R.id.textTemperatureValue);
        mTextExtraAccessLevel = mRootView.findViewById(R.id.textAccessLevelValue);
        mTextExtraBatCnt = mRootView.findViewById(R.id.textBatteryCntValue);
        mTextExtraBatInitialCap = mRootView.findViewById(R.id.textBatteryCapacityValue);
        mTextExtraBatSetupDate = mRootView.findViewById(R.id.textBatterySetupDateValue);
        mTextExtraBatResLeft = mRootView.findViewById(R.id.textBatCapacityLeftValue);
        mTextExtraBatResLeftProc = mRootView.findViewById(R.id.textBatCapacityLeftProcValue);
        mTextExtraBatTimeLeft = mRootView.findViewById(R.id.textBatteryTimeLeftValue);
        mTextExtraHardwareErrors = mRootView.findViewById(R.id.textHardwareErrorsValue);

        mTextDevTypeName = mRootView.findViewById(R.id.textDeviceTypeName);
        mTextDevModelName = mRootView.findViewById(R.id.textDevModelName);
        mTextManufacturerName = mRootView.findViewById(R.id.textManufacturerName);
        mTextDevSerialName = mRootView.findViewById(R.id.textSerialName);
        mTextModelDescrName = mRootView.findViewById(R.id.textModelDescrName);
        mTextProductionDateName = mRootView.findViewById(R.id.textProductionDateName);
        mTextUniqueIdName = mRootView.findViewById(R.id.textUniqueIdName);
        mTextHardwareVersionName = mRootView.findViewById(R.id.textHardwareVersionName);
        mTextSoftwareVersionName = mRootView.findViewById(R.id.textSoftwareVersionName);
        mTextBuildDateName = mRootView.findViewById(R.id.textBuildDateName);
        mTextGSMManufacturerName = mRootView.findViewById(R.id.textGSMManufacturerName);
        mTextGSMModelName = mRootView.findViewById(R.id.textGSMModuleName);
        mTextGSMSoftName = mRootView.findViewById(R.id.textGSMSoftwareName);
        mTextGSMImeiName = mRootView.findViewById(R.id.textGSMIMEIName);
        mTextGSMImsiName = mRootView.findViewById(R.id.textGSMIMSIName);
        mTextBLEManufacturerName = mRootView.findViewById(R.id.textBLEManufacturerName);
        mTextBLEModelName = mRootView.findViewById(R.id.textBLEModuleName);
        mTextBLESoftName = mRootView.findViewById(R.id.textBLESoftwareName);
        mTextBLELocalAddrName = mRootView.findViewById(R.id.textBLELocalAddrName);

        mTextExtraVoltageName = mRootView.findViewById(R.id.textVoltageName);
        mTextExtraCurrentMomName = mRootView.findViewById(R.id.textConsumptionMomName);
        mTextExtraCurrentAveName = mRootView.findViewById(R.id.textConsumptionAveName);
        mTextExtraTemperatureName = mRootView.findViewById(R.id.textTemperatureName);
        mTextExtraAccessLevelName = mRootView.findViewById(R.id.textAccessLevelName);
        mTextExtraBatCntName = mRootView.findViewById(R.id.textBatteryCntName);
        mTextExtraBatInitialCapName = mRootView.findViewById(R.id.textBatteryCapacityName);
        mTextExtraBatSetupDateName = mRootView.findViewById(R.id.textBatterySetupDateName);
        mTextExtraBatResLeftName = mRootView.findViewById(R.id.textBatCapacityLeftName);
        mTextExtraBatResLeftProcName = mRootView.findViewById(R.id.textBatCapacityLeftProcName);
        mTextExtraBatTimeLeftName = mRootView.findViewById(R.id.textBatteryTimeLeftName);
        mTextExtraHardwareErrorsName = mRootView.findViewById(R.id.textHardwareErrorsName);

        mLayoutExtraBlock = mRootView.findViewById(R.id.layoutExtraBlock);

        mButtonMore = mRootView.findViewById(R.id.buttonMore);
        mButtonSave = mRootView.findViewById(R.id.buttonSave);

        // Passing this scopes the view model to this fragment instance, so it survives
        // configuration changes and is shared only with whatever shares that owner.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

        try {
            // Observing with the view lifecycle owner removes the observer when the view is
            // destroyed, so a re-created view gets a fresh observer and a dead view is never
            // updated.
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(@Nullable ModemDevice_Status modemDevice_status) {
                    // UpdateData needs a context for colours, strings and resources; while the
                    // fragment is detached the update is skipped and the next change repaints.
                    if (getContext() != null) {
                        UpdateData(modemDevice_status);
                    }
                }
            });
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }

        mButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE is handled like GONE, so any hidden state opens the block; the new
                // state is stored in the shared settings so the restore step below shows the same
                // state the next time the view is created.
                switch (mLayoutExtraBlock.getVisibility()) {
                    case View.VISIBLE:
                        mLayoutExtraBlock.setVisibility(View.GONE);
                        ContextProvider.getInstance().mSettingsDataCommon.mAboutExtraVisible = false;
                        break;
                    case View.INVISIBLE:
                    case View.GONE:
                        mLayoutExtraBlock.setVisibility(View.VISIBLE);
                        ContextProvider.getInstance().mSettingsDataCommon.mAboutExtraVisible = true;
                        break;
                }
            }
        });

        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();

                // When permission is missing this branch only asks for it and does not call
                // saveFile, so nothing is saved on this click.
                if (!MainActivity.checkForExternalStoragePermission(activity)) {
                    MainActivity.requestForExternalStoragePermission(activity);
                }
                else {
                    // A null initial Uri gives the picker no starting-location hint.
                    saveFile(null);
                }
            }
        });

        // Restores the extra block's visibility from the shared flag that the More button writes.
        mLayoutExtraBlock.setVisibility(ContextProvider.getInstance().mSettingsDataCommon.mAboutExtraVisible? View.VISIBLE: View.GONE);

        // The fragment instance can outlive its view, and onActivityCreated runs again for each
        // new view, so without clearing, the list would hold duplicate pairs pointing at stale
        // views.
        mTextViewArray.clear();

        // Insertion order here is the line order of the saved file; the extra block's pairs are
        // included even while that block is hidden.
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextDevTypeName, mTextDevType));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextDevModelName, mTextDevModel));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextManufacturerName, mTextManufacturer));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextDevSerialName, mTextDevSerial));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextModelDescrName, mTextModelDescr));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextProductionDateName, mTextProductionDate));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextUniqueIdName, mTextUniqueId));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextHardwareVersionName, mTextHardwareVersion));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextSoftwareVersionName, mTextSoftwareVersion));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextBuildDateName, mTextBuildDate));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextGSMManufacturerName, mTextGSMManufacturer));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextGSMModelName, mTextGSMModel));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextGSMSoftName, mTextGSMSoft));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextGSMImeiName, mTextGSMImei));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextGSMImsiName, mTextGSMImsi));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextBLEManufacturerName, mTextBLEManufacturer));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextBLEModelName, mTextBLEModel));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextBLESoftName, mTextBLESoft));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextBLELocalAddrName, mTextBLELocalAddr));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraVoltageName, mTextExtraVoltage));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraCurrentMomName, mTextExtraCurrentMom));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraCurrentAveName, mTextExtraCurrentAve));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraTemperatureName, mTextExtraTemperature));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraAccessLevelName, mTextExtraAccessLevel));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraBatCntName, mTextExtraBatCnt));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraBatInitialCapName, mTextExtraBatInitialCap));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraBatSetupDateName, mTextExtraBatSetupDate));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraBatResLeftName, mTextExtraBatResLeft));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraBatResLeftProcName, mTextExtraBatResLeftProc));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraBatTimeLeftName, mTextExtraBatTimeLeft));
        mTextViewArray.add(new StatusFragmentAbout_PairTextView(mTextExtraHardwareErrorsName, mTextExtraHardwareErrors));
    }

    /**
     * Any exception in the header calls is traced and skips the rest of this update; the section
     * methods below catch their own errors, so a failure in one section does not stop the others.
     */
    private void UpdateData(ModemDevice_Status mds) {
        try {
            Context context = getContext();
            int colorRed = ContextCompat.getColor(context, R.color.colorRed);
            int colorGoldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int colorPink = ContextCompat.getColor(context, R.color.colorPink);
            int colorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            // A default ModemDevice_Settings stands in until settings have been received, so
            // setSimCardsInfo always gets a non-null object.
            ModemDevice_Settings settings = ContextProvider.getInstance().getSettingsData().getValue();
            if (settings == null) {
                settings = new ModemDevice_Settings();
            }

            // Header
            StatusFragmentCommon.setDateTimeInfo(mds, mTextCurrentDate, mTextCurrentTime);
            StatusFragmentCommon.setSignalStrengthInfo(context, mds, mImageSignalStrength, mTextSignalStrength);
            StatusFragmentCommon.setBatteryInfo(context, mds, mImageBattery, mTextBattery);
            StatusFragmentCommon.setSimCardsInfo(context, mds, settings, mImageSimCard, mTextSimCard);

            // About
            UpdateData_Common(mds);
            UpdateData_Gsm(mds);
            UpdateData_Ble(mds);
            UpdateData_Extra(mds);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Version data is read when the status changes, not observed, so a new version only appears
     * after the next status update; with no version yet, the fields keep their current text.
     */
    private void UpdateData_Common(ModemDevice_Status mds) {
        try {
            ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();
            if (version != null) {
                try {

                    mTextDevType.setText(version.Manuf.StrDevice);
                    mTextDevModel.setText(version.Manuf.StrModel);
                    mTextManufacturer.setText(version.Manuf.StrManuf);
                    // Serial padded with zeros to at least 8 digits, e.g. 1234 gives "00001234".
                    mTextDevSerial.setText(String.format(Locale.getDefault(), "%08d", version.Serial));
                    mTextModelDescr.setText(version.Manuf.StrDescr);

                    // The year is stored as an offset from 2000. Year 23, Mon 5, Day 7, 14:03:09
                    // gives "07.05.2023 14:03:09", because %02d is only a minimum width.
                    long year = (long) (version.Manuf.Chrono.Year + 2000);
                    long mon = (long) version.Manuf.Chrono.Mon;
                    long day = (long) version.Manuf.Chrono.Day;
                    long hour = (long) version.Manuf.Chrono.Hour;
                    long min = (long) version.Manuf.Chrono.Min;
                    long sec = (long) version.Manuf.Chrono.Sec;
                    String strDateTimeUser = String.format(Locale.getDefault(), "%02d.%02d.%02d %02d:%02d:%02d", day, mon, year, hour, min, sec);
                    mTextProductionDate.setText(strDateTimeUser);

                    // High word first, then low word, each as at least 8 uppercase hex digits:
                    // 0x1A2B and 0xFF give "00001A2B000000FF".
                    String strUniqueId = String.format(Locale.getDefault(), "%08X%08X", version.McuIDLh & ~0L, version.McuIDLl & ~0L);
                    mTextUniqueId.setText(strUniqueId);
                    // The high byte is the major part and the low byte the minor part, both in
                    // hex, so 0x0102 gives "01.02" and 0x0A10 gives "0A.10"; the software version
                    // below uses the same layout.
                    String strHardwareVersion = String.format(Locale.getDefault(), "%02X.%02X", ((version.HardwareVersion >> 8) & 0xFF), ((version.HardwareVersion >> 0) & 0xFF));
                    mTextHardwareVersion.setText(strHardwareVersion);
                    String strSoftwareVersion = String.format(Locale.getDefault(), "%02X.%02X", ((version.SoftwareVersion >> 8) & 0xFF), ((version.SoftwareVersion >> 0) & 0xFF));
                    mTextSoftwareVersion.setText(strSoftwareVersion);

                    // The build-date row shows the version text string exactly as received.
                    mTextBuildDate.setText(version.StrTextVers);
                } catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Uses the same version snapshot pattern as UpdateData_Common; the module strings are shown as
     * received.
     */
    private void UpdateData_Gsm(ModemDevice_Status mds) {
        try {
            ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();
            if (version != null) {
                mTextGSMManufacturer.setText(version.GsmManufacturer);
                mTextGSMModel.setText(version.GsmModel);
                mTextGSMSoft.setText(version.GsmSoftware);
                mTextGSMImei.setText(version.GsmImei);
                mTextGSMImsi.setText(version.GsmImsi);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * BLE module strings come from the same version object and are shown as received; with no
     * version yet they keep their current text.
     */
    private void UpdateData_Ble(ModemDevice_Status mds) {
        try {
            ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();
            if (version != null) {
                mTextBLEManufacturer.setText(version.BleManufacturer);
                mTextBLEModel.setText(version.BleModel);
                mTextBLESoft.setText(version.BleSoftware);
                mTextBLELocalAddr.setText(version.BleLocalAddress);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * A null status throws at the first field, and the catch at the end leaves the whole extra
     * block as it was.
     */
    private void UpdateData_Extra(ModemDevice_Status mds) {
        try {
            Context context = getContext();
            int colorRed = ContextCompat.getColor(context, R.color.colorRed);
            int colorGoldenrod = ContextCompat.getColor(context, R.color.colorGoldenrod);
            int colorPink = ContextCompat.getColor(context, R.color.colorPink);
            int colorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);

            // Formatting with the default locale means the decimal separator follows the device
            // locale, for example a comma in Russian, and that same text ends up in the saved
            // file.
            mTextExtraVoltage.setText(String.format(Locale.getDefault(), "%.3f", mds.Voltage));
            mTextExtraCurrentMom.setText(String.format(Locale.getDefault(), "%.3f", mds.ConsumptionCur));
            mTextExtraCurrentAve.setText(String.format(Locale.getDefault(), "%.3f", mds.ConsumptionAvr));
            mTextExtraTemperature.setText(String.format(Locale.getDefault(), "%.1f", mds.Temperature));
            // The access level number is turned into display text by ModemDevice_Status, which
            // needs the context for string resources.
            mTextExtraAccessLevel.setText(ModemDevice_Status.getStrAccessLevel(getContext(), mds.AccessLevel));

            // Without battery setup data, every row from here on, including hardware errors, keeps
            // its current text, even though some of those values come from the status.
            ModemDevice_BatterySetup batterySetup = ContextProvider.getInstance().getBatterySetupData().getValue();
            if (batterySetup != null) {

                mTextExtraBatCnt.setText(String.format(Locale.getDefault(), "%d", batterySetup._batCnt));
                // 10e5 is 1,000,000 (10 × 10^5), so a stored 2,500,000 is shown as "2.5".
                mTextExtraBatInitialCap.setText(String.format(Locale.getDefault(), "%.1f", batterySetup._batteryCapacityInitial / 10e5));

                // The setup date is decoded the same way as the production date: the year is
                // offset from 2000 and the result is shown as day.month.year hour:minute:second.
                long year = (long) (batterySetup._year + 2000);
                long mon = (long) batterySetup._mon;
                long day = (long) batterySetup._day;
                long hour = (long) batterySetup._hour;
                long min = (long) batterySetup._min;
                long sec = (long) batterySetup._sec;
                String strDateTimeUser = String.format(Locale.getDefault(), "%02d.%02d.%02d %02d:%02d:%02d", day, mon, year, hour, min, sec);
                mTextExtraBatSetupDate.setText(strDateTimeUser);

                // Both values use the same 1,000,000 scale with seven decimals, e.g. 1,234,567
                // gives "1.2345670".
                mTextExtraBatResLeft.setText(String.format(Locale.getDefault(), "%.7f", mds.BatCapacityLeft / 10e5));
                mTextExtraBatResLeftProc.setText(String.format(Locale.getDefault(), "%.7f", mds.ResourceLeft / 10e5));

                // Hours left shown as years.months.days
                String strTimeLeft;
                try {
                    // If the conversion below throws, the catch shows the "none" string resource
                    // instead.
                    float timeLeft = mds.EstimatedTimeLeft;
                    // Converts hours to years.months.days using 8760 h per year, 720 h (30 days)
                    // per month and 24 h per day. The day field is taken from the remainder after
                    // whole years and months. Example: 10000 h gives 1 year (10000/8760), 1 month
                    // (1240/720) and 21 days (520/24), shown as "1.1.21".
                    strTimeLeft = String.format(Locale.getDefault(), "%d.%d.%d", (int) (timeLeft / 8760.0f), (int) ((timeLeft % 8760.0f) / 720.0f), (int) (((timeLeft % 8760.0f) % 720.0f) / 24.0f));
                } catch (Exception e) {
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                    strTimeLeft = getResources().getString(R.string.device_status_none);
                }

                mTextExtraBatTimeLeft.setText(strTimeLeft);

                // An empty string means no errors and shows the "none" text in dark gray; any
                // other text is shown in red. A null result would throw at equals and end up in
                // the outer catch.
                String strErrors = ModemDevice_Status.GetStrHardwareErrors(mds.HardwareErrors);
                if (!strErrors.equals("")) {
                    mTextExtraHardwareErrors.setText(strErrors);
                    mTextExtraHardwareErrors.setTextColor(colorRed);
                }
                else {
                    mTextExtraHardwareErrors.setText(R.string.flowmeter_errors_none);
                    mTextExtraHardwareErrors.setTextColor(colorDarkGray);
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only asks the system picker for a target document; nothing is written until onActivityResult
     * brings back a Uri. The flag set here is cleared only in onActivityResult for this request
     * code, so it stays set while the picker is open.
     */
    private void saveFile(Uri pickerInitialUri) {
        ModemDevice_Version version = ContextProvider.getInstance().getVersionData().getValue();

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE asks for a document whose Uri can be opened as a stream, which
        // onSaveFilePathSelected relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String strDefaultExt = "about.txt";
        try {
            // The suggested name is device, model, 8-digit serial and the date from
            // Common.getStrDate; if the version is still null the dereference throws and
            // "about.txt" stays.
            strDefaultExt = String.format(Locale.getDefault(), "%s %s %08d %s.txt", version.Manuf.StrDevice, version.Manuf.StrModel, version.Serial, Common.getStrDate());
        } catch (Exception e) {
            // keep the default file name
        }
        intent.putExtra(Intent.EXTRA_TITLE, strDefaultExt);
        // Disable BLE disconnect on goto Off
        ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = true;

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        // Starting the picker from the fragment makes the result arrive in this fragment's
        // onActivityResult with the same request code.
        startActivityForResult(intent, BROWSE_FILES_ACTIVITY_FOR_SAVE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // The flag is cleared whether the user picked a document or cancelled.
        if (requestCode == BROWSE_FILES_ACTIVITY_FOR_SAVE) {
            // Enable BLE disconnect on goto Off
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;

            // On cancel the result code is not RESULT_OK, so nothing is written and no message is
            // shown.
            if (resultCode == Activity.RESULT_OK) {
                onSaveFilePathSelected(resultData);
            }
        }
    }

    /**
     * A null intent or a null Uri both lead to the "file not found" message.
     */
    private void onSaveFilePathSelected(Intent resultData) {
        Resources resources = getResources();
        AppCompatActivity activity = (AppCompatActivity)getActivity();

        Uri uri = null;
        if (resultData != null) {
            uri = resultData.getData();
        }

        if (uri != null) {
            // Both are closed when the block ends, also when truncating or writing throws.
            try (ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                // The document is truncated first, so if it already held longer content, none of
                // the old bytes remain after the new text.
                fileOutputStream.getChannel().truncate(0);
                saveAboutToTxt(fileOutputStream);
            } catch (Exception e) {
                try {
                    // The exception message is shown first; if showing or tracing it throws, the
                    // inner catch falls back to the generic "file not found" message.
                    MainActivity.onMessageBox(resources.getString(R.string.message_box_information), e.getMessage(), Toast.LENGTH_SHORT, activity);
                    Tracer.get().traceException(TAG, e.getMessage(), e);
                } catch (Exception e1) {
                    MainActivity.onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_file_not_found), Toast.LENGTH_SHORT, activity);
                    Tracer.get().traceException(TAG, e1.getMessage(), e1);
                }
            }
        }
        else {
            MainActivity.onMessageBox(resources.getString(R.string.message_box_information), resources.getString(R.string.message_file_not_found), Toast.LENGTH_SHORT, activity);
        }
    }

    /**
     * Builds the whole text in memory and writes it in one call. Errors are traced and passed on,
     * so the caller shows them to the user.
     */
    private void saveAboutToTxt(FileOutputStream fos) throws Exception {
        try {
            // Each pair becomes one "Name: Value" line ending in CRLF, e.g. "Serial:
            // 00001234\r\n". The text is read from the views as they are now, so a value not yet
            // received is saved with the layout's default text.
            String strAll = "";
            for (int i = 0; i < mTextViewArray.size(); i++) {
                StatusFragmentAbout_PairTextView ptv = mTextViewArray.get(i);
                strAll += String.format(Locale.getDefault(), "%s: %s\r\n", ptv.mName.getText(), ptv.mValue.getText());
            }
            // CP1251 stores Cyrillic labels as single bytes; characters outside that code page are
            // replaced by the charset's replacement byte rather than failing.
            fos.write(strAll.getBytes("CP1251"));
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Inner class holding one row: mName's text is written before the colon and mValue's text
     * after it.
     */
    public class StatusFragmentAbout_PairTextView {

        public TextView mName;
        public TextView mValue;

        public StatusFragmentAbout_PairTextView(TextView n, TextView v) {

            mName = n;
            mValue = v;
        }
    }
}
