/*
 * Asks the user for a password and hands the typed text, plus an operation code, back to the
 * caller. newInstance packs the identifier and the code into the fragment arguments;
 * onCreateDialog unpacks them and builds an AlertDialog with an edit field and OK and Cancel
 * buttons. Either button calls sendResult, which forwards ID, the OK/Cancel flag, the text and the
 * code to ICallingActivity.NotifyResult when a listener was set.
 */
package ru.vellevik.ast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.vellevik.ast.helper.Tracer;

public class MainActivityGetPassword extends DialogFragment
{
    //region Const
    private static final String ARG_OBJECT_IDENTIFIER = "identifier";
    private static final String ARG_OBJECT_AFTERWARDS_OPERATION = "afterwardsoperation";
    //endregion

    //region Members
    private ICallingActivity mCallback = null;
    private EditText mEditPass;

    private String ID = "";
    /**
     * Not interpreted here; passed through unchanged so the caller knows which step to run once
     * the password arrives.
     */
    private int AfterPassOperation = -1;

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    //endregion

    //region Delegates
    public MainActivityGetPassword()
    {
        super();
    }

    public static MainActivityGetPassword newInstance(String identifier, int afterwardsOperation)
    {
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_IDENTIFIER, identifier);
        args.putInt(ARG_OBJECT_AFTERWARDS_OPERATION, afterwardsOperation);
        MainActivityGetPassword fragment = new MainActivityGetPassword();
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
        // Bundle.getInt yields 0 when the key is missing, so the -1 default is replaced whenever
        // arguments exist.
        AfterPassOperation = getArguments().getInt(ARG_OBJECT_AFTERWARDS_OPERATION);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.fragment_get_password, null);

        mEditPass = v.findViewById(R.id.editPass);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.input_password)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both buttons send the typed text; only the boolean separates OK from
                        // Cancel, so callers must check it before using pass.
                        MainActivityGetPassword.this.sendResult(true, mEditPass.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityGetPassword.this.sendResult(false, mEditPass.getText().toString());
                    }
                });
        return builder.create();
    }
    //endregion

    //region sendResult
    private void sendResult(Boolean result, String pass)
    {
        try
        {
            // No listener means the answer is lost; an exception from the listener is traced and
            // swallowed.
            if (mCallback != null)
            {
                mCallback.NotifyResult(ID, result, pass, AfterPassOperation);
            }
        } catch (Exception ex)
        {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }
    //endregion
}
