/*
 * Routes the user toward the companion contacts app when this screen opens. onCreate asks AppUtils
 * for that app's launch intent. With no intent, an install prompt fragment is shown. With an
 * intent and stored auth data from AccountManager, the app is started at once. Otherwise a launch
 * prompt fragment is shown. The fragments report back through the ContactInstallListener methods,
 * which open web pages in a browser or start the companion app, and showFragment puts whichever
 * prompt is needed into the single fragment container.
 */
package com.sellevex.estorage;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.fileapi.AppUtils;

public class ContactAppInfo extends AppCompatActivity implements ContactInstallListener {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_appinfo);

        // The navigation bar is built against this activity; the local reference is not used
        // again.
        NavigationBar navBar = new NavigationBar(this);

        View btnContact = findViewById(R.id.btnContact);
        btnContact.setSelected(true);

        //check if contact app installed first
        Intent contactAppIntent = AppUtils.getContactAppLaunchIntent(this);
        // A null launch intent means the package has no launchable activity on this device, so it
        // is treated as not installed.
        if(contactAppIntent==null)
        {
            showFragment(new InstallAppFragment());
        }
        else
        {
            //app is installed check for account login
            if(AccountManager.getInstance().getAuthData()!=null)
            {
                //launch app
                onLaunchApp();
                finish();
            }
            else
            {
                //ask user to start the app
                showFragment(new LaunchAppFragment());
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    public void onLearnMore() {

        String url = "http://vault-site.example/faq.html#econtact";
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
        intentBrowser.setData(Uri.parse(url));
        startActivity(intentBrowser);

    }

    @Override
    public void onInstallApp() {

        //open the app's download page in the browser
        String url = "http://vault-site.example/e-contact";
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
        intentBrowser.setData(Uri.parse(url));
        startActivity(intentBrowser);

    }

    @Override
    public void onLaunchApp() {

        Intent intent = new Intent();
        // An explicit component starts one named activity inside the companion package;
        // startActivity throws if that activity is absent.
        ComponentName cn = new ComponentName("com.afteroffice.econtact", "com.afteroffice.econtact.main.ContinueAccountActivity");
        intent.setComponent(cn);
        // Starts the companion app in its own task, and this activity then finishes so back does
        // not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }

    private void showFragment(Fragment fragment)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace drops any prompt already in the container, so only one shows at a time.
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commit();
    }
}
