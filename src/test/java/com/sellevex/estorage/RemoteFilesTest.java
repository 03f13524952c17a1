package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afteroffice.estorage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The storage browser's jobs, on the stand-in's sample folders and folders made here. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesTest extends StandInTest {

    private Explorer openExplorer() throws InterruptedException {
        signIn();
        Explorer explorer = Robolectric.buildActivity(Explorer.class).setup().get();
        waitFor(() -> explorer.getListAdapter() != null && explorer.getListAdapter().getCount() == 6);
        return explorer;
    }

    private static View row(Explorer explorer, int position) {
        ListView list = explorer.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static int position(Explorer explorer, String name) {
        for (int i = 0; i < explorer.getListAdapter().getCount(); i++) {
            if (name.equals(explorer.getListAdapter().getItem(i))) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void tap(Explorer explorer, String name) throws InterruptedException {
        int at = position(explorer, name);
        explorer.getListView().performItemClick(row(explorer, at), at, 0);
    }

    private static String path(Explorer explorer) {
        return ((TextView) explorer.findViewById(R.id.path)).getText().toString();
    }

    @Test
    public void browseWalksDownAndBackUp() throws Exception {
        new File(server.getRoot(), "Private/Empty").mkdirs();
        Explorer explorer = openExplorer();
        assertEquals("Storage", path(explorer));
        assertEquals(View.GONE, explorer.findViewById(R.id.addFolderBtn).getVisibility());

        tap(explorer, "Private");
        waitFor(() -> path(explorer).equals("Storage > Private"));
        assertEquals("Storage > Private", path(explorer));
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.addFolderBtn).getVisibility());
        tap(explorer, "Photos");
        waitFor(() -> path(explorer).equals("Storage > Private > Photos"));
        assertEquals(1, explorer.getListAdapter().getCount());
        ImageView thumbnail = (ImageView) row(explorer, 0).findViewById(R.id.icon);
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        explorer.goBack();
        waitFor(() -> path(explorer).equals("Storage > Private"));
        tap(explorer, "Empty");
        waitFor(() -> path(explorer).equals("Storage > Private > Empty"));
        assertEquals(1, ((ViewFlipper) explorer.findViewById(R.id.contentFlipper)).getDisplayedChild());

        explorer.goBack();
        waitFor(() -> path(explorer).equals("Storage > Private"));
        explorer.goBack();
        waitFor(() -> path(explorer).equals("Storage"));
        new File(server.getRoot(), "Public Share").renameTo(new File(server.getRoot(), "Moved"));
        tap(explorer, "Public Share");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Folder not found", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        explorer.goBack();
        Intent home = Shadows.shadowOf(explorer).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
