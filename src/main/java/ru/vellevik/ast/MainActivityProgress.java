/*
 * Shows a modal progress dialog whose text follows the progress status LiveData held by the
 * ContextProvider singleton. newInstance packs the identifier, title, text and button set into the
 * fragment arguments, and onCreateDialog reads them back, builds the AlertDialog and starts
 * observing. Each status change goes through Update, which turns the status name into a localized
 * message with an optional percentage. When the status asks to close, Update cancels the dialog
 * three seconds later. Button presses go through sendResult to the callback set by
 * setICallingActivity, passing the identifier, the choice and the last status name.
 */
package ru.vellevik.ast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Locale;

import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

public class MainActivityProgress extends DialogFragment {
    /**
     * Button set codes stored under the buttons argument; onCreateDialog treats any other value
     * like OK_BUTTON and shows a single OK button.
     */
    public static final int OK_BUTTON=0;
    public static final int OK_CANCEL_BUTTON=1;
    public static final int YES_NO_BUTTON=2;

    private static final String ARG_OBJECT_IDENTIFIER = "identifier";
    private static final String ARG_OBJECT_TITLE = "tittle";
    private static final String ARG_OBJECT_TEXT = "text";
    private static final String ARG_OBJECT_BUTTONS = "buttons";

    /**
     * Created in onCreateDialog on the thread that builds the dialog, and used only to delay the
     * automatic cancel.
     */
    private Handler mHandler;
    private TextView mTextContent;
    private MutableLiveData<ContextProvider.ProgressStatus> mProgress;
    private AlertDialog mAlertDialog;

    /**
     * Set only through setICallingActivity and not kept in the arguments, so an instance the
     * framework recreates has no callback, and button presses report nothing until it is set
     * again.
     */
    private ICallingActivity mCallback = null;

    private String ID ="";
    private String mTitle="";
    private String mText="";
    private int mButtons=OK_BUTTON;

    /**
     * Raw status name from the latest Update, sent back with the button result; it stays empty if
     * no status arrived before the press.
     */
    private String mLastMessage="";

    private String TAG;

    /**
     * The values go into the arguments Bundle rather than fields so they survive when the
     * framework recreates the fragment, which is why onCreateDialog reads them back from there.
     */
    public static MainActivityProgress newInstance(String identifier, String title, String text, int buttons) {
        // возвращает экземпляр Progress Fragment
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_IDENTIFIER, identifier);
        args.putString(ARG_OBJECT_TITLE, title);
        args.putString(ARG_OBJECT_TEXT, text);
        args.putInt(ARG_OBJECT_BUTTONS, buttons);

        MainActivityProgress fragment = new MainActivityProgress();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor for recreation; this one only builds the
     * trace tag from the application name and class name.
     */
    public MainActivityProgress() {
        TAG = Tracer.get().getAppName()+"/"+getClass().getSimpleName();
    }

    /**
     * The host must call this after creating or re-attaching the fragment; without it, sendResult
     * skips the notification.
     */
    public void setICallingActivity(ICallingActivity callback){
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null for an instance made with the constructor alone, so the fragment
        // must be created through newInstance or this line throws.
        ID = getArguments().getString(ARG_OBJECT_IDENTIFIER);
        mTitle = getArguments().getString(ARG_OBJECT_TITLE);
        mText = getArguments().getString(ARG_OBJECT_TEXT);
        mButtons = getArguments().getInt(ARG_OBJECT_BUTTONS);

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_progress, null);
        mTextContent = rootView.findViewById(R.id.textContent);
        mTextContent.setText(mText);
        mHandler = new Handler();

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setTitle(mTitle);

