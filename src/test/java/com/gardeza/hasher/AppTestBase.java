package com.gardeza.hasher;

import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.iab.IabHelper;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.SocialManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while DBAccess, AccountsManager, SocialManager
 * and the billing stand-in keep static state for the life of the process: start each test clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetSingletons() throws Exception {
        Field db = DBAccess.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        AccountsManager.clear();
        SocialManager.clear();
        IabHelper.reset();
    }
}
