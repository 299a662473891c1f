/*
 * Lets the user view and edit the connection part of a modem settings object. It covers a maximum
 * duration, then per abonent the attempt count, silence timeout, in-use state and schedule, and
 * per server the address, port, protocol and in-use flag. onCreate builds the label/value lists
 * behind the spinners, and onActivityCreated binds the widgets, subscribes to one of two LiveData
 * sources chosen by the open_file_use argument, and attaches the listeners. Each LiveData value
 * replaces mSettingsInstance and the update methods copy it into the widgets, while the listeners
 * write user input straight back into that object. The selected abonent and server indexes live in
 * ContextProvider's shared common data and choose which array entries both directions touch, and
 * mIsUpdating is raised while widgets are filled so the listeners ignore those programmatic
 * changes.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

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
import ru.vellevik.ast.astdata.ModemDevice_Settings.ModemDevice_Settings_Abonent.ModemDevice_Settings_Abonent_Schedule;
import ru.vellevik.ast.astdata.ModemDevice_Settings.ModemDevice_Settings_Abonent.ModemDevice_Settings_Server;
import ru.vellevik.ast.common.EnumIntAdapterItem;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

public class SettingsFragmentConnections extends Fragment {
    /**
     * Tag passed to every Tracer.traceException call in this class, so all logged failures from
     * this screen share one label.
     */
    public static final String TAG = SettingsFragmentConnections.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back in onCreate; the two places must use the
     * same strings or the arguments come back as the Bundle default of 0.
     */
    private static final String ARG_ITEMNUMBER = "item_number";
    private static final String ARG_OPEN_FILE_USE = "open_file_use";

    private int mItemNumber;
    /**
     * Set in onCreateView and used by onActivityCreated for every findViewById, so
     * onActivityCreated relies on onCreateView having run first for the current view.
     */
    private View mRootView;

    private EditText mEditMaxDuration;
    private Button mButtonAbonent1;
    private Button mButtonAbonent2;
    private Switch mSwitchAbonentInUse;
    private EditText mEditMaxTry;
    private EditText mEditTout;
    private Switch mSwitchServerInUse;
    private Button mButtonServer1;
    private Button mButtonServer2;
    private Button mButtonServer3;
    private EditText mEditUrl;
    private EditText mEditPort;
    private Spinner mSpinnerProto;
    /**
     * The protocol position last shown from the model or picked by the user. The spinner reports
     * a selection after layout, when mIsUpdating is already cleared, so this one is not written.
     */
    private int mProtoShownPosition = -1;
    private TextView mTextAbonentInUse;
    private TextView mTextServerInUse;

    /**
     * Schedule widgets for the selected abonent; which of them are shown depends on the schedule
     * mode, see updateScheduleData.
     */
    private Spinner mSpinnerScheduleMode;
    private EditText mEditPeriod;
    private Spinner mSpinnerScheduleDay;
    private Spinner mSpinnerScheduleHour;
    private Switch mSwitchScheduleD1;
    private Switch mSwitchScheduleD2;
    private Switch mSwitchScheduleD3;
    private Switch mSwitchScheduleD4;
    private Switch mSwitchScheduleD5;
    private Switch mSwitchScheduleD6;
    private Switch mSwitchScheduleD7;

    /**
     * Rows hidden or shown as a group by updateScheduleData, so one visibility call covers a label
     * and its input together.
     */
    private TableRow mGroupSchedulePeriod;
    private TableRow mGroupScheduleDay;
    private TableRow mGroupScheduleHour;
    private LinearLayout mGroupScheduleDays;

    /**
     * The settings object being edited. It starts as a fresh object and is replaced by each
     * non-null LiveData value, after which the listeners write into that same object rather than
     * into a separate copy held here.
     */
    private ModemDevice_Settings mSettingsInstance = new ModemDevice_Settings();

    /**
     * A null value is ignored, so the previous object stays in use and the listeners never index
     * into a null reference through this path.
     */
    public void setModemSettingsInstance(ModemDevice_Settings instance) {
        if(instance != null)
            mSettingsInstance = instance;
    }

    /**
     * Each entry pairs a shown label with the int stored in the model. A spinner position is an
     * index into its list, and the update methods map a model value back to a position by
     * searching for a matching mValue. They are built once per fragment instance in onCreate.
     */
    List<EnumIntAdapterItem> listProtocols = null;
    List<EnumIntAdapterItem> listScheduleMode = null;
    List<EnumIntAdapterItem> listScheduleDay = null;
    List<EnumIntAdapterItem> listScheduleHour = null;

    /**
     * The list index is the meaning of each widget: the abonent index, the server index, or the
     * weekday bit number. They are filled in layout order by onActivityCreated, and the click
     * handlers find the clicked view by identity in these lists.
     */
    List<Button> abonentButtonsArray = new ArrayList<>();
    List<Button> serverButtonsArray = new ArrayList<>();
    List<Switch> daysSwitchArray = new ArrayList<>();

    /**
     * Builds the fragment with both values in its arguments Bundle, so they are restored with the
     * fragment instead of being passed through fields that would be lost when the system recreates
     * it.
     */
    public static SettingsFragmentConnections newInstance(int valItemNumber, int valOpenFileUse) {
        SettingsFragmentConnections fragment = new SettingsFragmentConnections();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, valItemNumber);
        args.putInt(ARG_OPEN_FILE_USE, valOpenFileUse);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragmentConnections() {
    }

    /**
     * Reads the arguments and builds the four spinner lists. Each list is built only while still
     * null, so a second onCreate on the same instance keeps the existing lists. Any failure, for
     * example a missing string resource, is traced and the remaining lists may stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null) {
                mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
                mOpenFileUse = getArguments().getInt(ARG_OPEN_FILE_USE);
            }

            // Five protocol entries; their order here is the order of positions in mSpinnerProto,
            // and position 0 is the fallback when a stored value matches none of them.
            if(listProtocols == null) {
                listProtocols = new ArrayList<>();
                listProtocols.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_abonents_server_proto_transparent_conversion), ModemDevice_Settings.transparent_conversion));
                listProtocols.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_abonents_server_proto_tcp_rtu_conversion), ModemDevice_Settings.tcp_rtu_conversion));
                listProtocols.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_abonents_server_proto_tcp_ascii_conversion), ModemDevice_Settings.tcp_ascii_conversion));
                listProtocols.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_abonents_server_proto_ascii_rtu_conversion), ModemDevice_Settings.ascii_rtu_conversion));
                listProtocols.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_abonents_server_proto_rtu_ascii_conversion), ModemDevice_Settings.rtu_ascii_conversion));
            }

            // Five schedule modes; position 0 is the off mode and is also the fallback for an
            // unknown stored mode.
            if(listScheduleMode == null) {
                listScheduleMode = new ArrayList<>();
                listScheduleMode.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_schedule_mode_off), ModemDevice_Settings_Abonent_Schedule.off_tSchedule));
                listScheduleMode.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_schedule_mode_period), ModemDevice_Settings_Abonent_Schedule.periodic_tSchedule));
                listScheduleMode.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_schedule_mode_day), ModemDevice_Settings_Abonent_Schedule.dailyMode_tSchedule));
                listScheduleMode.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_schedule_mode_week), ModemDevice_Settings_Abonent_Schedule.weeklyMode_tSchedule));
                listScheduleMode.add(new EnumIntAdapterItem(getResources().getString(R.string.reuseable_settings_connections_schedule_mode_month), ModemDevice_Settings_Abonent_Schedule.monthlyMode_tSchedule));
            }

            // Days of the month 1 to 31, each labelled with two digits, for example 1 becomes "01"
            // and 31 stays "31"; the stored value is the day number itself, not the position, so
            // position 0 holds value 1.
            if(listScheduleDay == null) {
                listScheduleDay = new ArrayList<>();
                for(int idx = 1; idx <= 31; ++idx) {
                    listScheduleDay.add(new EnumIntAdapterItem(String.format("%02d", idx), idx));
                }
            }

            // Hours 0 to 23, labelled as a time, for example 7 becomes "07:00:00"; here position
            // and value coincide.
            if(listScheduleHour == null) {
                listScheduleHour = new ArrayList<>();
                for(int idx = 0; idx < 24; ++idx) {
                    listScheduleHour.add(new EnumIntAdapterItem(String.format("%02d:00:00", idx), idx));
                }
            }
        }
        catch(Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Only inflates; attachToRoot is false because the fragment manager adds the returned view to
     * the container itself. All widget binding happens later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_settings_connections, container, false);

        return mRootView;
    }

    /**
     * Binds widgets, installs adapters and the URL length filter, subscribes to the settings
     * LiveData and attaches every listener. The outer try traces any failure, which leaves the
     * remaining listeners unattached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Emptied first so a repeated call for a new view does not append a second set of
            // widgets; otherwise list indexes would stop matching abonent, server and weekday
            // numbers.
            abonentButtonsArray.clear();
            serverButtonsArray.clear();
            daysSwitchArray.clear();

            mEditMaxDuration = mRootView.findViewById(R.id.editConnMaxDuration);

            mButtonAbonent1 = mRootView.findViewById(R.id.buttonAbonent1);
            abonentButtonsArray.add(mButtonAbonent1);
            mButtonAbonent2 = mRootView.findViewById(R.id.buttonAbonent2);
            abonentButtonsArray.add(mButtonAbonent2);

            mSwitchAbonentInUse = mRootView.findViewById(R.id.switchAbonentInUse);
            mSwitchServerInUse = mRootView.findViewById(R.id.switchServerInUse);

            mEditTout = mRootView.findViewById(R.id.editTout);
            mEditMaxTry = mRootView.findViewById(R.id.editMaxTry);

            mButtonServer1 = mRootView.findViewById(R.id.buttonServer1);
            serverButtonsArray.add(mButtonServer1);
            mButtonServer2 = mRootView.findViewById(R.id.buttonServer2);
            serverButtonsArray.add(mButtonServer2);
            mButtonServer3 = mRootView.findViewById(R.id.buttonServer3);
            serverButtonsArray.add(mButtonServer3);

            mEditUrl = mRootView.findViewById(R.id.editUrl);
            mEditPort = mRootView.findViewById(R.id.editPort);
            mSpinnerProto = mRootView.findViewById(R.id.spinnerProto);

            mTextAbonentInUse = mRootView.findViewById(R.id.textAbonentInUse);
            mTextServerInUse = mRootView.findViewById(R.id.textServerInUse);

            ArrayAdapter<EnumIntAdapterItem> adapterProto = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listProtocols);
            mSpinnerProto.setAdapter(adapterProto);

            mSpinnerScheduleMode = mRootView.findViewById(R.id.spinnerScheduleMode);
            ArrayAdapter<EnumIntAdapterItem> adapterScheduleMode = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listScheduleMode);
            mSpinnerScheduleMode.setAdapter(adapterScheduleMode);

            mEditPeriod = mRootView.findViewById(R.id.editSchedulePeriod);

            mSpinnerScheduleDay = mRootView.findViewById(R.id.spinnerScheduleDay);
            mSpinnerScheduleHour = mRootView.findViewById(R.id.spinnerScheduleHour);

            mSwitchScheduleD1 = mRootView.findViewById(R.id.switchScheduleD1);
            daysSwitchArray.add(mSwitchScheduleD1);
            mSwitchScheduleD2 = mRootView.findViewById(R.id.switchScheduleD2);
            daysSwitchArray.add(mSwitchScheduleD2);
            mSwitchScheduleD3 = mRootView.findViewById(R.id.switchScheduleD3);
            daysSwitchArray.add(mSwitchScheduleD3);
            mSwitchScheduleD4 = mRootView.findViewById(R.id.switchScheduleD4);
            daysSwitchArray.add(mSwitchScheduleD4);
            mSwitchScheduleD5 = mRootView.findViewById(R.id.switchScheduleD5);
            daysSwitchArray.add(mSwitchScheduleD5);
            mSwitchScheduleD6 = mRootView.findViewById(R.id.switchScheduleD6);
            daysSwitchArray.add(mSwitchScheduleD6);
            mSwitchScheduleD7 = mRootView.findViewById(R.id.switchScheduleD7);
            daysSwitchArray.add(mSwitchScheduleD7);

            ArrayAdapter<EnumIntAdapterItem> adapterScheduleDay = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listScheduleDay);
            mSpinnerScheduleDay.setAdapter(adapterScheduleDay);

            ArrayAdapter<EnumIntAdapterItem> adapterScheduleHour = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, listScheduleHour);
            mSpinnerScheduleHour.setAdapter(adapterScheduleHour);

            mGroupSchedulePeriod = mRootView.findViewById(R.id.groupSchedulePeriod);
            mGroupScheduleDay = mRootView.findViewById(R.id.groupScheduleDay);
            mGroupScheduleHour = mRootView.findViewById(R.id.groupScheduleHour);

            mGroupScheduleDays = mRootView.findViewById(R.id.groupScheduleDays);

            // The input box itself refuses text longer than 31 characters, which matches the cut
            // applied in the URL watcher below.
            mEditUrl.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(31)
            });

            // Subscription has its own try so a failure here is traced and the field listeners
            // below are still attached.
            try {
                LiveData<ModemDevice_Settings> liveDataSettings =  null;

                // An mOpenFileUse of 0, which is also the value when no arguments were given,
                // selects getSettingsWData; any other value selects getSettingsOData.
                if(mOpenFileUse == 0)
                    liveDataSettings = ContextProvider.getInstance().getSettingsWData();
                else
                    liveDataSettings = ContextProvider.getInstance().getSettingsOData();

                // Observing with the view lifecycle owner ties the subscription to this view, so
                // LiveData stops delivering once the view is destroyed and a recreated view
                // subscribes afresh.
                liveDataSettings.observe(getViewLifecycleOwner(), new Observer<ModemDevice_Settings>() {
                    @Override
                    public void onChanged(ModemDevice_Settings modemDevice_settings) {
                        setModemSettingsInstance(modemDevice_settings);

                        // Widgets are refreshed only while the fragment has a context; without one
                        // the new object is still stored and is shown by the next refresh.
                        if (getContext() != null) {
                            updateCommonData();
                            updateAbonentsData();
                        }
                    }
                });
            }
            catch (Exception ex) {
                Tracer.get().traceException(TAG, "onActivityCreated 1", ex);
            }

            // Writes the maximum duration into the system section while the user types, skipping
            // changes made by updateCommonData.
            mEditMaxDuration.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }

                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        // Each keystroke is parsed. A negative number becomes 180 and anything
                        // above 65535 becomes 600, for example typing "70000" first stores 7000 at
                        // "7000" and then 600 at the last digit. Empty text stores 180 and shows a
                        // toast but leaves the box empty. Text parseInt cannot read, such as more
                        // digits than an int holds, throws, is traced, and the model keeps the
                        // value from the previous keystroke.
                        String str = s.toString();
                        if (!str.isEmpty()) {
                            mSettingsInstance._system._maxDuration = Integer.parseInt(str);
                            if (mSettingsInstance._system._maxDuration < 0) {
                                mSettingsInstance._system._maxDuration = 180;
                                // Writes the replaced value back into the box; the setText inside
                                // it triggers this watcher again, and the raised mIsUpdating flag
                                // makes that nested call return at once.
                                updateCommonData();
                            }

                            if (mSettingsInstance._system._maxDuration > 65535) {
                                mSettingsInstance._system._maxDuration = 600;
                                updateCommonData();
                            }
                        }
                        else {
                            mSettingsInstance._system._maxDuration = 180;
                            Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // One listener is shared by both abonent buttons; onAbonentButtonSelected tells them
            // apart by looking the view up in abonentButtonsArray.
            mButtonAbonentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAbonentButtonSelected(v);
                }
            };

            for (int idx = 0; idx < abonentButtonsArray.size(); ++idx) {
                abonentButtonsArray.get(idx).setOnClickListener(mButtonAbonentClickListener);
            }

            mButtonServerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onServerButtonSelected(v);
                }
            };

            for (int idx = 0; idx < serverButtonsArray.size(); ++idx) {
                serverButtonsArray.get(idx).setOnClickListener(mButtonServerClickListener);
            }

            // A click listener is used instead of a checked-change listener, because setChecked
            // called from the update methods does not raise a click, so only the user's own taps
            // reach this code.
            mSwitchAbonentInUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        // The stored index can be out of range, for example when the common data
                        // was set elsewhere, so it is reset to the first abonent before indexing
                        // the _abonent array.
                        if (commonData.mAbonentSelected < 0 || commonData.mAbonentSelected >= abonentButtonsArray.size()) {
                            commonData.mAbonentSelected = 0;
                        }

                        if(mSwitchAbonentInUse.isChecked())
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._active = true;
                        else
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._active = false;

                        updateAbonentInUseData();
                    }
                    catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Toggles the in-use flag of the selected server and then derives the abonent's active
            // state from all of its servers.
            mSwitchServerInUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        if (commonData.mServerSelected < 0 || commonData.mServerSelected >= serverButtonsArray.size()) {
                            commonData.mServerSelected = 0;
                        }

                        // Only the useServer bit is set or cleared; other bits in _flags are left
                        // as they were.
                        if(mSwitchServerInUse.isChecked())
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._flags |= ModemDevice_Settings_Server.useServer_Server_Flags;
                        else
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._flags &= ~ModemDevice_Settings_Server.useServer_Server_Flags;

                        // Counts servers of the selected abonent whose useServer bit is set. For
                        // example, with three servers where only server 0 is in use, switching
                        // server 0 off gives a count of 0, so the abonent becomes inactive and its
                        // switch is unchecked below.
                        int activeServersCount = 0;

                        for(int i = 0; i < mSettingsInstance._abonent[commonData.mAbonentSelected]._server.length; ++i) {
                            if((mSettingsInstance._abonent[commonData.mAbonentSelected]._server[i]._flags & ModemDevice_Settings_Server.useServer_Server_Flags) != 0)
                                activeServersCount++;
                        }

                        // The abonent is active while at least one of its servers is in use
                        mSettingsInstance._abonent[commonData.mAbonentSelected]._active = activeServersCount > 0 ? true: false;

                        // Mirrors the derived state into the abonent switch; setChecked does not
                        // fire the click listener above, so this does not write back again.
                        mSwitchAbonentInUse.setChecked(mSettingsInstance._abonent[commonData.mAbonentSelected]._active);
                        updateAbonentInUseData();
                        updateServerInUseData();
                    }
                    catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Attempt count for the selected abonent. A negative number becomes 180 and anything
            // above 255 becomes 255, each followed by a refresh that writes the value back into
            // the box; empty text stores 3 and shows a toast, leaving the box empty.
            mEditMaxTry.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }

                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        String str = s.toString();
                        if (!str.isEmpty()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry = Integer.parseInt(str);
                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry < 0) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry = 180;
                                updateAbonentsData();
                            }

                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry > 255) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry = 255;
                                updateAbonentsData();
                            }
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry = 3;
                            Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Silence timeout for the selected abonent. A negative number becomes 10 and anything
            // above 65535 becomes 65535, each refreshed into the box; empty text stores 10 with a
            // toast.
            mEditTout.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }

                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        String str = s.toString();
                        if (!str.isEmpty()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout = Integer.parseInt(str);
                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout < 0) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout = 10;
                                updateAbonentsData();
                            }

                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout > 65535) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout = 65535;
                                updateAbonentsData();
                            }
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout = 10;
                            Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Stores the typed address for the selected server on each change, with no parsing, so
            // empty text stores an empty string.
            mEditUrl.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }

                    try {
                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        if (mIsUpdating) {
                            return;
                        }

                        String str = s.toString();
                        // Text of 32 or more characters is cut to its first 31, a toast names that
                        // limit, and the refresh writes the shortened text back into the box. For
                        // example 40 typed characters leave 31 in both the model and the box.
                        if (str.length() >= 32) {
                            str = str.substring(0, 32 - 1);

                            String strWarning = String.format(Locale.getDefault(), getResources().getString(R.string.toast_string_was_cut), 32 - 1);
                            Tracer.get().toastFromUI(strWarning, getActivity(), Gravity.BOTTOM);

                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._url = str;
                            updateAbonentsData();
                        } else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._url = str;
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Port of the selected server. A negative number becomes 0 and anything above 65535
            // becomes 65535, for example "70000" becomes 65535 and the box is refreshed to show
            // it; empty text stores 0 with a toast.
            mEditPort.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }

                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        String str = s.toString();
                        if (!str.isEmpty()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port = Integer.parseInt(str);
                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port < 0) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port = 0;
                                updateAbonentsData();
                            }

                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port > 65535) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port = 65535;
                                updateAbonentsData();
                            }
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port = 0;
                            Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Copies the chosen protocol's value into the selected server.
            mSpinnerProto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A position equal to mProtoShownPosition is the one already shown from
                        // the model, so reporting it again does not rewrite the model; only a
                        // different position is treated as the user's choice.
                        if (mIsUpdating || position == mProtoShownPosition) {
                            return;
                        }
                        mProtoShownPosition = position;

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        // An out-of-range position falls back to the first protocol's value.
                        if (position >= 0 && position < listProtocols.size()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._protConversion = listProtocols.get(position).mValue;
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._protConversion = listProtocols.get(0).mValue;
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Stores the chosen mode for the selected abonent and then calls updateScheduleData so
            // the rows matching the new mode are shown.
            mSpinnerScheduleMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        if (position >= 0 && position < listScheduleMode.size()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._mode = listScheduleMode.get(position).mValue;
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._mode = listScheduleMode.get(0).mValue;
                        }

                        updateScheduleData();
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Schedule period of the selected abonent. A negative number becomes 60 and anything
            // above 65535 becomes 65535; these replacements are stored without refreshing the box,
            // so the text shown can differ from the model until the next refresh.
            mEditPeriod.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }

                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        String str = s.toString();
                        if (!str.isEmpty()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period = Integer.parseInt(str);
                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period < 0) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period = 60;
                            }

                            if (mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period > 65535) {
                                mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period = 65535;
                            }
                        }
                        else {
                            // Empty text stores 60 * 24, which is 1440, and shows a toast.
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period = 60 * 24;
                            Tracer.get().toastFromUI(getResources().getString(R.string.input_value), getActivity(), Gravity.CENTER);
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // Stores the chosen day's value, which is the position plus one, for example position
            // 4 stores day 5.
            mSpinnerScheduleDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        if (position >= 0 && position < listScheduleDay.size()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._day = listScheduleDay.get(position).mValue;
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._day = listScheduleDay.get(0).mValue;
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Stores the chosen hour; position and value are equal, with 0 as fallback.
            mSpinnerScheduleHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (mIsUpdating) {
                            return;
                        }

                        ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

                        if (position >= 0 && position < listScheduleHour.size()) {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._hour = listScheduleHour.get(position).mValue;
                        }
                        else {
                            mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._hour = listScheduleHour.get(0).mValue;
                        }
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // One listener serves all seven weekday switches; onSwitchDaysSelected finds the bit
            // from the clicked view.
            mSwitchDaysClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSwitchDaysSelected(v);
                }
            };

            for (int idx = 0; idx < daysSwitchArray.size(); ++idx) {
                daysSwitchArray.get(idx).setOnClickListener(mSwitchDaysClickListener);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Makes the clicked button the selected abonent and refreshes all abonent, server and schedule
     * widgets. A view not found in the list leaves the selection at 0.
     */
    private void onAbonentButtonSelected(View v) {
        try {
            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            commonData.mAbonentSelected = 0;
            for (int idx = 0; idx < abonentButtonsArray.size(); ++idx) {
                if (abonentButtonsArray.get(idx) == v) {
                    commonData.mAbonentSelected = idx;
                    break;
                }
            }

            updateAbonentsData();
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Same as the abonent case for the server buttons: the list index of the clicked view becomes
     * mServerSelected, with 0 if none matches, then everything is refreshed.
     */
    private void onServerButtonSelected(View v) {
        try {
            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            commonData.mServerSelected = 0;
            for (int idx = 0; idx < serverButtonsArray.size(); ++idx) {
                if (serverButtonsArray.get(idx) == v) {
                    commonData.mServerSelected = idx;
                    break;
                }
            }

            updateAbonentsData();
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Raised by the update methods while they fill widgets from the model and cleared in their
     * finally blocks; every listener except the button handlers returns early while it is set, so
     * programmatic setText and setSelection calls do not write back into the model.
     */
    private boolean mIsUpdating = false;
    /**
     * Kept as fields so one instance can be attached to every button or switch of a group in the
     * loops in onActivityCreated.
     */
    private View.OnClickListener mButtonAbonentClickListener = null;
    private View.OnClickListener mButtonServerClickListener = null;
    private View.OnClickListener mSwitchDaysClickListener = null;
    /**
     * Copied from the arguments in onCreate and read in onActivityCreated to choose the LiveData
     * source; defaults to 0 when no arguments exist.
     */
    private int mOpenFileUse = 0;

    /**
     * Shows the maximum duration with mIsUpdating raised, so the duration watcher ignores this
     * setText; the finally clears the flag even if the write fails.
     */
    private void updateCommonData() {
        try {
            mIsUpdating = true;

            mEditMaxDuration.setText(Integer.toString(mSettingsInstance._system._maxDuration));
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
        finally {
            mIsUpdating = false;
        }
    }

    private void updateAbonentInUseData() {
        try {
            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            boolean active = mSettingsInstance._abonent[commonData.mAbonentSelected]._active;
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    private void updateServerInUseData() {
        try {
            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            int flags = mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._flags;
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Brings every abonent and server widget in line with the model for the current selection,
     * then refreshes the schedule. Indexes are clamped first, the selected buttons are coloured
     * with the accent colour and the rest grey, and field values, the server flag and the protocol
     * position are written while mIsUpdating is raised.
     */
    private void updateAbonentsData() {
        try {
            FragmentActivity activity = getActivity();
            // Colours are read before mIsUpdating is raised; if getActivity returns null here the
            // exception is traced and the flag is never raised for this call.
            int colorSelected = ContextCompat.getColor(activity, R.color.colorAccent);
            int colorNotSelected = ContextCompat.getColor(activity, R.color.colorDarkerGray);

            mIsUpdating = true;
            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            // Both indexes are clamped to the button counts, two abonents and three servers, so a
            // stale or negative value shows the first entry instead of indexing out of bounds.
            if (commonData.mAbonentSelected < 0 || commonData.mAbonentSelected >= abonentButtonsArray.size()) {
                commonData.mAbonentSelected = 0;
            }

            if (commonData.mServerSelected < 0 || commonData.mServerSelected >= serverButtonsArray.size()) {
                commonData.mServerSelected = 0;
            }

            for (int idx = 0; idx < abonentButtonsArray.size(); ++idx) {
                Button butn = abonentButtonsArray.get(idx);
                if (commonData.mAbonentSelected == idx)
                    butn.setTextColor(colorSelected);
                else
                    butn.setTextColor(colorNotSelected);
            }

            for (int idx = 0; idx < serverButtonsArray.size(); ++idx) {
                Button butn = serverButtonsArray.get(idx);
                if (commonData.mServerSelected == idx)
                    butn.setTextColor(colorSelected);
                else
                    butn.setTextColor(colorNotSelected);
            }

            updateAbonentInUseData();
            updateServerInUseData();

            // The abonent switch, attempt count and timeout are written first; the text watchers
            // see mIsUpdating and return.
            mSwitchAbonentInUse.setChecked(mSettingsInstance._abonent[commonData.mAbonentSelected]._active);
            mEditMaxTry.setText(Integer.toString(mSettingsInstance._abonent[commonData.mAbonentSelected]._maxtry));
            mEditTout.setText(Long.toString(mSettingsInstance._abonent[commonData.mAbonentSelected]._silenceTimeout));

            mSwitchServerInUse.setChecked((mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._flags & ModemDevice_Settings_Server.useServer_Server_Flags) != 0 ? true: false);
            mEditUrl.setText(mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._url);
            mEditPort.setText(Long.toString(mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._port));

            // Finds the list position whose value equals the stored protocol; when none matches,
            // the loop ends at the list size and position 0 is used instead.
            int selectedProtocol = 0;

            for(selectedProtocol = 0; selectedProtocol < listProtocols.size(); ++selectedProtocol) {
                if(mSettingsInstance._abonent[commonData.mAbonentSelected]._server[commonData.mServerSelected]._protConversion == listProtocols.get(selectedProtocol).mValue)
                    break;
            }

            if (selectedProtocol >= listProtocols.size())
                selectedProtocol = 0;

            // Recorded before setSelection so the spinner's later report of this same position is
            // recognised by the protocol listener and not written back.
            mProtoShownPosition = selectedProtocol;
            mSpinnerProto.setSelection(selectedProtocol);

            // Must stay the last step: updateScheduleData clears mIsUpdating in its own finally,
            // so any widget written after this call would reach the listeners as if the user had
            // changed it.
            updateScheduleData();
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Shows the selected abonent's schedule. It maps the stored mode, day and hour to spinner
     * positions with position 0 as fallback, shows only the rows that mode uses, writes the
     * period, and sets each weekday switch from its bit.
     */
    private void updateScheduleData() {
        try {
            FragmentActivity activity = getActivity();

            mIsUpdating = true;
            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            if (commonData.mAbonentSelected < 0 || commonData.mAbonentSelected >= abonentButtonsArray.size()) {
                commonData.mAbonentSelected = 0;
            }

            if (commonData.mServerSelected < 0 || commonData.mServerSelected >= serverButtonsArray.size()) {
                commonData.mServerSelected = 0;
            }

            // Same search-and-fallback as for the protocol: an unknown stored mode selects
            // position 0, the off entry.
            int selectedItem = 0;

            for(selectedItem = 0; selectedItem < listScheduleMode.size(); ++selectedItem) {
                if(mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._mode == listScheduleMode.get(selectedItem).mValue)
                    break;
            }

            if (selectedItem >= listScheduleMode.size())
                selectedItem = 0;

            mSpinnerScheduleMode.setSelection(selectedItem);

            // Show only the inputs used by the selected schedule mode
            switch(mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._mode) {
                // An unknown mode is treated like off and hides all four rows. Periodic shows only
                // the period, daily only the hour, weekly the hour and the weekday switches, and
                // monthly the day and the hour.
                default:
                case ModemDevice_Settings_Abonent_Schedule.off_tSchedule:
                    mGroupSchedulePeriod.setVisibility(View.GONE);
                    mGroupScheduleDay.setVisibility(View.GONE);
                    mGroupScheduleHour.setVisibility(View.GONE);
                    mGroupScheduleDays.setVisibility(View.GONE);
                    break;
                case ModemDevice_Settings_Abonent_Schedule.periodic_tSchedule:
                    mGroupSchedulePeriod.setVisibility(View.VISIBLE);
                    mGroupScheduleDay.setVisibility(View.GONE);
                    mGroupScheduleHour.setVisibility(View.GONE);
                    mGroupScheduleDays.setVisibility(View.GONE);
                    break;
                case ModemDevice_Settings_Abonent_Schedule.dailyMode_tSchedule:
                    mGroupSchedulePeriod.setVisibility(View.GONE);
                    mGroupScheduleDay.setVisibility(View.GONE);
                    mGroupScheduleHour.setVisibility(View.VISIBLE);
                    mGroupScheduleDays.setVisibility(View.GONE);
                    break;
                case ModemDevice_Settings_Abonent_Schedule.weeklyMode_tSchedule:
                    mGroupSchedulePeriod.setVisibility(View.GONE);
                    mGroupScheduleDay.setVisibility(View.GONE);
                    mGroupScheduleHour.setVisibility(View.VISIBLE);
                    mGroupScheduleDays.setVisibility(View.VISIBLE);
                    break;
                case ModemDevice_Settings_Abonent_Schedule.monthlyMode_tSchedule:
                    mGroupSchedulePeriod.setVisibility(View.GONE);
                    mGroupScheduleDay.setVisibility(View.VISIBLE);
                    mGroupScheduleHour.setVisibility(View.VISIBLE);
                    mGroupScheduleDays.setVisibility(View.GONE);
                    break;
            }

            // The period is written even while its row is hidden, so switching mode later shows
            // the stored value at once.
            mEditPeriod.setText(Integer.toString(mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._period));

            // Day values run from 1 to 31, so a stored day of 0 or above 31 matches nothing and
            // shows position 0, labelled "01", without changing the model here.
            for(selectedItem = 0; selectedItem < listScheduleDay.size(); ++selectedItem) {
                if(mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._day == listScheduleDay.get(selectedItem).mValue)
                    break;
            }

            if (selectedItem >= listScheduleDay.size())
                selectedItem = 0;

            mSpinnerScheduleDay.setSelection(selectedItem);

            for(selectedItem = 0; selectedItem < listScheduleHour.size(); ++selectedItem) {
                if(mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._hour == listScheduleHour.get(selectedItem).mValue)
                    break;
            }

            if (selectedItem >= listScheduleHour.size())
                selectedItem = 0;

            mSpinnerScheduleHour.setSelection(selectedItem);

            // Each weekday switch maps to one bit of the weekdays mask
            for(int idx = 0; idx < daysSwitchArray.size(); ++idx) {
                // For example a mask of 5, binary 101, checks the first and third switches and
                // leaves the other five unchecked; bits above the seventh are not shown.
                daysSwitchArray.get(idx).setChecked((mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._weekdays & (1 << idx)) != 0 ? true: false);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
        finally {
            mIsUpdating = false;
        }
    }

    /**
     * Flips the weekday bit that belongs to the clicked switch in the selected abonent's schedule,
     * using the switch's state after the click.
     */
    private void onSwitchDaysSelected(View v) {
        try {
            if (mIsUpdating) {
                return;
            }

            ContextProvider.SettingsData_Common commonData = ContextProvider.getInstance().mSettingsDataCommon;

            int clickedDay = -1;

            // The clicked view is looked up by identity; a view not in the list leaves clickedDay
            // at -1 and the mask is not changed.
            for (int idx = 0; idx < daysSwitchArray.size(); ++idx) {
                if (daysSwitchArray.get(idx) == v) {
                    clickedDay = idx;
                    break;
                }

            }

            // For example clicking the third switch (index 2) on, with a mask of 1, ORs in 1 << 2
            // and gives 5; turning it off again ANDs with the inverse and returns the mask to 1.
            if(clickedDay != -1) {
                if(daysSwitchArray.get(clickedDay).isChecked())
                    mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._weekdays |= (1 << clickedDay);
                else
                    mSettingsInstance._abonent[commonData.mAbonentSelected]._schedule._weekdays &= ~(1 << clickedDay);
            }
        }
        finally {
            mIsUpdating = false;
        }
    }
}
