/*
 * Runs several small screens, services and views of the app under Robolectric, one independent
 * check per test: the local file list, the five-page intro pager, the two download services, the
 * proxy activity, the upload receiver's manifest entry, and pinch-zoom and panning on
 * TouchImageView. Tests that touch files first have StorageDirs create the folders, then write
 * their own files, so a screen built afterwards reads exactly that content. The class-level Config
 * registers HostDownloadManager as a shadow class for every test, which is where the legacy
 * download test reads back its enqueued request. The private helpers touch and values build
 * multi-pointer MotionEvents and read the image matrix for the zoom test.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.service.DownloadFileService;
import com.sellevex.estorage.service.DownloadFileServiceLegacy;
import com.sellevex.estorage.service.UploadReceiver;
import com.sellevex.estorage.util.StorageDirs;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Local tab, the intro pages, the download services and the small screens and views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class SmallPartsTest {

    @Test
    public void localTabListsTheLocalFilesAndOpensOne() throws Exception {
        // Granted before anything reads or creates storage, so the app's permission checks pass
        // for the rest of the test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StorageDirs.ensureStorageDirs();
        // Empties the local folder so the first screen sees no files; this relies on
        // ensureStorageDirs having made the folder, since listFiles on a missing folder returns
        // null and the loop would throw.
        for (File old : StorageDirs.getLocalFolder().listFiles()) old.delete();
        LocalActivity empty = Robolectric.buildActivity(LocalActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.localEmpty).getVisibility());

        // A one-byte file is enough to make a row; a second activity is built because the first
        // one listed the folder when it was empty.
        Files.write(StorageDirs.getLocalFile("notes.txt").toPath(), new byte[]{1});
        LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
        ListView list = (ListView) local.findViewById(R.id.localList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, local.findViewById(R.id.localEmpty).getVisibility());
        // A freshly inflated row for position 0 is passed to performItemClick, which fires the
        // list's item listener as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = Shadows.shadowOf(local).getNextStartedActivity();
        assertEquals(OpenFile.class.getName(), open.getComponent().getClassName());
        assertEquals("notes.txt", open.getStringExtra("Filename"));
        // The opening intent carries only the file name, with no FileUrl extra.
        assertTrue(!open.hasExtra("FileUrl"));
    }

    @Test
    public void introShowsFivePagesAndTheIndicatorFollows() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ViewPager pager = (ViewPager) info.findViewById(R.id.vpInfo);
        CirclePageIndicator indicator = (CirclePageIndicator) info.findViewById(R.id.indicator);
        // mCurrentPage is private to the indicator library, so it is read by reflection to see
        // which dot the indicator considers current without drawing it.
        Field current = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        current.setAccessible(true);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("the current page's dot shows on the light page", info.getResources().getColor(R.color.bar), indicator.getFillColor());
        int[] texts = {R.string.info_page_1, R.string.info_page_2, R.string.info_page_3, R.string.info_page_4, R.string.info_page_5};
        for (int page = 0; page < 5; page++) {
            // Jumps without smooth scrolling; idling the main looper then runs the page-change
            // callbacks and fragment work before the indicator and page are read.
            pager.setCurrentItem(page, false);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, current.getInt(indicator));
            // The pager can keep neighbouring page fragments attached at the same time, so the one
            // on screen is picked by its user-visible hint rather than by position.
            View shown = info.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getView() != null && f.getUserVisibleHint()).findFirst().get().getView();
            assertEquals(info.getString(texts[page]), ((TextView) shown.findViewById(R.id.tvPageInfo)).getText().toString());
            assertNotNull(((ImageView) shown.findViewById(R.id.pageImage)).getBackground());
        }
    }

    @Test
    public void legacyDownloadServiceEnqueuesIntoTheLocalFolderAndReportsProgress() throws Exception {
        List<Intent> progress = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Registered before the service starts, so no progress broadcast can be missed; every one
        // is collected in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, new IntentFilter(DownloadFileServiceLegacy.ACTION_DOWNLOADED_SO_FAR));

        Intent start = new Intent(app, DownloadFileServiceLegacy.class)
                .putExtra("fileUrl", "http://127.0.0.1/storage/bin/api/get_file.cgi?path=/Private/readme.txt")
                .putExtra("fileName", "readme.txt");
        // The IntentService handles the intent on its own worker thread, so the loop below polls:
        // up to 100 rounds of 20 ms, about 2 s, idling the main looper each time so local
        // broadcasts get delivered.
        Robolectric.buildIntentService(DownloadFileServiceLegacy.class, start).create().startCommand(0, 1);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (int i = 0; i < 100 && progress.isEmpty(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads back the first request the download manager received; its destination must be the
        // app's local file of the same name.
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(0));
        assertEquals(StorageDirs.getLocalFile("readme.txt").getAbsolutePath(), request.getDestination().getPath());
        assertTrue(progress.get(0).hasExtra("downloadedSoFar") && progress.get(0).hasExtra("totalSize"));
    }

    @Test
    public void downloadServiceRunsAFiveSecondJobAndStopsItself() throws Exception {
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class).create();
        assertNotNull(service.get().onBind(new Intent()));
        long begin = System.currentTimeMillis();
        // Start id 7 rather than a default one, so the check below proves the service stopped
        // itself with the id it was handed.
        service.startCommand(0, 7);
        // Polls up to 400 rounds of 20 ms, about 8 s, which leaves room above the 5000 ms the job
        // is expected to take.
        for (int i = 0; i < 400 && Shadows.shadowOf(service.get()).getStopSelfId() != 7; i++) Thread.sleep(20);
        assertEquals(7, Shadows.shadowOf(service.get()).getStopSelfId());
        assertTrue(System.currentTimeMillis() - begin >= 5000);
    }

    @Test
    public void openFileProxyFinishesWhenRecreated() {
        // A fresh launch with no saved state stays open, while setup(Bundle) passes a
        // saved-instance bundle as after recreation, and that launch finishes at once.
        assertTrue(!Robolectric.buildActivity(OpenFileProxy.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(OpenFileProxy.class).setup(new Bundle()).get().isFinishing());
    }

    @Test
    public void uploadReceiverIsRegistered() {
        // Restricting the intent to the app's own package means the match can only come from the
        // app's manifest; the first receiver found for the status action must be UploadReceiver.
        Intent status = new Intent("com.afteroffice.estorage.uploadservice.broadcast.status")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(UploadReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(status, 0).get(0).activityInfo.name);
    }

    /**
     * Builds one MotionEvent with a finger pointer per row of points, pointer ids 0, 1, ... in
     * array order, and dispatches it straight to the view. Down time and event time are both now.
     * For POINTER_DOWN and POINTER_UP the caller must already have shifted the pointer index into
     * the action.
     */
    private static void touch(View view, int action, float[][] points) {
        int[] ids = new int[points.length];
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Copies the 3x3 image matrix into nine floats, to be indexed with Matrix.MSCALE_X, MTRANS_X
     * and the like.
     */
    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void touchImageViewZoomsWithAPinchAndPansWithinBounds() {
        // The activity only supplies a context; the view is never added to its layout.
        InfoActivity host = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TouchImageView image = new TouchImageView(host);
        image.setImageBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        // Measure and layout give the view a real 1000 by 1000 size before any touch, matching the
        // bitmap.
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 1000, 1000);

        // Pinch: the fingers start 400 px apart at x 300 and 700 and each moves out 20 px per
        // step, ending at 100 and 900, 800 px apart, so the span doubles. The assertion accepts
        // any scale above 1.3 and up to 3 rather than exactly 2.
        touch(image, MotionEvent.ACTION_DOWN, new float[][]{{300, 500}});
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{300, 500}, {700, 500}});
        for (int step = 1; step <= 10; step++) {
            touch(image, MotionEvent.ACTION_MOVE, new float[][]{{300 - 20 * step, 500}, {700 + 20 * step, 500}});
        }
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{100, 500}, {900, 500}});
        touch(image, MotionEvent.ACTION_UP, new float[][]{{100, 500}});
        float scale = values(image)[Matrix.MSCALE_X];
        assertTrue("zoomed in: " + scale, scale > 1.3f && scale <= 3f);

        // Dragging far down and right clamps the translation at 0, so the image's left and top
        // edges stay on the view's edges.
        touch(image, MotionEvent.ACTION_DOWN, new float[][]{{500, 500}});
        touch(image, MotionEvent.ACTION_MOVE, new float[][]{{5000, 5000}});
        assertEquals(0f, values(image)[Matrix.MTRANS_X], 0.5f);
        assertEquals(0f, values(image)[Matrix.MTRANS_Y], 0.5f);
        // Dragging far up and left clamps at minus the overflow of the scaled image: at scale 2
        // that is -(2000 - 1000) = -1000, which puts the image's right and bottom edges on the
        // view's edges.
        touch(image, MotionEvent.ACTION_MOVE, new float[][]{{-5000, -5000}});
        assertEquals(-(1000 * scale - 1000), values(image)[Matrix.MTRANS_X], 0.5f);
        assertEquals(-(1000 * scale - 1000), values(image)[Matrix.MTRANS_Y], 0.5f);
        touch(image, MotionEvent.ACTION_UP, new float[][]{{-5000, -5000}});
    }
}
