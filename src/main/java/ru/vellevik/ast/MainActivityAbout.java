/*
 * Shows an About dialog with the app version and build date, and reports its dismissal through
 * ICallingActivity. newInstance stores the identifier in the fragment arguments; onCreateDialog
 * reads it back, inflates the layout, fills two text views with resource captions plus values from
 * Service, and builds an AlertDialog with one OK button. OK runs onFinish, then sendResult(true),
 * which calls NotifyResult(ID, true) on the listener set through setICallingActivity.
 */
package ru.vellevik.ast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class MainActivityAbout extends DialogFragment
{
    //region Const
    private static final String ARG_OBJECT_IDENTIFIER = "identifier";
    //endregion

    //region Members
    private ICallingActivity mCallback = null;

    /**
     * Empty until onCreateDialog reads the argument; echoed to the listener so the caller can tell
     * which dialog answered.
     */
    private String ID = "";

    private TextView mTextVersion;
    private TextView mTextBuild;

    /**
     * Built per instance as the tracer's app name, a slash and the simple class name.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    //endregion

    //region Delegates
    public MainActivityAbout()
    {
        super();
    }

    /**
     * Use this rather than the bare constructor: without arguments getArguments() returns null and
     * onCreateDialog fails at once.
     */
    public static MainActivityAbout newInstance(String identifier)
    {
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_IDENTIFIER, identifier);
        MainActivityAbout fragment = new MainActivityAbout();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Properties
    public void setICallingActivity(ICallingActivity listener)
    {
        this.mCallback = listener;
    }
    //endregion

    //region onCreateDialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ID = getArguments().getString(ARG_OBJECT_IDENTIFIER);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_main_activity_about, null);

        Resources rs = getResources();
        String caption_version = rs.getString(R.string.app_version);
        String caption_build = rs.getString(R.string.app_build);

        //Insertion in the text of controls.
        mTextVersion = view.findViewById(R.id.textViewVersion);
        mTextBuild = view.findViewById(R.id.textViewBuild);
        // Caption and value are joined by one space, so a caption C and a value V give "C V".
        String version = String.format(Locale.getDefault(), "%s %s", caption_version, Service.getAppVersion(getActivity()));
        mTextVersion.setText(version);
        String build = String.format(Locale.getDefault(), "%s %s", caption_build, Service.getBuildDate(getActivity()));
        mTextBuild.setText(build);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.app_about)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only this button reports; closing the dialog by back press or an outside
                        // tap sends nothing.
                        MainActivityAbout.this.onFinish();
                    }
                });
        return builder.create();
    }
    //endregion

    //region methods
    private void onFinish()
    {
        sendResult(true);
    }
    //endregion

    //region sendResult
    private void sendResult(Boolean result)
    {
        try
        {
            // With no listener set the result is dropped; exceptions thrown by the listener are
            // traced rather than passed on.
            if (mCallback != null)
            {
                mCallback.NotifyResult(ID, result);
            }
        } catch (Exception ex)
        {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
    //endregion
}
