/*
 * Builds a page with two test panels, one that reads a flowmeter and one that polls a pressure
 * sensor, each indexed by a tCtrls ordinal. Reader busy and not-busy broadcasts turn the test
 * buttons off and on. LiveData observers from LaunchingViewModel pass modem status and flowmeter
 * read progress into UpdateData, which fills the parameter text and hands the last-operation and
 * result display to LaunchingFragmentAbonent.UpdateData_OneItem. The flowmeter test calls the
 * driver directly and marks the shared read record as pending, and UpdateFlowmeterData later sets
 * it to success or failure. The pressure test fills the shared test service command in
 * ContextProvider and hands control to MainActivity.
 */
package ru.vellevik.ast.ui.launching.pages;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import ru.vellevik.ast.driver.ASTDeviceDriver;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.launching.LaunchingViewModel;

public class LaunchingFragmentFlowmeter extends Fragment {

	public static final String TAG = LaunchingFragmentFlowmeter.class.getSimpleName();

	/**
	 * Indexes the per-panel view arrays: Flowmeter is 0 and PSensor is 1. Size is 2 and is not a
	 * panel; it gives the array length, so any new panel has to be declared before Size.
	 */
	private enum tCtrls {
		Flowmeter,
		PSensor,
		Size; //Последний элемент, который представляет размер перечисления.

		// "Кэширование" всех значений перечисления для последующего быстрого доступа
		private static tCtrls[] allValues = values();
		/**
		 * Returns null for an index outside the cached values, for example -1 or 3. An index of 2
		 * returns Size itself, not a panel.
		 */
		public static tCtrls fromOrdinal(int n) {return (n >= 0) && (n < allValues.length) ? allValues[n] : null;}
	}

	private static final String ARG_ITEMNUMBER = "item_number";

	private int mItemNumber;

	private View mRootView;

	/**
	 * Holds the whole pressure-sensor panel. It is hidden whenever the version data reports no
	 * pressure support.
	 */
	private LinearLayout mPSensorContainer;

	/**
	 * Parallel arrays, each of length tCtrls.Size, indexed by a tCtrls ordinal. Each slot holds
	 * one panel's views and stays null until onActivityCreated looks them up.
	 */
	private View[] mTestView;
	private TextView[] mTextHeader;
	private TextView[] mTextTestedItem;
	private TextView[] mTextTestedItemParams;
	private Button[] mButtonTest;
	private Button[] mButtonActivate;
	private TextView[] mTextResult;
	private TextView[] mTextLastOperation;

	private LaunchingViewModel mViewModel;

	// Receive event from connection chain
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
	 * Stores the item number in the argument bundle, which the fragment framework keeps across
	 * recreation; onCreate reads it back.
	 */
	public static LaunchingFragmentFlowmeter newInstance(int item_number) {
		LaunchingFragmentFlowmeter fragment = new LaunchingFragmentFlowmeter();
		Bundle args = new Bundle();
		args.putInt(ARG_ITEMNUMBER, item_number);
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
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_launching_flowmeter, container, false);

