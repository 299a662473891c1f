/*
 * Shows three server slots for the abonent selected by the item-number argument, and lets the user
 * test or activate each one. onCreate reads the item number. onCreateView inflates the layout and
 * registers a local broadcast receiver that enables or disables the buttons while the reader is
 * busy. onActivityCreated binds the slot views and observes modem status, which UpdateData turns
 * into each slot's url:port, last command status, result colour and active-server mark. The Test
 * and Activate buttons fill the shared mServiceCmd4Test held by the ContextProvider singleton and
 * then hand off to MainActivity. MainActivity either starts the command or asks for a password
 * first.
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

public class LaunchingFragmentAbonent extends Fragment {

    /**
     * Log tag passed to Tracer; it is public so other classes can use the same tag.
     */
    public static final String TAG = LaunchingFragmentAbonent.class.getSimpleName();
    private static final String ARG_ITEMNUMBER = "item_number";
    /**
     * Number of server slots; it has to match the three ctrlServer views and the three
     * hand-written listener pairs in onActivityCreated.
     */
    private static final int SERVERS_CNT = 3;

    private LaunchingViewModel mViewModel;
    private View mRootView;
    private View[] mTestView;
    private TextView[] mTextHeader;
    private TextView[] mTextTestedItem;
    private TextView[] mTextTestedItemParams;
    private Button[] mButtonTest;
    private Button[] mButtonActivate;
    private TextView[] mTextResult;
    private TextView[] mTextLastOperation;
    /**
     * Abonent index: 0 selects the abonent1 task and command codes, and any other value selects
     * abonent2. It is also used directly as the index into settings._abonent.
     */
    private int mItemNumber;

    /**
     * The item number goes into the arguments bundle rather than a field, so it is still there
     * when the fragment manager re-creates the fragment.
     */
    public static LaunchingFragmentAbonent newInstance(int itemNumber) {
        // Создание экземпляра фрагмента
        LaunchingFragmentAbonent instance = new LaunchingFragmentAbonent();
        // Аргументы будут доступны в getArguments() фрагмента
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mItemNumber keeps its default 0, so the page then shows the first
        // abonent.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mRootView =  inflater.inflate(R.layout.fragment_launching_abonent, container, false);
        try {
            // Registration here is paired with the unregister in onDestroyView, so the receiver
            // lives only as long as the fragment's view.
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

        // ViewModelProvider(this) scopes the view model to this fragment instance rather than to
        // the activity.
        this.mViewModel = new ViewModelProvider(this).get(LaunchingViewModel.class);
        try {
            // Observing with the view lifecycle owner stops the callbacks once the view is
            // destroyed. The getContext check also skips updates while the fragment is detached.
            this.mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ModemDevice_Status>() {
                @Override
                public void onChanged(final ModemDevice_Status data) {
                    if (getContext() != null) UpdateData(data);
                }
            });
        }catch (Exception e) {
            Tracer.get().traceException(TAG, "onActivityCreated 1", e);
        }
        mTestView=new View[SERVERS_CNT];
        mTextHeader =new TextView[SERVERS_CNT];
        mTextTestedItem =new TextView[SERVERS_CNT];
        mTextTestedItemParams =new TextView[SERVERS_CNT];
        mButtonTest =new Button[SERVERS_CNT];
        mButtonActivate =new Button[SERVERS_CNT];
        mTextResult =new TextView[SERVERS_CNT];
        mTextLastOperation =new TextView[SERVERS_CNT];

        mTestView[0]=mRootView.findViewById(R.id.ctrlServer1);
        mTestView[1]=mRootView.findViewById(R.id.ctrlServer2);
        mTestView[2]=mRootView.findViewById(R.id.ctrlServer3);

        // Each slot container reuses the same child ids, so the lookups are made inside
        // mTestView[ii]. The header becomes the server label plus a 1-based number, for example "…
        // 2" for ii=1.
        for(int ii=0; ii<SERVERS_CNT; ii++) {
            mTextHeader[ii] = mTestView[ii].findViewById(R.id.textHeader);
            mTextTestedItem[ii] = mTestView[ii].findViewById(R.id.textTestedItem);
            mTextTestedItemParams[ii] = mTestView[ii].findViewById(R.id.textTestedItemParams);
            mButtonTest[ii] = mTestView[ii].findViewById(R.id.buttonTest);
            mButtonActivate[ii] = mTestView[ii].findViewById(R.id.buttonActivate);
            mTextResult[ii] = mTestView[ii].findViewById(R.id.textResult);
            mTextLastOperation[ii] = mTestView[ii].findViewById(R.id.textLastOperation);

            mTextHeader[ii].setText(String.format(Locale.getDefault(), "%s %d", resources.getString(R.string.launching_testitems_server), ii+1));
            mTextTestedItem[ii].setText(resources.getString(R.string.launching_testitems_url));
            mButtonActivate[ii].setVisibility(View.VISIBLE);
        };

        // One listener per slot, each capturing a fixed slot index; mItemNumber is read at click
        // time.
        this.mButtonTest[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestServer(mItemNumber, 0);
            }
        });
        this.mButtonTest[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestServer(mItemNumber, 1);
            }
        });
        this.mButtonTest[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestServer(mItemNumber, 2);
            }
        });
        this.mButtonActivate[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivateServer(mItemNumber, 0);
            }
        });
        this.mButtonActivate[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivateServer(mItemNumber, 1);
            }
        });
        this.mButtonActivate[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivateServer(mItemNumber, 2);
            }
        });
    }

    /**
     * The host activity is cast to AppCompatActivity, which the static helpers and MainActivity
     * calls expect.
     */
    private void startTestServer(int itemNumber, int indServer) {
        startTestServer(itemNumber, indServer, (AppCompatActivity) getActivity());
    }

    private void startActivateServer(int itemNumber, int indServer) {
        startActivateServer(itemNumber, indServer, (AppCompatActivity) getActivity());
    }

    /**
     * Only the two reader-busy actions change anything: busy disables every button and not-busy
     * enables them; other actions fall through untouched.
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
     * Test buttons get both the enabled state and the accent or dark-gray text colour, while
     * Activate buttons only have their enabled state changed. If a broadcast comes before
     * onActivityCreated has created the arrays, the indexing throws and the catch logs it.
     */
    private void UpdateUIControls(boolean isEnabled) {
        try {
            Context cntx = getContext();
            int activeColor = ContextCompat.getColor(cntx, R.color.colorAccent);
            int passiveColor = ContextCompat.getColor(cntx, R.color.colorDarkGray);
            for(int ii=0; ii<SERVERS_CNT; ii++ ) {
                if(mButtonTest[ii]!=null) {
                    mButtonTest[ii].setEnabled(isEnabled);
                    mButtonTest[ii].setTextColor(isEnabled ? activeColor : passiveColor);
                }
                if(mButtonActivate[ii]!=null) {
                    mButtonActivate[ii].setEnabled(isEnabled);
                }
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * For each slot it writes the configured address or the unused label, then the command status
     * through UpdateData_OneItem, then the Activate button's active or activate state. Any
     * exception, such as a missing view or array entry, is logged and ends the whole update.
     */
    private void UpdateData(ModemDevice_Status data) {
        try {
            int item_number=mItemNumber;
            Context context = this.getContext();
            Resources resources=getResources();
            ModemDevice_Settings settings= ContextProvider.getInstance().getSettingsData().getValue();
            // Until settings have been loaded, a default-constructed settings object is used
            // instead of skipping the update.
            if(settings==null){
                settings = new ModemDevice_Settings();
            };
            // The base is the server-1 task source of the selected abonent.
            // ServCmdStat[taskSource+ii] then relies on the server-2 and server-3 entries
            // following it directly in the enum order.
            int taskSource=ModemDevice_Status.TGsmTaskSource.connect_abonent1_server1_gsm_task_source.ordinal();
            if(item_number!=0) taskSource=ModemDevice_Status.TGsmTaskSource.connect_abonent2_server1_gsm_task_source.ordinal();
            for(int ii=0; ii<SERVERS_CNT;ii++) {
                // A slot shows url:port only when the abonent is active and the server's useServer
                // flag bit is set; otherwise it shows the unused label.
                if(settings._abonent[item_number]._active && (settings._abonent[item_number]._server[ii]._flags & ModemDevice_Settings.ModemDevice_Settings_Abonent.ModemDevice_Settings_Server.useServer_Server_Flags)!=0) {
                    mTextTestedItemParams[ii].setText(String.format(Locale.getDefault(), "%s:%d", settings._abonent[item_number]._server[ii]._url, settings._abonent[item_number]._server[ii]._port));
                }else{
                    mTextTestedItemParams[ii].setText(resources.getString(R.string.launching_testitems_unused));
                };
                UpdateData_OneItem( context, data, data.ServCmdStat[taskSource+ii], mTextLastOperation[ii], mTextResult[ii], this.mButtonTest[ii]);
                // each abonent's active server index takes 4 bits
                boolean isActiveServer = (((data.m_ActiveServerWait>>(item_number*4)) & 0x000F) == ii);
                // Example: with m_ActiveServerWait = 0x21 and item_number 1, shifting by 4 gives
                // 0x2, so slot 2 turns green and reads active. For item_number 0, 0x21 & 0xF = 1,
                // so slot 1 is the active one.
                mButtonActivate[ii].setTextColor(isActiveServer ? getContext().getColor(R.color.colorDarkGreen) : getContext().getColor(R.color.colorAccent));
                mButtonActivate[ii].setText(isActiveServer ? resources.getString(R.string.launching_testitems_active) : resources.getString(R.string.launching_testitems_activate) );
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Static so the clock-sync page can reuse it. It renders one command slot: status text, result
     * text and colour, and the enabled state of the test button.
     */
    public static void UpdateData_OneItem( Context context, ModemDevice_Status data, ModemDevice_Status.ServCmdStatus servCmdStatus, TextView txtLastOperation, TextView testResult, Button btnTest){
        int colorBad = ContextCompat.getColor(context, R.color.colorRed);
        int colorWarning = ContextCompat.getColor(context, R.color.colorGoldenrod);
        int colorWaiting = ContextCompat.getColor(context, R.color.colorPink);
        int colorDone = ContextCompat.getColor(context, R.color.colorDarkGreen);
        int colorReady = ContextCompat.getColor(context, R.color.colorDarkDarkGray);
        int colorInProgress= ContextCompat.getColor(context, R.color.colorDarkBlue);
        int activeColor = ContextCompat.getColor(context, R.color.colorAccent);
        int passiveColor = ContextCompat.getColor(context, R.color.colorDarkGray);
        txtLastOperation.setText(ModemDevice_Status.GetStrGSMCmdStatus(context, ModemDevice_Status.tGSMCmdStatus.fromOrdinal(servCmdStatus.Status)));
        ModemDevice_Status.tGSMCmdResult testResultEnum = ModemDevice_Status.tGSMCmdResult.fromOrdinal(servCmdStatus.Result);
        testResult.setText(ModemDevice_Status.GetStrGSMCmdResult(context, testResultEnum));
        boolean enableButton = true;
        // Colours by result: wait uses the ready gray, pending uses the in-progress blue, success
        // uses green, and failure or any other value uses red. Only pending disables the test
        // button, which stops a second test while one is running.
        switch (testResultEnum) {
            case wait_tGSMCmdResult:
                testResult.setTextColor(colorReady);
                break;
            case pending_tGSMCmdResult:
                testResult.setTextColor(colorInProgress);
                enableButton = false;
                break;
            case success_tGSMCmdResult:
                testResult.setTextColor(colorDone);
                break;
            case failure_tGSMCmdResult:
                testResult.setTextColor(colorBad);
                break;
            default:
                testResult.setTextColor(colorBad);
                break;
        }
        // btnTest may be null, in which case only the texts are updated.
        if(btnTest!=null) {
            btnTest.setEnabled(enableButton);
            btnTest.setTextColor(!enableButton ? passiveColor : activeColor);
        }
    }

    /**
     * The shared command is cleared and filled before the access check, so it is already prepared
     * on both branches. _ushort carries the server index and _uint is fixed at 5000. Access is
     * granted if a user password is stored or the modem reports AccessLevel of at least 1.
     * Otherwise a password is requested, tagged with the test-command operation. When there is no
     * active connection, only the message box is shown and the command is left untouched.
     */
    public static void startTestServer(int itemNumber, int indServer, AppCompatActivity acntx){
        if (MainActivity.IsInActiveConnection()){
            ContextProvider ctx = ContextProvider.getInstance();
            ModemDevice_Status dataModem = ctx.getStatusData().getValue();
            ctx.mServiceDataCommon.mServiceCmd4Test.Clear();
            int cmd = ModemDevice_ServiceCmd.tServiceCmdCode.connect_abonent1_service_cmd.ordinal();
            if(itemNumber!=0) cmd = ModemDevice_ServiceCmd.tServiceCmdCode.connect_abonent2_service_cmd.ordinal();
            ctx.mServiceDataCommon.mServiceCmd4Test._cmd = cmd;
            ctx.mServiceDataCommon.mServiceCmd4Test._ushort = indServer;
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

    /**
     * Runs the same access check as startTestServer but takes the service-command route. It does
     * not touch mServiceCmd4Test, so the caller must fill it first; exceptions are logged.
     */
    public void startPassAccessServiceCommand(){
        try {
            AppCompatActivity acntx = (AppCompatActivity)getActivity();
            if (MainActivity.IsInActiveConnection()) {
                ModemDevice_Status dataModem = ContextProvider.getInstance().getStatusData().getValue();
                boolean isPass = !ContextProvider.getInstance().getUserPassOp().getValue().isEmpty();
                boolean isAccess = isPass || dataModem.AccessLevel>=1;
                if(!isAccess){
                    MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_SERVICE_COMMAND, acntx);
                }else{
                    MainActivity.startServiceCommand(acntx);
                };
            } else {
                MainActivity.ShowNoConnectionMessageBox(acntx);
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG,e.getMessage(),e);
        }
    }

    /**
     * Prepares set_active_server with _ushort holding the abonent index and _uint the server
     * index, which is the reverse of startTestServer's use of _ushort. The command is filled
     * before the connection check inside startPassAccessServiceCommand.
     */
    public void startActivateServer(int itemNumber, int indServer, AppCompatActivity acntx){
        try {
            ContextProvider contextProvider = ContextProvider.getInstance();
            contextProvider.mServiceDataCommon.mServiceCmd4Test.Clear();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.set_active_server_service_cmd.ordinal();
            contextProvider.mServiceDataCommon.mServiceCmd4Test._ushort = itemNumber;
            contextProvider.mServiceDataCommon.mServiceCmd4Test._uint = indServer;
            startPassAccessServiceCommand();
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }
}
