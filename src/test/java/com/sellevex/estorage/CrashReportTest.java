/*
 * Drives ACRA end to end in one test. CoreApplication's startup makes ACRA's reporter the default
 * uncaught-exception handler. A handled exception then shows the error_occurred toast. The job
 * ACRA queued with JobScheduler names SenderService, which starts a mailto intent whose text
 * carries the exception message. Reflection clears ACRA's static state so onCreate sets it up
 * again, and calls SenderService's onHandleWork directly instead of running the job.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.afteroffice.estorage.R;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The crash reports that @ReportsCrashes configures: a toast, then a mail to the given address. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashShowsTheToastAndHandsTheReportToTheMailApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Tests share one JVM and ACRA keeps the first application it was started with: forget it
        // and start this test's application again.
        for (String kept : new String[]{"mApplication", "configProxy", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(kept);
            field.setAccessible(true);
            field.set(null, null);
        }
        ((CoreApplication) app).onCreate();
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());

        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each
        // round so that posted work can show the toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());

        // The host has a mail app, and runs the sending job that ACRA scheduled.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mailApp, mailto);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Takes the first pending job and checks that it targets SenderService before running the
        // sender itself.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(SenderService.class.getName(), job.getService().getClassName());
        SenderService sender = Robolectric.buildService(SenderService.class).create().get();
        Method handle = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // The intent is assembled here with ACRA's current config and with the
        // approve-reports-first flag set.
        handle.invoke(sender, new Intent().putExtra(SenderService.EXTRA_ACRA_CONFIG, ACRA.getConfig())
                .putExtra(SenderService.EXTRA_APPROVE_REPORTS_FIRST, true));
        // The mail intent is started from a non-activity context, so it is read from the
        // application's shadow. Its recipient must be the configured address, and its body must
        // contain "boom".
        Intent mail = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("crash-reports@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
    }
}
