/*
 * Lets the user narrow the range of archive registers to read. newInstance stores an identifier,
 * an operation code and the offered bounds in the arguments; onCreateDialog restores them, shows
 * how many registers are available and prefills two edit fields with the bounds. OK or Cancel
 * calls sendResult, which parses the edited text and passes the offered and chosen bounds, the
 * flag and the code to ICallingActivity. Checking the chosen bounds against the offered ones is
 * left to the callback.
 */
package ru.vellevik.ast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import ru.vellevik.ast.helper.Tracer;

public class MainActivityGetReadArchRange extends DialogFragment
{
    //region Const
    private static final String ARG_OBJECT_IDENTIFIER = "identifier";
    private static final String ARG_OBJECT_AFTERWARDS_OPERATION = "afterwardsoperation";
    private static final String ARG_OBJECT_READ_FROM = "readfrom";
    private static final String ARG_OBJECT_READ_TO = "readto";
    //endregion

    //region Members
    private ICallingActivity mCallback = null;

    private EditText mEditReadFrom;
    private EditText mEditReadTo;
    private TextView mTextAvailable;

    private String ID = "";
    /**
     * Passed through untouched so the caller knows what to do once the range is chosen.
     */
    private int AfterPassOperation = -1;
    /**
     * Offered bounds, both inclusive; they are sent back with the edited values so the caller can
     * compare without keeping its own copy.
     */
    private int From = 0;
    private int To = 0;

    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
    //endregion

    //region Delegates
    public MainActivityGetReadArchRange()
    {
        super();
    }

    public static MainActivityGetReadArchRange newInstance(String identifier, int afterwardsOperation, int readFrom, int readTo)
    {
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_IDENTIFIER, identifier);
        args.putInt(ARG_OBJECT_AFTERWARDS_OPERATION, afterwardsOperation);
        args.putInt(ARG_OBJECT_READ_FROM, readFrom);
        args.putInt(ARG_OBJECT_READ_TO, readTo);
        MainActivityGetReadArchRange fragment = new MainActivityGetReadArchRange();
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
        Resources rs = getResources();
        // Echoed to the callback so the caller can tell which dialog answered.
        ID = getArguments().getString(ARG_OBJECT_IDENTIFIER);
        AfterPassOperation = getArguments().getInt(ARG_OBJECT_AFTERWARDS_OPERATION);
        From = getArguments().getInt(ARG_OBJECT_READ_FROM);
        // Both bounds are inclusive, so the count shown below is To - From + 1; From 1 and To 100
        // give 100 available.
        To = getArguments().getInt(ARG_OBJECT_READ_TO);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.fragment_get_read_arch_range, null);

        mTextAvailable = v.findViewById(R.id.textAvailable);
        mEditReadFrom = v.findViewById(R.id.editReadFrom);
        mEditReadTo = v.findViewById(R.id.editReadTo);

        //Exposure initial value.
        mTextAvailable.setText(String.format(Locale.getDefault(), "%s: %d",
                rs.getString(R.string.register_range_available), (To - From + 1)));
        // Prefilled with the full range, so pressing OK without edits returns readFrom equal to
        // From and readTo equal to To.
        mEditReadFrom.setText(String.format(Locale.getDefault(), "%d", From));
        mEditReadTo.setText(String.format(Locale.getDefault(), "%d", To));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.register_range_header)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivityGetReadArchRange.this.sendResult(true, mEditReadFrom.getText().toString(),
                                mEditReadTo.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel still parses and sends the current text; only the false flag
                        // marks it as cancelled.
                        MainActivityGetReadArchRange.this.sendResult(false, mEditReadFrom.getText().toString(),
                                mEditReadTo.getText().toString());
                    }
                });
        return builder.create();
    }
    //endregion

    //region sendResult
    private void sendResult(Boolean result, String readFrom, String readTo)
    {
        try
        {
            // Without a listener the entered range is discarded.
            if (mCallback != null)
            {
                // Empty, non-numeric or out-of-int-range text is passed on as Integer.MIN_VALUE,
                // below any From, so OK and Cancel alike reach the callback and OK gets a range
                // it rejects.
                mCallback.NotifyResult(ID, result, From, To,
                        parseBound(readFrom), parseBound(readTo), AfterPassOperation);
            }
        } catch (Exception ex)
        {
            Tracer.get().traceException(TAG, "Exception", ex);
        }
    }

    /**
     * Integer.parseInt accepts an optional sign, so "-5" gives -5 and "+7" gives 7, while "12a",
     * "" and "3000000000" give Integer.MIN_VALUE; surrounding spaces also count as non-numeric.
     */
    private static int parseBound(String text)
    {
        try
        {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex)
        {
            return Integer.MIN_VALUE;
        }
    }
    //endregion
}
