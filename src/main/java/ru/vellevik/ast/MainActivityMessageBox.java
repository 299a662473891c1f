/*
 * Shows a message with a title and one of three button layouts, and reports which button was
 * pressed. newInstance writes the identifier, title, text and layout code into the arguments;
 * onCreateDialog reads them back, puts the text into the inflated view and chooses the buttons by
 * switching on the code. Every positive button (OK or Yes) sends true and every negative one
 * (Cancel or No) sends false through sendResult to ICallingActivity.NotifyResult(ID, result).
 */
package ru.vellevik.ast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.vellevik.ast.helper.Tracer;

public class MainActivityMessageBox extends DialogFragment
{
    //region Const
    private static final String ARG_OBJECT_IDENTIFIER = "identifier";
    /**
     * Argument keys must match between newInstance and onCreateDialog; the stored strings only
     * need to be distinct.
     */
    private static final String ARG_OBJECT_TITLE = "tittle";
    private static final String ARG_OBJECT_TEXT = "text";
    private static final String ARG_OBJECT_BUTTONS = "buttons";

    /**
     * Layout codes for the buttons argument; any value other than 1 or 2 gets the single OK
     * layout.
     */
    public static final int OK_BUTTON = 0;
    public static final int OK_CANCEL_BUTTON = 1;
    public static final int YES_NO_BUTTON = 2;
    //endregion

    //region Members
    private ICallingActivity mCallback = null;

    private TextView mTextContent;
    private String ID = "";
    private String mTitle = "";
    private String mText = "";
    /**
     * 0 equals OK_BUTTON, and Bundle.getInt also yields 0 when the key is missing.
     */
    private int mButtons = 0;

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    //endregion

    //region Delegates
    public MainActivityMessageBox() {
        super();
    }

    public static MainActivityMessageBox newInstance(String identifier, String title, String text, int buttons) {
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_IDENTIFIER, identifier);
        args.putString(ARG_OBJECT_TITLE, title);
        args.putString(ARG_OBJECT_TEXT, text);
        args.putInt(ARG_OBJECT_BUTTONS, buttons);
        MainActivityMessageBox fragment = new MainActivityMessageBox();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Properties
    public void setICallingActivity(ICallingActivity listener) {
        this.mCallback = listener;
    }
    //endregion

    //region onCreateDialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ID = getArguments().getString(ARG_OBJECT_IDENTIFIER);
        mTitle = getArguments().getString(ARG_OBJECT_TITLE);
        mText = getArguments().getString(ARG_OBJECT_TEXT);
        mButtons = getArguments().getInt(ARG_OBJECT_BUTTONS);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.fragment_message_box, null);

        mTextContent = v.findViewById(R.id.textContent);
        mTextContent.setText(mText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(mTitle);
        switch (mButtons)
        {
            case OK_CANCEL_BUTTON:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityMessageBox.this.sendResult(true);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityMessageBox.this.sendResult(false);
                    }
                });
                break;
            // Yes and No map to the same true and false as OK and Cancel, so the caller tells a
            // question from a confirmation only by its ID.
            case YES_NO_BUTTON:
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityMessageBox.this.sendResult(true);
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityMessageBox.this.sendResult(false);
                    }
                });
                break;
            // Covers OK_BUTTON and any unknown code: buttons 0 or 7 both give one OK button, so
            // only true can be reported.
            default:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityMessageBox.this.sendResult(true);
                    }
                });
                break;
        }
        // Back press or an outside tap closes the dialog without any callback, so a caller waiting
        // for false may get nothing.
        return builder.create();
    }
    //endregion

    //region sendResult
    private void sendResult(Boolean result)
    {
        try
        {
            // With no listener set the answer is dropped; an exception from the listener is
            // traced, not propagated.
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
