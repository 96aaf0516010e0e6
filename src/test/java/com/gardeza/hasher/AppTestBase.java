package com.gardeza.hasher;

import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.iab.IabHelper;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.SocialManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