		try {
			// Registered here and removed in onDestroyView, so the receiver lives only as long as
			// the fragment's view. Failures are traced rather than thrown.
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(EventsReceiver, makeEventsFilter());
		} catch (Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e );
		}

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(EventsReceiver);
		} catch (Exception e) {
			Tracer.get().traceException(TAG, e.getMessage().toString(), e );
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Resources res = this.getContext().getResources();

		// Size's ordinal, 2, is the panel count and becomes the length of every view array below.
		int nCtrls = LaunchingFragmentFlowmeter.tCtrls.Size.ordinal();
		int nCntrl_Flowmeter = LaunchingFragmentFlowmeter.tCtrls.Flowmeter.ordinal();
		int nCntrl_PSensor = LaunchingFragmentFlowmeter.tCtrls.PSensor.ordinal();

		mViewModel = new ViewModelProvider(this).get(LaunchingViewModel.class);

		try {
			// Create the observer which updates the UI.
			final Observer<ModemDevice_Status> statusDataObserver =
					new Observer<ModemDevice_Status>() {
						@Override
						public void onChanged(@Nullable ModemDevice_Status nStatus) {
							// Update the UI, in this case, a TextView.
							if (LaunchingFragmentFlowmeter.this.getContext() != null)
								UpdateData(nStatus);
						}
					};
			// Both observers are bound to the view lifecycle owner, so they stop when the view is
			// destroyed. Each also skips the update once getContext returns null.
			mViewModel.getData().observe(getViewLifecycleOwner(), statusDataObserver);

			// Create the observer which updates the UI.
			final Observer<ContextProvider.FlowmeterData> flowmeterDataObserver =
					new Observer<ContextProvider.FlowmeterData>() {
						@Override
						public void onChanged(@Nullable ContextProvider.FlowmeterData st) {
							// Update the UI, in this case, a TextView.
							if (LaunchingFragmentFlowmeter.this.getContext() != null)
								UpdateFlowmeterData(st);
						}
					};
			// Flowmeter read progress arrives on its own stream; UpdateFlowmeterData acts on it
			// only after a read has finished.
			mViewModel.getFlowmeterData().observe(getViewLifecycleOwner(), flowmeterDataObserver);

		} catch (Exception e) {
			Tracer.get().traceException(TAG, "onActivityCreated 1", e);
		}

		mTestView = new View[nCtrls];
		mTextHeader = new TextView[nCtrls];
		mTextTestedItem = new TextView[nCtrls];
		mTextTestedItemParams = new TextView[nCtrls];
		mButtonTest = new Button[nCtrls];
		mButtonActivate = new Button[nCtrls];
		mTextResult = new TextView[nCtrls];
		mTextLastOperation = new TextView[nCtrls];

		mPSensorContainer = mRootView.findViewById(R.id.pSensorContainer);

		for(int i = 0; i < nCtrls; i++) {

			// Only the Flowmeter and PSensor ordinals have a layout include. Any other ordinal is
			// skipped, and its slots stay null.
			if(i == nCntrl_Flowmeter)
				this.mTestView[i] = mRootView.findViewById(R.id.ctrlItem);
			else if(i == nCntrl_PSensor)
				this.mTestView[i] = mRootView.findViewById(R.id.ctrlItemPSensor);
			else
				continue;


			// Both includes use the same child ids, so each lookup is scoped to that panel's root
			// view.
			mTextHeader[i] = mTestView[i].findViewById(R.id.textHeader);
			mTextTestedItem[i] = mTestView[i].findViewById(R.id.textTestedItem);
			mTextTestedItemParams[i] = mTestView[i].findViewById(R.id.textTestedItemParams);
			mButtonTest[i] = mTestView[i].findViewById(R.id.buttonTest);
			mButtonActivate[i] = mTestView[i].findViewById(R.id.buttonActivate);
			mTextResult[i] = mTestView[i].findViewById(R.id.textResult);
			mTextLastOperation[i] = mTestView[i].findViewById(R.id.textLastOperation);

			// Only the test action is offered on this page, so the activate button is hidden in
			// both panels.
			mButtonActivate[i].setVisibility(View.GONE);
		}

		mTextHeader[nCntrl_Flowmeter].setText(String.format(Locale.getDefault(), "%s", res.getString(R.string.launching_testitems_flowmeter)));
		mTextTestedItem[nCntrl_Flowmeter].setText(res.getString(R.string.launching_testitems_flowmeter_params));

		mButtonTest[nCntrl_Flowmeter].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTestFlowmeter();
			}
		});

		mTextHeader[nCntrl_PSensor].setText(String.format(Locale.getDefault(), "%s", res.getString(R.string.launching_testitems_psensor)));
		mTextTestedItem[nCntrl_PSensor].setText(res.getString(R.string.launching_testitems_psensor_params));

		mButtonTest[nCntrl_PSensor].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTestPSensor();
			}
		});

		// Sets the starting visibility of the pressure panel from cached version data; UpdateData
		// applies it again on every status change.
		ModemDevice_Version mdVer = ContextProvider.getInstance().getVersionData().getValue();
		boolean bHasPressure = mdVer.HasPressure(mdVer);
		this.mPSensorContainer.setVisibility(bHasPressure ? View.VISIBLE : View.GONE);
	}

	private static IntentFilter makeEventsFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_READER_IS_BUSY");
		intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
		return intentFilter;
	}

	/**
	 * Maps the reader state onto the buttons. The flowmeter button follows enabled directly. The
	 * pressure button is enabled only when the reader is free and the DP1 pressure-sensor bit is
	 * set; for example, enabled true with that bit clear leaves it disabled and gray.
	 */
	private void UpdateUIControls(boolean enabled) {

		try {

			int nCntrl_Flowmeter = LaunchingFragmentFlowmeter.tCtrls.Flowmeter.ordinal();
			int nCntrl_PSensor = LaunchingFragmentFlowmeter.tCtrls.PSensor.ordinal();

			Context context = this.getContext();
			int colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
			int colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

			ModemDevice_Settings mdSettings = ContextProvider.getInstance().getSettingsData().getValue();
			// If no settings have been received yet, a default object is used so the bit test
			// below can still run.
			if (mdSettings == null)
				mdSettings = new ModemDevice_Settings();

			// Bit 0 of the DP1 configuration enables the pressure sensor
			boolean bEnableDP1 = (mdSettings._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0;

			// The slot checks skip panels whose views were never looked up.
			if (mButtonTest[nCntrl_Flowmeter] != null) {
				mButtonTest[nCntrl_Flowmeter].setEnabled(enabled);
				mButtonTest[nCntrl_Flowmeter].setTextColor(enabled ? colorAccent : colorDarkGray);
			}

			if (mButtonTest[nCntrl_PSensor] != null) {
				mButtonTest[nCntrl_PSensor].setEnabled(enabled ? bEnableDP1 : false);
				mButtonTest[nCntrl_PSensor].setTextColor(enabled ? bEnableDP1 ? colorAccent : colorDarkGray : colorDarkGray);
			}
		} catch(Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e );
		}
	}

	// Update View
	private void UpdateData(ModemDevice_Status st) {

		// Refreshes both panels from one status snapshot. The flowmeter result comes from the
		// shared _readModemStatus record, which startTestFlowmeter and UpdateFlowmeterData write.
		// The pressure result comes from the status entry for the read_psensor task source.
		try {
			int nCntrl_Flowmeter = LaunchingFragmentFlowmeter.tCtrls.Flowmeter.ordinal();
			int nCntrl_PSensor = LaunchingFragmentFlowmeter.tCtrls.PSensor.ordinal();

			Context context = this.getContext();
			Resources res = this.getResources();

			ModemDevice_Settings mdSettings = ContextProvider.getInstance().getSettingsData().getValue();
			ModemDevice_Version mdVer = ContextProvider.getInstance().getVersionData().getValue();
			if (mdSettings == null)
				mdSettings = new ModemDevice_Settings();

			boolean bEnablePSensor = (mdSettings._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0;

			// Shows the label RS-485 followed by the value GetBaudRateValue derives from the
			// stored baud-rate field.
			mTextTestedItemParams[nCntrl_Flowmeter].setText(String.format(Locale.getDefault(), "%s %d", "RS-485", mdSettings._rs485.GetBaudRateValue(mdSettings._rs485._baudRate)));

			LaunchingFragmentAbonent.UpdateData_OneItem(context, st,
					ContextProvider.getInstance().mStatusDataCommon._readModemStatus,
					mTextLastOperation[nCntrl_Flowmeter], mTextResult[nCntrl_Flowmeter], mButtonTest[nCntrl_Flowmeter]);

			boolean bHasPressure = mdVer.HasPressure(mdVer);
			boolean bEnablePSensorTest = bEnablePSensor;
			int gsmTaskSrcPSensor = ModemDevice_Status.TGsmTaskSource.read_psensor_gsm_task_source.ordinal();
			// Shows 1Wire only when the hardware has a pressure input and DP1 is configured for
			// the sensor; otherwise the text reads as unused.
			if (bHasPressure && bEnablePSensorTest) {
				mTextTestedItemParams[nCntrl_PSensor].setText(String.format(Locale.getDefault(), "%s", "1Wire"));
			} else {
				mTextTestedItemParams[nCntrl_PSensor].setText(res.getString(R.string.launching_testitems_unused));
			}
			// ServCmdStat is indexed by task-source ordinal, so this reads the pressure sensor's
			// command status.
			LaunchingFragmentAbonent.UpdateData_OneItem(context, st,
					st.ServCmdStat[gsmTaskSrcPSensor],
					mTextLastOperation[nCntrl_PSensor], mTextResult[nCntrl_PSensor], mButtonTest[nCntrl_PSensor]);

			// Enables the pressure button only if both hardware support and the DP1 setting allow
			// it. This call comes after UpdateData_OneItem, which also receives that button, so
			// its enabled state and color are the ones left in place.
			EnableButtonPSensorUpdate(bHasPressure ? bEnablePSensorTest : false);
			this.mPSensorContainer.setVisibility(bHasPressure ? View.VISIBLE : View.GONE);

		} catch (Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e );
		}
	}

	// Подать команду на считывание расходомера
	private void startTestFlowmeter() {

		// Requires an active connection. While the status reports GsmOn above 0, an information
		// box is shown and no read starts.
		if(MainActivity.IsInActiveConnection()) {

			Resources res = getResources();

			ASTDeviceDriver driver = ASTDeviceDriver.getInstance();
			ModemDevice_Status mdStatus = ContextProvider.getInstance().getStatusData().getValue();
			if(mdStatus.GsmOn > 0 ) {
				MainActivity.onMessageBox(res.getString(R.string.message_box_information), res.getString(R.string.ModbusASTException_gsm_task_active_error_modbus), 0, (AppCompatActivity) getActivity());
			} else {
				// When there is no driver instance, nothing starts and no message is shown.
				if (driver != null) {
					MainActivity.onProgress(res.getString(R.string.flowmeter_data_read_message),
										    res.getString(R.string.procedure_test_flowmeter),
								            0, (AppCompatActivity) getActivity());

					// Marks the shared read record as pending before the read, so UpdateData shows
					// pending until UpdateFlowmeterData replaces it with success or failure.
					ContextProvider.getInstance().mStatusDataCommon._readModemStatus.Result = ModemDevice_Status.tGSMCmdResult.pending_tGSMCmdResult.ordinal(); //Last operation
					driver.readFlowmeter();
				}
			}

		} else {
			//Просим пользователя установить соединение
			MainActivity.ShowNoConnectionMessageBox((AppCompatActivity) getActivity());
		}

	}

	// Enable / Disable button "Считать"
	private void EnableButtonPSensorUpdate(boolean bEnable) {

		Context context = this.getContext();

		try {

			int nCntrl_PSensor = LaunchingFragmentFlowmeter.tCtrls.PSensor.ordinal();

			int colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
			int colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

			// Unlike UpdateUIControls, there is no slot check here; an exception from a missing
			// button is caught and traced.
			mButtonTest[nCntrl_PSensor].setEnabled(bEnable);
			mButtonTest[nCntrl_PSensor].setTextColor(bEnable ?  colorAccent : colorDarkGray);

		} catch(Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e );
		}
	}

	// Apply the result of a finished flowmeter read
	private void UpdateFlowmeterData(ContextProvider.FlowmeterData st) {

		try {
			Context context = this.getContext();
			Resources res = context.getResources();

			int colorRed = ContextCompat.getColor(context, R.color.colorRed );
			int colorPink = ContextCompat.getColor(context, R.color.colorPink );
			int colorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);

			// Acts only when mReadCnt is above 0 and mExecuting is false, so in-progress updates
			// leave the pending mark alone. Example: mReadCnt 1, mExecuting false and mReadResult
			// true set Result to the success ordinal, then the view is redrawn.
			if((st.mReadCnt > 0) && !st.mExecuting) {

				ModemDevice_Status.ServCmdStatus readModemStatus = ContextProvider.getInstance().mStatusDataCommon._readModemStatus;
				int nOldResult = readModemStatus.Result;
				readModemStatus.Result = st.mReadResult ? ModemDevice_Status.tGSMCmdResult.success_tGSMCmdResult.ordinal() : ModemDevice_Status.tGSMCmdResult.failure_tGSMCmdResult.ordinal();
				// Redraws from the current status value, because the flowmeter result is kept in
				// the shared record and not in the status object.
				UpdateData(ContextProvider.getInstance().getStatusData().getValue());
			}

		} catch (Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e);
		}
	}

	// Подать команду на опрос датчика давления
	public void startTestPSensor() {

		// With DP1 pressure mode on, a measurement timeout of 0 is rejected with a message. In
		// every other case, including DP1 off, the static starter runs.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		Resources res = activity.getResources();

		ModemDevice_Settings mdSettings = ContextProvider.getInstance().getSettingsData().getValue();
		if (mdSettings == null)
			mdSettings = new ModemDevice_Settings();

		boolean bEnablePSensor = (mdSettings._inputs._dp1Conf & ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE) != 0;
		long uint16_toutPMeas = mdSettings._inputs._toutPMeas;

		if(bEnablePSensor && uint16_toutPMeas == 0) {
			MainActivity.onMessageBox(res.getString(R.string.message_box_information), res.getString(R.string.psensor_timeout_cant_be_zero), 0, activity);
		} else {
			startTestPSensor((AppCompatActivity) getActivity());
		}
	}

	/**
	 * Static and needing only an activity, so it does not depend on this fragment's views. It sets
	 * the shared mServiceCmd4Test to the update-pressure code. It then calls onGetPass with the
	 * test-command follow-up code when no password is stored and AccessLevel is below 1, and
	 * otherwise calls startTestCommand directly.
	 */
	public static void startTestPSensor(AppCompatActivity activity) {

		if(MainActivity.IsInActiveConnection()) {
			ContextProvider cp = ContextProvider.getInstance();
			ModemDevice_Status status = cp.getStatusData().getValue();

			// Resets the shared test command before setting its code, because the same object is
			// reused by every test command.
			cp.mServiceDataCommon.mServiceCmd4Test.Clear();
			cp.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.update_pressure_service_cmd.ordinal();
			String pass = ContextProvider.getInstance().getUserPassOp().getValue();
			if (pass.isEmpty() && status.AccessLevel < 1) {
				MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_TEST_COMMAND, activity);
			} else {
				MainActivity.startTestCommand(activity);
			}

		} else {
			//Просим пользователя установить соединение
			MainActivity.ShowNoConnectionMessageBox(activity);
		}
	}
}