        // Yes/No and OK/Cancel both map the positive button to true and the negative one to false,
        // so the callback sees only the choice, not which labels were shown.
        switch (mButtons){
            case YES_NO_BUTTON:
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){sendResult(true);}});
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {sendResult(false);}});
                break;
            case OK_CANCEL_BUTTON:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){sendResult(true);}});
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){sendResult(false);}});
                break;
            case OK_BUTTON:
            default:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {sendResult(true);}});
                break;
        }

        try {
            // With the fragment as lifecycle owner, LiveData delivers any status already set once
            // the fragment starts, so the text can replace mText as soon as the dialog appears.
            mProgress = ContextProvider.getInstance().getProgressStatus();
            if (mProgress!=null){
                // The dialog fragment is the lifecycle owner, so the observer is removed when the
                // fragment is destroyed. The getContext() check skips updates once it is detached.
                mProgress.observe(this, new Observer<ContextProvider.ProgressStatus>() { // Отслеживаем изменения
                    @Override
                    public void onChanged(ContextProvider.ProgressStatus status) {
                        if (getContext()!=null){
                            Update(status);
                        }
                    }
                });
            }
        } catch (Exception ex){
            // A failure while getting or observing the status is only traced; the dialog is still
            // built and shown with its static text.
            Tracer.get().traceException(TAG,"Exception",ex);
        }

        mAlertDialog = builder.create();
        return mAlertDialog;
    }

    /**
     * Exceptions thrown by the callback are traced and not passed on, so a failing handler does
     * not stop the button from dismissing the dialog.
     */
    private void sendResult(Boolean result){
        try {
            if (mCallback!=null){
                mCallback.NotifyResult(ID, result, mLastMessage, -1);
            }
        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"Exception",ex);
        }
    }

    /**
     * Runs on each LiveData change while the fragment is attached. A null status name makes the
     * string switch throw; the catch below traces it and leaves the text unchanged.
     */
    private void Update(ContextProvider.ProgressStatus status){
        try {
            Context context = getContext();
            if (context!=null){
                Resources resources = getContext().getResources();
                if (resources!=null){
                    String msg="";
                    // Stored before the switch, so even an Idle or unknown status becomes the
                    // value the buttons report.
                    mLastMessage = status.mStatus;
                    boolean Close = status.mClose;

                    // Known step names map to string resources. Idle maps to an empty message so
                    // the current text stays, and any unknown name is shown as it stands.
                    switch (status.mStatus){
                        case  "Idle":
                            msg = "";
                            break;
                        case "ReadVersion":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_version));
                            break;
                        case "ReadBatterySetup":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_battery_setup));
                            break;
                        case "ReadArchInfo":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_archive_info));
                            break;
                        case "ReadSettings":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_settings));
                            break;
                        case "WriteSettings":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_write_settings));
                            break;
                        case "ReadAccessLevel":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_access_level));
                            break;
                        case "ReadStatus":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_status));
                            break;
                        case "WritePassword":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_write_password));
                            break;
                        case "WriteServiceCmd":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_write_service_cmd));
                            break;
                        case "ControlReadSettings":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_control_read_settings));
                            break;
                        case "OpenTransit":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_open_transit));
                            break;
                        case "CloseTransit":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_close_transit));
                            break;
                        case "WritePasswordOp":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_write_password_op));
                            break;
                        case "ReadFlowmeterVersion":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_flowmeter_version));
                            break;
                        case "ReadFlowmeterSerial":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_flowmeter_serial));
                            break;
                        case "ReadFlowmeterData":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_read_flowmeter_data));
                            break;
                        case "UpdateFirmware":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_update_firmware));
                            break;

                        case  "CompletedSuccessfully":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_completed));
                            break;
                        case  "Failed":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_failed));
                            break;
                        case  "InsufficientAccessLevel":
                            msg = String.format(Locale.getDefault(), "%s", resources.getString(R.string.progress_insufficient_access_level));
                            break;

                        default:
                            msg = status.mStatus;
                    }
                    // The percent is added only to a non-empty message and only when it is zero or
                    // more, after conversion to int. ReadSettings at 42 shows the read-settings
                    // text followed by [42%]; a percent of -1 adds nothing.
                    if (!msg.isEmpty()&&(status.mPercent>=0)){
                        msg+=String.format(Locale.getDefault()," [%d%s]", (int)status.mPercent,"%");
                    }
                    // An empty message leaves the previous text on screen instead of blanking it.
                    if (!msg.isEmpty()){
                        mTextContent.setText(msg);
                    }

                    // The close flag is handled after the text is set, so the final message, such
                    // as the completed or failed text, stays visible for 3000 ms before the dialog
                    // is cancelled. The cancel does not go through sendResult.
                    if (Close){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAlertDialog.cancel();
                            }
                        }, 3000);
                    }
                }
            }

        }
        catch (Exception ex){
            Tracer.get().traceException(TAG,"Exception",ex);
        }
    }
}
