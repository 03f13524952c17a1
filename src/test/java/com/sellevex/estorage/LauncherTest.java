package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static void signIn() {
        AuthData auth = new AuthData();
        auth.session = "s1";
        auth.server = "127.0.0.1";
        AccountManager.getInstance().saveAuthData(auth);
    }

    @Test
    public void stayLoggedInWithASavedSessionOpensTheStorage() {
        signIn();
        AccountManager.getInstance().setStayLoggedIn(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Explorer.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        AccountManager.getInstance().setStayLoggedIn(false);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
        assertNotNull(again.findViewById(R.id.loginUsername));
    }

    @Test
    public void aScreenOpenedWhileTheSessionIsExpiredGoesToLogin() {
        signIn();
        AccountManager.getInstance().setExpired(true);
        UserSettings settings = Robolectric.buildActivity(UserSettings.class).create().get();
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void launcherShowsTheLoginForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.loginUsername));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
    }
}
