/*
 * Runs the firmware update page. The user picks a file in the system document picker, its bytes go
 * into the shared ContextProvider service data, and MainActivity is asked either for a password or
 * to start the update. Progress comes back through the ContextProvider firmware LiveData, which
 * UpdateFirmwareData turns into status text and color, a percent label and the bar, showing Stop
 * instead of Browse while an update runs. Local broadcasts about a busy reader enable or disable
 * Browse. The receiver lives from onCreateView to onDestroyView, and the views are looked up in
 * onActivityCreated, so the button, text and bar fields are null before that callback.
 */
package ru.vellevik.ast.ui.service.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import ru.vellevik.ast.MainActivity;
import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.ui.status.StatusViewModel;

public class ServiceFragmentFirmwareUpdate extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_ITEMNUMBER = "item_number";
    /**
     * Request code for the document picker; onActivityResult acts only on results carrying this
     * code.
     */
    public static final int BROWSE_FILES_ACTIVITY = 1;

    private int mItemNumber;
    private Handler mHandler;
    private View mRootView;

    private StatusViewModel mViewModel;
    private Button mButtonBrowse;
    private Button mButtonStop;

    private TextView mTextProcent;
    private ProgressBar mProgressBar;
    private TextView mTextStatus;

    /**
     * Set in onActivityCreated from ContextProvider; it is the source the status, percent and
     * buttons are drawn from.
     */
    private MutableLiveData<ContextProvider.FirmwareUpdateData> mFirmwareData;
    private MutableLiveData<ContextProvider.ProgressStatus> mProgress;

    public final static String TAG = ServiceFragmentFirmwareUpdate.class.getSimpleName();

    /**
     * Handles only the two reader actions, matched by exact string; makeEventsFilter registers the
     * same two strings, so the filter and these checks must change together.
     */
    private final BroadcastReceiver EventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_READER_IS_BUSY")){
                UpdateUIControls(false);
            }
            if (action.equals("ACTION_READER_ISNOT_BUSY")){
                UpdateUIControls(true);
            }
        }
    };

    /**
     * The framework recreates fragments through this public empty constructor, which is why the
     * item number travels in the arguments Bundle instead of a constructor parameter.
     */
    public ServiceFragmentFirmwareUpdate() {
    }

    /**
     * Storing the number in arguments lets it survive recreation, since onCreate reads it back
     * from the same Bundle.
     */
    public static ServiceFragmentFirmwareUpdate newInstance(int itemNumber) {
        ServiceFragmentFirmwareUpdate fragment = new ServiceFragmentFirmwareUpdate();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMNUMBER, itemNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the item number keeps its default of 0.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEMNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHandler = new Handler();
        mRootView = inflater.inflate(R.layout.fragment_service_firmware_update, container, false);

        try{
            // Registered here and unregistered in onDestroyView, so busy and idle broadcasts reach
            // the fragment only while its view exists; a failure is only traced and the page works
            // without them.
            LocalBroadcastManager.getInstance(this.getContext())
                    .registerReceiver(EventsReceiver, makeEventsFilter());
        }
        catch(Exception e){
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            LocalBroadcastManager.getInstance(this.getContext())
                    .unregisterReceiver(EventsReceiver);
        }
        catch(Exception e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        mButtonBrowse = mRootView.findViewById(R.id.buttonBrowse);
        mButtonStop = mRootView.findViewById(R.id.buttonStop);
        mProgressBar = mRootView.findViewById(R.id.progressFirmwareUpdateProc);
        mTextProcent = mRootView.findViewById(R.id.textFirmwareUpdateProc);
        mTextStatus = mRootView.findViewById(R.id.textFirmwareUpdateStatus);

        // ViewModelProvider(this) scopes the model to this fragment, so it is shared with nothing
        // else; the observer forwards to UpdateData only while attached.
        mViewModel = new ViewModelProvider(this).get(StatusViewModel.class);
        try{
            mViewModel.getData().observe(getViewLifecycleOwner(), status -> {
                if(getContext() != null) UpdateData(status);
            });
        }
        catch(Exception ex){
            Tracer.get().traceException(TAG, "onActivityCreated 1", ex);
        }
        try{
            mFirmwareData = ContextProvider.getInstance().getFirmwareData();
            if(mFirmwareData != null) {
                // Drawing the current value right away fills the page before the observer first
                // delivers.
                UpdateFirmwareData(mFirmwareData.getValue());
                // The view is the owner, so this callback goes with the view it updates. The
                // getContext() check skips calls while the fragment is detached.
                mFirmwareData.observe(getViewLifecycleOwner(), firmwareData -> {
                    if(getContext() != null) UpdateFirmwareData(firmwareData);
                });
            }
        } catch(Exception ex){
            Tracer.get().traceException(TAG,"Exception", ex);
        }
        // Order matters: without storage permission the click only requests it, so the user has to
        // press Browse again after granting; with permission the picker opens only on an active
        // connection, otherwise a no-connection box appears.
        mButtonBrowse.setOnClickListener(v -> {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if(!MainActivity.checkForExternalStoragePermission(activity))
                MainActivity.requestForExternalStoragePermission(activity);
            else if(MainActivity.IsInActiveConnection())
                openFile(null);
            else
                MainActivity.ShowNoConnectionMessageBox(activity);
        });
        mButtonStop.setOnClickListener(v -> {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Reads the executing flag from ContextProvider at click time, so Stop does nothing
            // once the shared data says no update runs.
            if(ContextProvider.getInstance().getFirmwareData().getValue().Executing)
                MainActivity.stopFirmwareUpdate(activity);
        });
    }

    private void openFile(Uri pickerInitialUri){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = new String[]{"application/octet-stream"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = true;
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        // The picker's answer comes back to onActivityResult under BROWSE_FILES_ACTIVITY.
        startActivityForResult(intent, BROWSE_FILES_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData){
        super.onActivityResult(requestCode, resultCode, resultData);
        if(requestCode == BROWSE_FILES_ACTIVITY){
            // Cleared for every result, a cancelled pick included, before checking RESULT_OK; only
            // a successful pick goes on to load the file.
            ContextProvider.getInstance().mMainActivityData.mDisableBreakConnection = false;
            if(resultCode == Activity.RESULT_OK){
                onFirmwareFileSelected(resultData);
            }
        }
    }

    /**
     * A null result intent and a result without a URI both end in the same file-not-found message.
     */
    private void onFirmwareFileSelected(Intent resultData){
        Resources resources = getResources();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Uri uri = null;
        if(resultData != null){
            uri = resultData.getData();
        }
        if(uri != null){
            // The stream is closed when the block ends, also when reading it throws.
            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                ContextProvider cp = ContextProvider.getInstance();
                // Read to the end: available() may report only a part of the file.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // read returns at most 4096 bytes per call and -1 at the end, so for example a
                // 10000-byte file may arrive as 4096, 4096 and 1808 bytes before the loop stops.
                for (int n; (n = inputStream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
                int count = bytes.size();
                // Cleared first so an empty file leaves no earlier file behind; with count 0
                // nothing else happens and no message is shown.
                cp.mServiceDataCommon.mFile4Update = null;
                if(count>0) {
                    cp.mServiceDataCommon.mFile4Update = bytes.toByteArray();
                }

                if(count>0){
                    // The connection is checked again because it may have dropped while the picker
                    // was open.
                    if(MainActivity.IsInActiveConnection()) {
                        ModemDevice_Status status = ContextProvider.getInstance().getStatusData().getValue();
                        // A password is asked for only when the stored user password is empty and
                        // the access level is below 1; onGetPass gets
                        // AFTER_PASS_OPERATION_FIRMWARE_UPDATE so the update can follow, and in
                        // every other case the update starts at once.
                        if((ContextProvider.getInstance().getUserPassOp().getValue().isEmpty() &&
                                    status.AccessLevel<1)){
                            MainActivity.onGetPass(MainActivity.AFTER_PASS_OPERATION_FIRMWARE_UPDATE, activity);
                        }
                        else
                            MainActivity.startFirmwareUpdate(activity);
                    }
                    else
                        MainActivity.ShowNoConnectionMessageBox(activity);
                }
            }
            catch(Exception ex){
                // Any exception while opening, reading or starting the update shows the same
                // file-not-found box and is traced.
                MainActivity.onMessageBox(
                    resources.getString(R.string.message_box_information),
                    resources.getString(R.string.message_file_not_found),
                    0,
                    activity
                );
                Tracer.get().traceException(TAG, ex.getMessage(), ex);
            }
        }
        else{
            MainActivity.onMessageBox(
                resources.getString(R.string.message_box_information),
                resources.getString(R.string.message_file_not_found),
                0,
                activity
            );
        }
    }

    /**
     * A busy reader disables Browse, an idle one enables it again, as on the Operations page.
     */
    private void UpdateUIControls(boolean enabled) {
        // The color follows the state, accent when enabled and dark gray when disabled; a missing
        // context, or a broadcast arriving before onActivityCreated has set the buttons, ends in
        // the catch.
        try {
            mButtonBrowse.setEnabled(enabled);
            mButtonBrowse.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.colorAccent : R.color.colorDarkGray));
        } catch (Exception e) {
            Tracer.get().traceException(TAG, e.getMessage(), e);
        }
    }

    private void UpdateData(ModemDevice_Status value) {
    }

    /**
     * Static because it uses no fragment state; its strings must equal those tested in onReceive.
     */
    private static IntentFilter makeEventsFilter() {
        IntentFilter fi = new IntentFilter();
        fi.addAction("ACTION_READER_IS_BUSY");
        fi.addAction("ACTION_READER_ISNOT_BUSY");
        return fi;
    }

    /**
     * Returns without changes when the fragment has no context, so LiveData deliveries after
     * detaching draw nothing.
     */
    private void UpdateFirmwareData(ContextProvider.FirmwareUpdateData value) {
        int color;
        try{
            Context context = this.getContext();
            if (context == null) return;
            Resources resources = context.getResources();
            if (resources == null) return;
            // Red is the starting color, so any case below that does not assign one keeps it.
            color = ContextCompat.getColor(context, R.color.colorRed);
            int colorDarkBlue = ContextCompat.getColor(context, R.color.colorDarkBlue);
            int colorPink = ContextCompat.getColor(context, R.color.colorPink);
            int colorDarkGreen = ContextCompat.getColor(context, R.color.colorDarkGreen);
            int colorDarkDarkGray = ContextCompat.getColor(context, R.color.colorDarkDarkGray);
            int colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkGray);

            // Executing decides which single button is shown, so Browse and Stop are never visible
            // together.
            if(value.Executing){
                mButtonBrowse.setVisibility(View.GONE);
                mButtonStop.setVisibility(View.VISIBLE);
            }
            else{
                mButtonBrowse.setVisibility(View.VISIBLE);
                mButtonStop.setVisibility(View.GONE);
            }
            String text;
            // Error states keep the default red color
            switch(value.Operation){
                case idle:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_idle));
                    color = colorDarkGray;
                    break;
                case updateFirmware:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_updateFirmware));
                    color = colorDarkDarkGray;
                    break;
                case invalidFirmware:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_invalidFirmware));
                    break;
                case readAccessLevel:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_readAccessLevel));
                    color = colorDarkDarkGray;
                    break;
                case writeUserPass:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_writeUserPass));
                    color = colorDarkDarkGray;
                    break;
                case insufficientAccessLevel:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_insufficientAccessLevel));
                    break;
                case uploading:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_uploading));
                    color = colorDarkBlue;
                    break;
                case completed:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_completed));
                    color = colorDarkGreen;
                    break;
                case failure:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_failure));
                    break;
                case cancelled:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_cancelled));
                    color = colorPink;
                    break;
                // Any other operation shows the failure text in the default red.
                default:
                    text = String.format(Locale.getDefault(), "%s",
                        resources.getString(R.string.service_pages_firmware_update_status_failure));
                    break;
            }
            mTextStatus.setText(text);
            mTextStatus.setTextColor(color);
            // A percent is shown only when it is at least 0 and not NaN; the cast truncates, so
            // 42.9 gives the bar 42 and a label ending in "42%". Negative or NaN values clear the
            // label and reset the bar to 0.
            if(value.Percent >= 0.0F && !Float.isNaN(value.Percent)) {
                String textProcents = String.format(
                Locale.getDefault(), "%s %d%s",
                resources.getString(R.string.service_firmware_update_completed),
                (int) value.Percent, "%");
                mTextProcent.setText(textProcents);
                mProgressBar.setProgress((int) value.Percent);
            }
            else{
                mTextProcent.setText("");
                mProgressBar.setProgress(0);
            }
        }
        catch(Exception ex){
            // Exceptions are only traced, so the page can be left partly updated, for example with
            // new status text but old progress.
            Tracer.get().traceException(TAG,"Exception", ex);
        }
    }
}
