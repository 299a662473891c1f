package ru.vellevik.ast.common;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the entries of a folder: its path on top, then "../" for the parent and the folder's
 * entries by name. A tapped folder is opened here, a tapped file goes to OnFileClicked and a
 * folder that cannot be listed goes to OnCannotFileRead.
 */
public class FolderLayout extends LinearLayout implements AdapterView.OnItemClickListener {
    private IFolderItemListener mFolderListener = null;
    private final TextView mTextPath;
    private final ListView mListItems;
    // The files behind the rows, in the order of the list.
    private final List<File> mItems = new ArrayList<>();

    public FolderLayout(Context context) {
        this(context, null);
    }

    public FolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTextPath = new TextView(context);
        mListItems = new ListView(context);
        mListItems.setOnItemClickListener(this);
        addView(mTextPath, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mListItems, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setIFolderItemListener(IFolderItemListener listener) {
        mFolderListener = listener;
    }

    /**
     * Shows the folder dirPath. A null path opens the external storage folder.
     */
    public void setDir(String dirPath) {
        File dir = (dirPath == null) ? Environment.getExternalStorageDirectory() : new File(dirPath);
        List<String> names = new ArrayList<>();
        mItems.clear();
        if (dir.getParentFile() != null) {
            mItems.add(dir.getParentFile());
            names.add("../");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                mItems.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        mTextPath.setText(dir.getPath());
        mListItems.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = mItems.get(position);
        if (file.isFile()) {
            if (mFolderListener != null) {
                mFolderListener.OnFileClicked(file);
            }
        } else if (file.canRead() && (file.listFiles() != null)) {
            setDir(file.getPath());
        } else if (mFolderListener != null) {
            mFolderListener.OnCannotFileRead(file);
        }
    }
}
