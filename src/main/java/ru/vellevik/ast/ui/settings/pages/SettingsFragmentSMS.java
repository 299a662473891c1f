/*
 * Edits the SMS notification part of a modem settings object: phone number, identifier, low
 * voltage, low resource and pressure alarms, and per-input event messages for two discrete inputs.
 * A LiveData source, picked by the open-file-use argument, delivers a ModemDevice_Settings; the
 * observer adopts it and updateData copies its _sms fields into the widgets. Listeners on the text
 * fields and switches write user edits straight back into that same instance. The two
 * discrete-input buttons set the shared ContextProvider selection index mSMSDPSelected, which
 * decides which input's bits and messages the event switches and message fields show and edit.
 * Views must be bound in onActivityCreated before updateData or updateDPData can touch them.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Settings.ModemDevice_Settings_SMS;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

/**
 * Fragment page whose widgets mirror and edit mSettingsInstance._sms; arguments come from
 * newInstance.
 */
public class SettingsFragmentSMS extends Fragment {
    public static final String TAG = SettingsFragmentSMS.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_ITEMNUMBER = "item_number";
    private static final String ARG_OPEN_FILE_USE = "open_file_use";

    private View mRootView;

    private int mItemNumber;

    /**
     * Starts as a default object so listeners have a target before the first LiveData value; it is
     * replaced by setModemSettingsInstance whenever the observer delivers non-null settings.
     */
    private ModemDevice_Settings mSettingsInstance = new ModemDevice_Settings();

    /**
     * Position in this list is the discrete-input index: 0 is input 1 and 1 is input 2, so its
     * size is also the upper bound used when clamping mSMSDPSelected.
     */
    List<Button> buttonArray = new ArrayList<>();
    private View.OnClickListener mButtonDPClickListener = null;

    /**
     * Every listener checks this flag first and returns without changing the settings when it is
     * true.
     */
    private boolean mIsUpdating = false;

    private EditText mEditPhoneNumber; // phone number input
    private EditText mEditIdentifier; // identifier input

    private Button mButtonDInput1; // sms discrete input 1 selection button
    private Button mButtonDInput2; // sms discrete input 2 selection button

    private EditText mEditTextOffOn; // discrete input OffOn event text message input
    private EditText mEditTextOnOff; // discrete input OnOff event text message input
    private Switch mSwitchOffOn; // discrete input OffOn switch button
    private Switch mSwitchOnOff; // discrete input OnOff switch button
    private Switch mSwitchLowVoltage; // low voltage switch button
    private Switch mSwitchLowResource; // low resource switch button
    private Switch mSwitchPLow; // pressure value low switch button
    private Switch mSwitchPHigh; // pressure value high switch button

    /**
     * Holds the pressure switches; updateData shows or hides it depending on whether the device
     * version reports pressure support.
     */
    private LinearLayout mPBlock; // pressure value block

    /**
     * 0 selects the settings and version LiveData from getSettingsWData and getVersionData; any
     * other value selects getSettingsOData and getVersionOData.
     */
    private int mOpenFileUse = 0;

    /**
     * A null argument is ignored, so the page keeps editing the previous instance instead of
     * losing its data.
     */
    public void setModemSettingsInstance(ModemDevice_Settings settings) {
        if (settings != null) {
            mSettingsInstance = settings;
        }
    }

    public SettingsFragmentSMS() {

    }

