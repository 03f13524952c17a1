/*
 * Checks that a screen created while AccountManager's saved session is marked expired starts
 * MainActivity and finishes itself. UserSettings is the screen, and only create() is run, so the
 * redirect has to happen in onCreate.
 */
package com.sellevex.estorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void aScreenOpenedWhileTheSessionIsExpiredGoesToLogin() {
        AuthData auth = new AuthData();
        auth.session = "s1";
        auth.server = "127.0.0.1";
        AccountManager.getInstance().saveAuthData(auth);
        AccountManager.getInstance().setExpired(true);
        UserSettings settings = Robolectric.buildActivity(UserSettings.class).create().get();
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
