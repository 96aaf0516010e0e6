/*
 * Checks AccountsManager after the base class has reset its singletons. Removing a network drops
 * every account of that network from memory and from the database, while other networks stay.
 * Cached user information is used when its timestamp is under ten minutes old, or when no network
 * is connected.
 */
package com.gardeza.hasher.managers;

import android.content.Context;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.SocialNetwork;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountsManagerTest extends AppTestBase {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void removeAccountRemovesEveryAccountOfTheNetworkOnly() {
        AccountsManager accounts = AccountsManager.getInstance(mContext);
        // A Twitter token here is three semicolon-separated parts, while the Instagram one is a
        // single string. Two Twitter accounts are added, so removal has to take both.
        assertTrue(accounts.addAccount("a;b;1", SocialNetwork.TWITTER));
        accounts.addAccount("token", SocialNetwork.INSTAGRAM);
        accounts.addAccount("c;d;2", SocialNetwork.TWITTER);

        accounts.removeAccount(SocialNetwork.TWITTER);

        assertFalse(accounts.hasAccount(SocialNetwork.TWITTER));
        assertEquals("token", accounts.getAccount(SocialNetwork.INSTAGRAM).getToken());
        // Only the Instagram row is left in the database.
        assertEquals(1, DBAccess.getInstance(mContext).getAccounts().size());
    }

    @Test
    public void cacheIsUsedWhenFreshOrOffline() {
        AccountsManager accounts = AccountsManager.getInstance(mContext);
        long now = System.currentTimeMillis();
        PreferencesManager.setUserInformationCacheTimestamp(SocialNetwork.INSTAGRAM, now - 9 * 60000, mContext);
        assertTrue(accounts.shouldUseCache(SocialNetwork.INSTAGRAM));

        // Ten minutes and one second ago is past the limit, while nine minutes ago was within it.
        PreferencesManager.setUserInformationCacheTimestamp(SocialNetwork.INSTAGRAM, now - 10 * 60000 - 1000, mContext);
        assertFalse(accounts.shouldUseCache(SocialNetwork.INSTAGRAM));

        goOffline();
        assertTrue(accounts.shouldUseCache(SocialNetwork.INSTAGRAM));
    }
}