    /**
     * Arguments travel in a Bundle set with setArguments, so Android restores them when it
     * recreates the fragment, and onCreate reads them back.
     */
    public static SettingsFragmentSMS newInstance(int item_number, int open_file_use) {
        SettingsFragmentSMS fragment = new SettingsFragmentSMS();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, item_number);
        args.putInt(ARG_OPEN_FILE_USE, open_file_use);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without arguments both fields keep their default of 0, which means the first data
            // source is used.
            if (getArguments() != null) {
                mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
                mOpenFileUse = getArguments().getInt(ARG_OPEN_FILE_USE);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the view is kept for the lookups in onActivityCreated.
        mRootView = inflater.inflate(R.layout.fragment_settings_sms, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mEditPhoneNumber = mRootView.findViewById(R.id.editSMSphone);
            mEditIdentifier = mRootView.findViewById(R.id.editSMSid);
            // Cleared before refilling so that binding a new view does not append duplicate
            // buttons and shift the index-to-input mapping.
            buttonArray.clear();
            mButtonDInput1 = mRootView.findViewById(R.id.buttonSMSDInput1);
            buttonArray.add(mButtonDInput1);
            mButtonDInput2 = mRootView.findViewById(R.id.buttonSMSDInput2);
            buttonArray.add(mButtonDInput2);
            mSwitchOffOn = mRootView.findViewById(R.id.switchSMSoffon);
            mEditTextOffOn = mRootView.findViewById(R.id.editSMSdinputOffOn);
            mSwitchOnOff = mRootView.findViewById(R.id.switchSMSonoff);
            mEditTextOnOff = mRootView.findViewById(R.id.editSMSdinputOnOff);
            mSwitchLowVoltage = mRootView.findViewById(R.id.switchSMSlowbat);
            mSwitchLowResource = mRootView.findViewById(R.id.switchSMSlowres);
            mSwitchPLow = mRootView.findViewById(R.id.switchSMSPlow);
            mSwitchPHigh = mRootView.findViewById(R.id.switchSMSPhigh);
            mPBlock = mRootView.findViewById(R.id.smsPressureBlock);

            // Typing caps: 23 characters for the phone number and 31 for the identifier and the
            // two event messages, the same limits the text watchers enforce.
            mEditPhoneNumber.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(23)
            });

