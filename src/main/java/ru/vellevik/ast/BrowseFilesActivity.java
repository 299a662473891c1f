/*
 * Shows a folder browser that starts in a directory passed by the caller. newIntent puts the
 * directory into an extra; onCreate reads it back, inflates the layout, registers the activity as
 * the FolderLayout's item listener and then hands the layout the directory. FolderLayout calls
 * back into OnCannotFileRead and OnFileClicked, each of which only shows an OK dialog naming the
 * file.
 */
package ru.vellevik.ast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import ru.vellevik.ast.common.FolderLayout;
import ru.vellevik.ast.common.IFolderItemListener;
import ru.vellevik.ast.helper.Tracer;

public class BrowseFilesActivity extends AppCompatActivity implements IFolderItemListener
{
     public static final String TAG = BrowseFilesActivity.class.getSimpleName();
     /**
      * Extra key written by newIntent and read in onCreate; both sides must use this constant.
      */
     public static final String EXTRA_INITIAL_DIR = "ru.vellevik.ast.BrowseFilesActivity.initialdir";

     //region Members
     FolderLayout localFolders;
     //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any exception, including one from layout inflation, is only traced, leaving the activity
        // open.
        try
        {
            Intent callerIntent = getIntent();
            String initialDir = callerIntent.getStringExtra(BrowseFilesActivity.EXTRA_INITIAL_DIR);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_browse_files);

            this.localFolders = findViewById(R.id.localfolders);
            this.localFolders.setIFolderItemListener(this);
            // Receives null when the intent was built without the extra.
            this.localFolders.setDir(initialDir);
        }
        catch (Exception ex)
        {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }

    public static Intent newIntent(Context packageContext, String initialDir)
    {
        Intent intent = new Intent(packageContext, BrowseFilesActivity.class);
        intent.putExtra(BrowseFilesActivity.EXTRA_INITIAL_DIR, initialDir);
        return intent;
    }

    @Override
    public void OnCannotFileRead(File file)
    {
        new AlertDialog.Builder(BrowseFilesActivity.this)
        .setTitle("[" + file.getName() + "] folder can't be read!")
        .setPositiveButton("OK",
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Only shows the file name; the choice is not returned to the calling activity.
     */
    @Override
    public void OnFileClicked(File file)
    {
        new AlertDialog.Builder(BrowseFilesActivity.this)
        .setTitle("[" + file.getName() + "]")
        .setPositiveButton("OK",
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
}
