/*
 * Sends the user to the login screen when an activity is created while the account session has
 * expired, unless that activity's class is exempt. The callbacks act only once the instance is
 * registered with the Application, and the other lifecycle callbacks do nothing.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.SessionPrefs;

import java.util.HashSet;
import java.util.Set;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  private static ActivityTracker instance;
    /**
     * Holds class names compared against activity.getClass().getName(); only MainActivity's name
     * is ever added.
     */
    private static Set<String> exemptActivities = new HashSet<>();
    static{
        exemptActivities.add(MainActivity.class.getName());
        exemptActivities.add(MainActivity.class.getName());
        exemptActivities.add(MainActivity.class.getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Expiry is checked only at creation, so activities already running are left alone until a
        // new one is created.
        if(AccountManager.getInstance().isExpired()  && !exemptActivities.contains(activity.getClass().getName())){
            SessionPrefs.redirectToLogin(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ActivityTracker getInstance(){
        if(instance ==null) instance =new ActivityTracker();
        return instance;
    }
}