            mEditIdentifier.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(31)
            });

            mEditTextOnOff.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(31)
            });

            mEditTextOffOn.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(31)
            });

            try {
                // The source is chosen once per view, so changing which settings this page shows
                // takes a new fragment with a different open_file_use argument.
                LiveData<ModemDevice_Settings> modemDeviceSettingsLiveData = (mOpenFileUse == 0)
                        ? ContextProvider.getInstance().getSettingsWData()
                        : ContextProvider.getInstance().getSettingsOData();

                // Observing with the view lifecycle owner stops deliveries once the view is
                // destroyed, so the observer never touches dead widgets.
                modemDeviceSettingsLiveData.observe(getViewLifecycleOwner(), new Observer<ModemDevice_Settings>() {
                    @Override
                    public void onChanged(ModemDevice_Settings settings) {
                        setModemSettingsInstance(settings);
                        // Skips refreshing the widgets while the fragment has no context, since
                        // updateDPData needs the activity to resolve colors.
                        if (getContext() != null) {
                            updateData();
                        }
                    }
                });
            } catch (Exception ex) {
                Tracer.get().traceException(TAG,"onActivityCreated 1", ex);
            }

            // One shared listener serves both discrete-input buttons; onDPButtonSelected finds
            // which one was clicked by comparing views.
            mButtonDPClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDPButtonSelected(view);
                }
            };

            for (int i = 0; i < buttonArray.size(); ++i) {
                buttonArray.get(i).setOnClickListener(mButtonDPClickListener);
            }

            // Copies each phone edit into the settings. If the text reaches 24 characters it keeps
            // the first 23, shows a toast and calls updateData, which writes the cut value back
            // into the field.
            mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        try {
                            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
                            if (mIsUpdating) return;
                            String phone = editable.toString();
                            final int maxLength = 23;
                            // Example: a 24-character string satisfies 24 >= 23 + 1, so
                            // substring(0, 23) keeps characters 0 through 22.
                            if (phone.length() >= maxLength + 1) {
                                String s = phone.substring(0, maxLength);
                                String textMsg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), maxLength);
                                Tracer.get().toastFromUI(textMsg, getActivity(), Gravity.BOTTOM);
                                mSettingsInstance._sms._phoneNumber = s;
                                updateData();
                            } else {
                                mSettingsInstance._sms._phoneNumber = phone;
                            }
                        } catch (Exception ex) {
                            Tracer.get().traceException(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            });

            // Works like the phone watcher but for the identifier, with a limit of 31: a
            // 32-character text is cut to 31 and written back through updateData.
            mEditIdentifier.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        try {
                            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
                            if (mIsUpdating) return;
                            String sid = editable.toString();
                            final int maxLength = 31;
                            if (sid.length() >= maxLength + 1) {
                                String s = sid.substring(0, maxLength);
                                String textMsg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), maxLength);
                                Tracer.get().toastFromUI(textMsg, getActivity(), Gravity.BOTTOM);
                                mSettingsInstance._sms._identifier = s;
                                updateData();
                            } else {
                                mSettingsInstance._sms._identifier = sid;
                            }
                        } catch (Exception ex) {
                            Tracer.get().traceException(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            });

            // Turns the "on" event bit of the currently selected discrete input on or off to match
            // the switch state after the click.
            mSwitchOffOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mIsUpdating) return;
                        ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
                        // Resets an out-of-range selection to input 1 before it is used to choose
                        // the bit.
                        if (settingsDataCommon.mSMSDPSelected < 0 || settingsDataCommon.mSMSDPSelected >= buttonArray.size()) {
                            settingsDataCommon.mSMSDPSelected = 0;
                        }

                        // Index 0 picks input 1's bit and any other index picks input 2's bit.
                        int bitIndex = (settingsDataCommon.mSMSDPSelected == 0) ? ModemDevice_Settings_SMS.dp1On_smsInformer : ModemDevice_Settings_SMS.dp2On_smsInformer;

                        if (mSwitchOffOn.isChecked()) {
                            // OR with the mask sets only this bit and AND with its complement
                            // clears only this bit; for a bit index of 3 the mask is 1 << 3 = 8
                            // (binary 1000), and the other permission bits are left unchanged.
                            mSettingsInstance._sms._informerPermissions |= (1 << bitIndex);
                        } else {
                            mSettingsInstance._sms._informerPermissions &= (~(1 << bitIndex));
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Stores the "on" event message of the currently selected input; like the other
            // fields, text of 32 characters or more is cut to 31, a toast is shown and the widgets
            // are refreshed.
            mEditTextOffOn.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        try {
                            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
                            if (mIsUpdating) return;
                            String message = editable.toString();
                            final int maxLength = 31;
                            if (message.length() >= maxLength + 1) {
                                String s = message.substring(0, maxLength);
                                String textMsg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), maxLength);
                                Tracer.get().toastFromUI(textMsg, getActivity(), Gravity.BOTTOM);
                                // The message goes into the _dpInformers entry whose index is the
                                // current selection, so switching inputs first makes the field
                                // edit the other input's message.
                                mSettingsInstance._sms._dpInformers[settingsDataCommon.mSMSDPSelected]._onMessage = s;
                                updateData();
                            } else {
                                mSettingsInstance._sms._dpInformers[settingsDataCommon.mSMSDPSelected]._onMessage = message;
                            }
                        } catch (Exception ex) {
                            Tracer.get().traceException(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            });

            // Mirrors the handler above but toggles the selected input's "off" event bit.
            mSwitchOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mIsUpdating) return;
                        ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
                        if (settingsDataCommon.mSMSDPSelected < 0 || settingsDataCommon.mSMSDPSelected >= buttonArray.size()) {
                            settingsDataCommon.mSMSDPSelected = 0;
                        }

                        int bitIndex = (settingsDataCommon.mSMSDPSelected == 0) ? ModemDevice_Settings_SMS.dp1Off_smsInformer : ModemDevice_Settings_SMS.dp2Off_smsInformer;

                        if (mSwitchOnOff.isChecked()) {
                            mSettingsInstance._sms._informerPermissions |= (1 << bitIndex);
                        } else {
                            mSettingsInstance._sms._informerPermissions &= (~(1 << bitIndex));
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Stores the "off" event message of the selected input, with the same 31-character
            // limit and toast as the other message field.
            mEditTextOnOff.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        try {
                            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
                            if (mIsUpdating) return;
                            String message = editable.toString();
                            final int maxLength = 31;
                            if (message.length() >= maxLength + 1) {
                                String s = message.substring(0, maxLength);
                                String textMsg = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), maxLength);
                                Tracer.get().toastFromUI(textMsg, getActivity(), Gravity.BOTTOM);
                                mSettingsInstance._sms._dpInformers[settingsDataCommon.mSMSDPSelected]._offMessage = s;
                                updateData();
                            } else {
                                mSettingsInstance._sms._dpInformers[settingsDataCommon.mSMSDPSelected]._offMessage = message;
                            }
                        } catch (Exception ex) {
                            Tracer.get().traceException(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            });

            // Toggles only the low-voltage permission bit to match the switch; these
            // input-independent bits do not depend on the discrete-input selection.
            mSwitchLowVoltage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mIsUpdating) return;

                        if (mSwitchLowVoltage.isChecked()) {
                            mSettingsInstance._sms._informerPermissions |= (1 << ModemDevice_Settings_SMS.uBat_smsInformer);
                        } else {
                            mSettingsInstance._sms._informerPermissions &= (~(1 << ModemDevice_Settings_SMS.uBat_smsInformer));
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Toggles only the low-resource permission bit to match the switch.
            mSwitchLowResource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mIsUpdating) return;

                        if (mSwitchLowResource.isChecked()) {
                            mSettingsInstance._sms._informerPermissions |= (1 << ModemDevice_Settings_SMS.barRes_smsInformer);
                        } else {
                            mSettingsInstance._sms._informerPermissions &= (~(1 << ModemDevice_Settings_SMS.barRes_smsInformer));
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Toggles the low-pressure and high-pressure bits; these switches sit inside mPBlock,
            // which is hidden on devices without pressure support.
            mSwitchPLow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mIsUpdating) return;

                        if (mSwitchPLow.isChecked()) {
                            mSettingsInstance._sms._informerPermissions |= (1 << ModemDevice_Settings_SMS.plow_smsInformer);
                        } else {
                            mSettingsInstance._sms._informerPermissions &= (~(1 << ModemDevice_Settings_SMS.plow_smsInformer));
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            mSwitchPHigh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mIsUpdating) return;

                        if (mSwitchPHigh.isChecked()) {
                            mSettingsInstance._sms._informerPermissions |= (1 << ModemDevice_Settings_SMS.phigh_smsInformer);
                        } else {
                            mSettingsInstance._sms._informerPermissions &= (~(1 << ModemDevice_Settings_SMS.phigh_smsInformer));
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Records which discrete-input button was clicked in the shared selection and redraws that
     * input's switches and messages.
     */
    private void onDPButtonSelected(View view) {
        try {
            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
            // Defaults to input 1 so that a view not found in buttonArray still leaves a valid
            // index.
            settingsDataCommon.mSMSDPSelected = 0;
            for (int i = 0; i < buttonArray.size(); ++i) {
                if (buttonArray.get(i) == view) {
                    settingsDataCommon.mSMSDPSelected = i;
                    break;
                }
            }

            updateDPData();
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Highlights the selected input button and loads that input's on/off bits and messages into
     * the two switches and two text fields.
     */
    private void updateDPData() {
        try {
            FragmentActivity fragmentActivity = getActivity();
            // Resolves the colors through the activity, so this runs only while the fragment is
            // attached.
            int colorSelected = ContextCompat.getColor(fragmentActivity, R.color.colorAccent);
            int colorUnSelected = ContextCompat.getColor(fragmentActivity, R.color.colorDarkerGray);
            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
            // Clamps again here because the shared selection may have been set elsewhere; anything
            // outside 0 to 1 becomes 0.
            if (settingsDataCommon.mSMSDPSelected < 0 || settingsDataCommon.mSMSDPSelected >= buttonArray.size()) {
                settingsDataCommon.mSMSDPSelected = 0;
            }

            if (settingsDataCommon.mSMSDPSelected == 0) {
                mButtonDInput1.setTextColor(colorSelected);
                mButtonDInput2.setTextColor(colorUnSelected);
            } else {
                mButtonDInput1.setTextColor(colorUnSelected);
                mButtonDInput2.setTextColor(colorSelected);
            }

            // The "on" bit feeds mSwitchOffOn and the "off" bit feeds mSwitchOnOff, matching the
            // bits their click handlers change.
            int bitIndex1 = (settingsDataCommon.mSMSDPSelected == 0) ? ModemDevice_Settings_SMS.dp1On_smsInformer : ModemDevice_Settings_SMS.dp2On_smsInformer;
            int bitIndex2 = (settingsDataCommon.mSMSDPSelected == 0) ? ModemDevice_Settings_SMS.dp1Off_smsInformer : ModemDevice_Settings_SMS.dp2Off_smsInformer;

            // Setting the text fields fires their watchers, which store the same strings back into
            // the selected input's entry.
            mSwitchOffOn.setChecked((mSettingsInstance._sms._informerPermissions & (1 << bitIndex1)) != 0);
            mEditTextOffOn.setText(mSettingsInstance._sms._dpInformers[settingsDataCommon.mSMSDPSelected]._onMessage);
            mSwitchOnOff.setChecked((mSettingsInstance._sms._informerPermissions & (1 << bitIndex2)) != 0);
            mEditTextOnOff.setText(mSettingsInstance._sms._dpInformers[settingsDataCommon.mSMSDPSelected]._offMessage);
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Refreshes every widget from mSettingsInstance; called by the observer and after a watcher
     * cuts an over-long string.
     */
    private void updateData() {
        try {
            ContextProvider.SettingsData_Common settingsDataCommon = ContextProvider.getInstance().mSettingsDataCommon;
            // getValue returns whatever the version LiveData currently holds, which HasPressure
            // below uses to decide if the pressure block is shown.
            ModemDevice_Version modemDeviceVersion = (mOpenFileUse == 0)
                    ? ContextProvider.getInstance().getVersionData().getValue()
                    : ContextProvider.getInstance().getVersionOData().getValue();
            // Keeps the shared selection inside the range of buttonArray before updateDPData
            // indexes _dpInformers with it.
            if (settingsDataCommon.mSMSDPSelected < 0 || settingsDataCommon.mSMSDPSelected >= buttonArray.size()) {
                settingsDataCommon.mSMSDPSelected = 0;
            }

            // Setting these texts fires the phone and identifier watchers, which write the same
            // values back into the settings.
            mEditPhoneNumber.setText(mSettingsInstance._sms._phoneNumber);
            mEditIdentifier.setText(mSettingsInstance._sms._identifier);
            // Each switch is on when its bit is set; for example, with a bit index of 2 and
            // permissions of 5 (binary 101), 5 & 4 = 4 is non-zero, so the switch is checked.
            mSwitchLowVoltage.setChecked((mSettingsInstance._sms._informerPermissions & (0x01 << ModemDevice_Settings_SMS.uBat_smsInformer)) != 0);
            mSwitchLowResource.setChecked((mSettingsInstance._sms._informerPermissions & (0x01 << ModemDevice_Settings_SMS.barRes_smsInformer)) != 0);
            mSwitchPLow.setChecked((mSettingsInstance._sms._informerPermissions & (0x01 << ModemDevice_Settings_SMS.plow_smsInformer)) != 0);
            mSwitchPHigh.setChecked((mSettingsInstance._sms._informerPermissions & (0x01 << ModemDevice_Settings_SMS.phigh_smsInformer)) != 0);
            // The per-input widgets are refreshed last so they reflect the settings object just
            // adopted.
            updateDPData();
            // GONE removes the pressure block from the layout entirely, so no empty space is left
            // when the device has no pressure support.
            mPBlock.setVisibility(ModemDevice_Version.HasPressure(modemDeviceVersion)
                    ? View.VISIBLE
                    : View.GONE
            );
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }
}
