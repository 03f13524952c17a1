/*
 * Base for tests that run the app against a StorageServer on the local machine. One server serves
 * a whole test class: it starts before the first test and stops after the last, and subclasses
 * reach it through the static field. Before each test the app's ServerConfig is pointed at it,
 * storage permissions are granted and external storage is reported mounted. The helpers then sign
 * in, wait for background work, and pick started screens and dialogs out of the shadows.
 */
package com.sellevex.estorage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.AuthModel;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.fileapi.ServerConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import storageserver.StorageServer;

/** Tests against the storage server stand-in: the app is pointed at it as a user would set it. */
public abstract class StandInTest {
    /**
     * Shared by every test in the class, so a test that changes it, such as its quota, must put it
     * back in a finally block.
     */
    static StorageServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StorageServer(80).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() throws Exception {
        // A new process has a new LocalBroadcastManager: no screen or service of an earlier test
        // hears this one's broadcasts, nor sends it the ones it had not delivered yet.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance call build a fresh manager.
        instance.set(null, null);
        // Both the primary and the fallback host are set, so authentication reaches the local
        // server whichever host the app tries.
        ServerConfig.getInstance().fallbackAuthHost = "127.0.0.1";
        ServerConfig.getInstance().authHost = "127.0.0.1";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Lets the network threads answer and the loopers deliver their callbacks; the app's clock
     * moves on with real time, so delayed messages (Picasso batches its results) arrive too.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. It returns quietly when time runs out, so
        // callers assert afterwards, and waitFor(() -> false) serves as a fixed wait of that
        // length.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // idleFor moves the main looper's clock forward 25 ms and runs every message due in
            // that span.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** Signs the sample account in through the app's own AuthService. */
    static void signIn() throws InterruptedException {
        // A one-element array, because the lambda below cannot assign to a local variable but can
        // write into the array.
        final AuthData[] result = new AuthData[1];
        // If the callback never delivers non-null data, waitFor runs to its limit and signIn
        // returns without raising an error.
        AuthService.getInstance().authenticate(new AuthModel("demo", "estorage", "demo123"),
                (message, e, authData) -> result[0] = authData);
        waitFor(() -> result[0] != null);
    }

    /** The next screen of that class that the activity started, skipping the others; null if none. */
    static Intent started(ShadowActivity shadow, Class<?> type) {
        // Each call consumes intents from the shadow's queue, so screens of other classes skipped
        // here are gone for later calls.
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    static AlertDialog latestAlert() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An alert other than a progress dialog is showing. */
    static boolean alertShown() {
        // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing();
    }
}
