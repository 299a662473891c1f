/*
 * Drives BrowseFilesActivity over a temporary folder tree and reads back what its FolderLayout
 * shows. browse builds the activity for one folder, path reads the header text, tap clicks a row
 * by its shown name and idles, and dialogTitle reads the latest dialog's title. The first test
 * enters a folder, taps a file, goes back up, then taps a folder that was deleted after it was
 * listed.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.vellevik.ast.common.FolderLayout;
import ru.vellevik.ast.helper.Tracer;

@RunWith(RobolectricTestRunner.class)
public class BrowseFilesActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FolderLayout browse(String dir) {
        Context context = RuntimeEnvironment.getApplication();
        Tracer.create(context);
        BrowseFilesActivity activity = Robolectric.buildActivity(BrowseFilesActivity.class, BrowseFilesActivity.newIntent(context, dir)).setup().get();
        return activity.findViewById(R.id.localfolders);
    }

    private static String path(FolderLayout layout) {
        // Child 0 is the path TextView and child 1 the ListView, the order in which FolderLayout
        // adds them.
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    /** Taps the row showing name and returns the title of the dialog it opened, if any. */
    private static void tap(FolderLayout layout, String name) {
        ListView list = (ListView) layout.getChildAt(1);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                // The click reaches FolderLayout.onItemClick with this position; idling the main
                // looper lets any dialog it leads to show before the caller looks for it.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Folder rows carry a trailing "/", so a folder must be asked for as "sub/", not "sub".
        throw new AssertionError(name + " is not listed");
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void listsFoldersEntersThemAndReportsFilesAndUnreadableFolders() throws Exception {
        File root = folder.getRoot();
        File sub = folder.newFolder("sub");
        assertTrue(new File(sub, "firmware.bin").createNewFile());
        File gone = folder.newFolder("gone");
        FolderLayout layout = browse(root.getPath());
        assertEquals(root.getPath(), path(layout));

        tap(layout, "sub/");
        assertEquals(sub.getPath(), path(layout));
        tap(layout, "firmware.bin");
        assertEquals("[firmware.bin]", dialogTitle());

        tap(layout, "../");
        assertEquals(root.getPath(), path(layout));
        // The gone row was built while the folder existed; once it is deleted, listFiles returns
        // null on the tap, so the layout reports the folder instead of opening it, and the path
        // stays at the root.
        assertTrue(gone.delete());
        tap(layout, "gone/");
        assertEquals("[gone] folder can't be read!", dialogTitle());
        assertEquals(root.getPath(), path(layout));
    }

    @Test
    public void withoutAFolderItOpensExternalStorage() {
        // With a null folder, setDir falls back to the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path(browse(null)));
    }
}
