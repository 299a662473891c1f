/*
 * Builds a one-panel page that sends a test SMS, using the same item layout ids as the flowmeter
 * page. Reader busy broadcasts toggle the test button. Status updates from LaunchingViewModel
 * refresh the configured phone number and the send-SMS command result through
 * LaunchingFragmentAbonent.UpdateData_OneItem. Pressing the button fills the shared test service
 * command in ContextProvider and passes control to MainActivity, through a password prompt when no
 * password is stored and the access level is below 1.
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
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.launching.LaunchingViewModel;

public class LaunchingFragmentSms extends Fragment {

	public static final String TAG = LaunchingFragmentSms.class.getSimpleName();

	private static final String ARG_ITEMNUMBER = "item_number";

	private int mItemNumber;

	private View mRootView;

	private View mTestView;
	private TextView mTextHeader;
	private TextView mTextTestedItem;
	private TextView mTextTestedItemParams;
	private Button mButtonTest;
	private Button mButtonActivate;
	private TextView mTextResult;
	private TextView mTextLastOperation;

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
	 * Stores the item number in the argument bundle so that onCreate can restore it after
	 * recreation.
	 */
	public static LaunchingFragmentSms newInstance(int item_number) {
		LaunchingFragmentSms fragment = new LaunchingFragmentSms();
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
		mRootView = inflater.inflate(R.layout.fragment_launching_sms, container, false);

		try {
			// Registered for the lifetime of the view and removed in onDestroyView; a failure is
			// traced instead of thrown.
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

		mViewModel = new ViewModelProvider(this).get(LaunchingViewModel.class);

		try {
			// Create the observer which updates the UI.
			final Observer<ModemDevice_Status> statusDataObserver =
					new Observer<ModemDevice_Status>() {
						@Override
						public void onChanged(@Nullable ModemDevice_Status nStatus) {
							// Update the UI, in this case, a TextView.
							if (LaunchingFragmentSms.this.getContext() != null)
								UpdateData(nStatus);
						}
					};

			// The observer stops with the view lifecycle and skips updates once the fragment has
			// no context.
			mViewModel.getData().observe(getViewLifecycleOwner(), statusDataObserver);
		} catch (Exception e) {
			Tracer.get().traceException(TAG, "onActivityCreated 1",e);
		}

		// This page has a single panel, so plain fields are used instead of the arrays the
		// flowmeter page needs.
		mTestView = mRootView.findViewById(R.id.ctrlItem);

		this.mTextHeader = mTestView.findViewById(R.id.textHeader);
		this.mTextTestedItem = mTestView.findViewById(R.id.textTestedItem);
		this.mTextTestedItemParams = mTestView.findViewById(R.id.textTestedItemParams);
		this.mButtonTest = mTestView.findViewById(R.id.buttonTest);
		this.mButtonActivate = mTestView.findViewById(R.id.buttonActivate);
		this.mTextResult = mTestView.findViewById(R.id.textResult);
		this.mTextLastOperation = mTestView.findViewById(R.id.textLastOperation);

		// Only the test action applies here, so the activate button is hidden.
		this.mButtonActivate.setVisibility(View.GONE);

		this.mTextHeader.setText(String.format(Locale.getDefault(), "%s", res.getString(R.string.launching_testitems_sendsms)));

		this.mTextTestedItem.setText(res.getString(R.string.launching_testitems_number));

		mButtonTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTestSms();
			}
		});
	}

	/**
	 * Passes the hosting activity to the static starter, which uses the same path as other
	 * callers.
	 */
	private void startTestSms() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		startTestSms(activity);
	}

	private static IntentFilter makeEventsFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_READER_IS_BUSY");
		intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
		return intentFilter;
	}

	/**
	 * Enables the button and gives it the accent color when the reader is free; otherwise it is
	 * disabled and dark gray.
	 */
	private void UpdateUIControls(boolean enabled) {

		try {
			Context context = this.getContext();
			int colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
			int colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

			// Skips the update if the view lookup in onActivityCreated has not run yet.
			if (mButtonTest != null) {
				mButtonTest.setEnabled(enabled);
				mButtonTest.setTextColor(enabled ? colorAccent : colorDarkGray);
			}
		} catch(Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e );
		}
	}

	// Update View
	private void UpdateData(ModemDevice_Status st) {

		// Settings fall back to a default object when none have arrived yet. The parameter line
		// shows the SMS phone number, or the unused text when the number is null or empty.
		try {
			Context context = this.getContext();
			Resources res = this.getResources();

			ModemDevice_Settings mdSettings = ContextProvider.getInstance().getSettingsData().getValue();
			if (mdSettings == null)
				mdSettings = new ModemDevice_Settings();

			// ServCmdStat is indexed by task-source ordinal, so this slot holds the send-SMS
			// command status shown in the result views.
			int gsmTaskSrcSendSMS = ModemDevice_Status.TGsmTaskSource.send_sms_gsm_task_source.ordinal();
			if (mdSettings._sms._phoneNumber != null && !mdSettings._sms._phoneNumber.equals(""))
				this.mTextTestedItemParams.setText(String.format(Locale.getDefault(), "%s", mdSettings._sms._phoneNumber));
			else
				this.mTextTestedItemParams.setText(res.getString(R.string.launching_testitems_unused));
			LaunchingFragmentAbonent.UpdateData_OneItem(context, st,
					st.ServCmdStat[gsmTaskSrcSendSMS],
					this.mTextLastOperation, this.mTextResult, this.mButtonTest);

		} catch (Exception e) {
			Tracer.get().traceException(TAG, e.getMessage(), e );
		}
	}

	// Подать команду на отправку тестового SMS
	public static void startTestSms(AppCompatActivity activity) {

		if(MainActivity.IsInActiveConnection()) {
			ContextProvider cp = ContextProvider.getInstance();
			ModemDevice_Status status = cp.getStatusData().getValue();

			// Resets the shared test command, sets the send-SMS code and stores 5000 in _uint, so
			// the command carries a value besides its code.
			cp.mServiceDataCommon.mServiceCmd4Test.Clear();
			cp.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.send_sms_text1_service_cmd.ordinal();
			cp.mServiceDataCommon.mServiceCmd4Test._uint = 5000L;
			String pass = ContextProvider.getInstance().getUserPassOp().getValue();
			// With no stored password and an AccessLevel below 1, a password is requested with the
			// test-command follow-up code; otherwise the command is started directly.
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
