/*
 * Shows the single SNTP server slot and lets the user run a clock-sync test against it, following
 * the same lifecycle as the abonent page. onCreateView inflates the layout and registers a
 * receiver that enables or disables the Test button while the reader is busy. onActivityCreated
 * binds the one slot view, hides Activate and observes modem status. UpdateData shows the
 * configured SNTP url:port, or the unused label, and passes the clock-sync task's status to
 * LaunchingFragmentAbonent.UpdateData_OneItem. The Test button fills the shared mServiceCmd4Test
 * with the clock-sync command and hands off to MainActivity, which either starts the test or asks
 * for a password first.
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

public class LaunchingFragmentClockSync extends Fragment {

    /**
     * Log tag passed to Tracer; it is public so other classes can use the same tag.
     */
    public static final String TAG = LaunchingFragmentClockSync.class.getSimpleName();
    private static final String ARG_ITEMNUMBER = "item_number";

    private LaunchingViewModel mViewModel;
    private View mRootView;
    private View mTestView;
    private TextView mTextHeader;
    private TextView mTextTestedItem;
    private TextView mTextTestedItemParams;
    private Button mButtonTest;
    private Button mButtonActivate;
    private TextView mTextResult;
    private TextView mTextLastOperation;
    private int mItemNumber;

    public static LaunchingFragmentClockSync newInstance(int itemNumber) {
        // Создание экземпляра фрагмента
        LaunchingFragmentClockSync instance = new LaunchingFragmentClockSync();
        // Аргументы будут доступны в getArguments() фрагмента
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        instance.setArguments(args);

        return instance;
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
        // Registering here, together with unregistering in onDestroyView, ties the receiver to the
        // lifetime of the fragment's view.
        mRootView =  inflater.inflate(R.layout.fragment_launching_clocksync, container, false);
        try {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(EventsReceiver, makeEventsFilter());
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(EventsReceiver);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Resources resources = getContext().getResources();

        this.mViewModel = new ViewModelProvider(this).get(LaunchingViewModel.class);
        try {
            // Bound to the view lifecycle owner, so status updates stop once the view is
            // destroyed; the getContext check skips updates while detached.
            this.mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(final ModemDevice_Status data) {
                    if (getContext() != null) UpdateData(data);
                }
            });
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
        // Only one slot exists here, so the child views are looked up once inside ctrlItem rather
        // than in a loop.
        mTestView = mRootView.findViewById(R.id.ctrlItem);
        mTextHeader = mTestView.findViewById(R.id.textHeader);
        mTextTestedItem = mTestView.findViewById(R.id.textTestedItem);
        mTextTestedItemParams = mTestView.findViewById(R.id.textTestedItemParams);
        mButtonTest = mTestView.findViewById(R.id.buttonTest);
        mButtonActivate = mTestView.findViewById(R.id.buttonActivate);
        mTextResult = mTestView.findViewById(R.id.textResult);
        mTextLastOperation = mTestView.findViewById(R.id.textLastOperation);

        // The Activate button is hidden because this page has no server to choose between.
        mButtonActivate.setVisibility(View.GONE);
        mTextHeader.setText(String.format(Locale.getDefault(), "%s", resources.getString(R.string.launching_testitems_snptserver)));
        mTextTestedItem.setText(resources.getString(R.string.launching_testitems_url));

        this.mButtonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestClockSync();
            }
        });
    }

    private void startTestClockSync(){
        startTestClockSync((AppCompatActivity) getActivity());
    }

    /**
     * Only the two reader-busy actions change anything: busy disables the Test button and not-busy
     * enables it.
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action.equals("ACTION_READER_IS_BUSY")){
                UpdateUIControls(false);
            }
            if(action.equals("ACTION_READER_ISNOT_BUSY")){
                UpdateUIControls(true);
            }
        }
    };

    private static IntentFilter makeEventsFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_READER_IS_BUSY");
        intentFilter.addAction("ACTION_READER_ISNOT_BUSY");
        return intentFilter;
    }

    /**
     * The null check covers a broadcast arriving before onActivityCreated has bound the button.
     * Any other failure is logged.
     */
    private void UpdateUIControls(boolean isEnabled) {
        try {
            Context cntx = getContext();
            int activeColor = ContextCompat.getColor(cntx, R.color.colorAccent);
            int passiveColor = ContextCompat.getColor(cntx, R.color.colorDarkGray);
            if(mButtonTest!=null) {
                mButtonTest.setEnabled(isEnabled);
                mButtonTest.setTextColor(isEnabled ? activeColor : passiveColor);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Any exception during the update, such as missing status data, is logged and ends the update.
     */
    private void UpdateData(ModemDevice_Status data) {
        try {
            Context context = this.getContext();
            Resources resources=getResources();
            ModemDevice_Settings settings= ContextProvider.getInstance().getSettingsData().getValue();
            // Until settings have been loaded, a default-constructed settings object is used
            // instead of skipping the update.
            if(settings==null){
                settings = new ModemDevice_Settings();
            };
            int taskSource=ModemDevice_Status.TGsmTaskSource.clock_sync_gsm_task_source.ordinal();
            // A null or empty SNTP url counts as not configured and shows the unused label;
            // otherwise the slot shows url:port.
            if(settings._sntpServer._url==null || settings._sntpServer._url.equals("")) {
                mTextTestedItemParams.setText(resources.getString(R.string.launching_testitems_unused));
            }else{
                mTextTestedItemParams.setText(String.format(Locale.getDefault(), "%s:%d", settings._sntpServer._url, settings._sntpServer._port));
            };
            // ServCmdStat is indexed directly by the clock-sync task source ordinal, with no
            // per-server offset as on the abonent page.
            LaunchingFragmentAbonent.UpdateData_OneItem( context, data, data.ServCmdStat[taskSource], mTextLastOperation, mTextResult, mButtonTest);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only _cmd and _uint (5000) are set after Clear, and no server index goes into _ushort. The
     * rest follows startTestServer: a stored user password or AccessLevel of at least 1 starts the
     * test; otherwise a password is requested, tagged with the test-command operation. Without an
     * active connection only the message box is shown.
     */
    public static void startTestClockSync(AppCompatActivity acntx){
        if (MainActivity.IsInActiveConnection()) {
            ContextProvider ctx = ContextProvider.getInstance();
            ModemDevice_Status dataModem = ctx.getStatusData().getValue();
            ctx.mServiceDataCommon.mServiceCmd4Test.Clear();
            ctx.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.sync_clock_service_cmd.ordinal();
            ctx.mServiceDataCommon.mServiceCmd4Test._uint = 5000;
            boolean isPass = !ContextProvider.getInstance().getUserPassOp().getValue().isEmpty();
            boolean isAccess = isPass || dataModem.AccessLevel>=1;
            if(!isAccess){
                MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_TEST_COMMAND, acntx);
            }else{
                MainActivity.startTestCommand(acntx);
            };
        } else {
            MainActivity.ShowNoConnectionMessageBox(acntx);
        };
    }
}
