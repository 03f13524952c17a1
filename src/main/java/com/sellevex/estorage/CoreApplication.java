/*
 * Sets up process-wide services once at startup: crash reporting, local storage folders, the
 * passcode lock and the activities it exempts, the HTTP stack and namespace for background
 * uploads, locale handling, activity tracking, and the account and auth singletons.
 */
package com.sellevex.estorage;

import android.app.Application;

import okhttp3.OkHttpClient;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.appLock.PasscodeManager;
import com.sellevex.estorage.photos.PhotoVideoFile;
import com.sellevex.estorage.photos.UploadFile;
import com.sellevex.estorage.photos.UploadHttpStackFactory;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.LocaleManager;
import com.sellevex.estorage.util.StorageDirs;

import net.gotev.uploadservice.UploadService;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "", mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.error_occurred)
public class CoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the crash reports configured by @ReportsCrashes above.
        ACRA.init(this);
        StorageDirs.ensureStorageDirs();

        // The lock is initialised before any exemption is added; the activities named in both
        // calls are registered as exempt from it.
        PasscodeManager.getInstance().init(this);
        PasscodeManager.getInstance().getPasscodeLock().addExemptActivities(
                new String[]{
                        MainActivity.class.getName(),
                        UserSettings.class.getName()
                }
        );
        PasscodeManager.getInstance().getPasscodeLock().addExemptActivities(
                new String[]{
                        OpenFile.class.getName(),
                        PhotoVideoFile.class.getName(),
                        UploadFile.class.getName()
                }
        );

        // Uploads run through an OkHttp client wrapped by UploadHttpStackFactory; these static
        // fields must be set before any upload starts.
        OkHttpClient uploadHttpClient = new OkHttpClient();

        UploadService.HTTP_STACK = new UploadHttpStackFactory(uploadHttpClient);
        UploadService.NAMESPACE = "com.afteroffice.estorage";

        LocaleManager.getInstance().init(this);
        // Every activity's lifecycle is reported to the shared ActivityTracker.
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());

        AccountManager.initialize(this);
        AuthService.initialize(this);
    }
}
