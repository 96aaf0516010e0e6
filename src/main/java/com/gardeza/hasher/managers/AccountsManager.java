package com.gardeza.hasher.managers;

import android.content.Context;

import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkAccount;
import com.gardeza.hasher.entities.UserInformation;
import com.gardeza.hasher.util.NetworkUtils;

import java.util.List;

/**
 * This class controls whether the user is authenticated in each social network
 * and holds information about these accounts.
 * 
 */
public class AccountsManager {
  
	/** Singleton */
	private static AccountsManager INSTANCE;
	
	/** Context */
	private Context mContext;
	
	/** List with user's accounts */
	private List<SocialNetworkAccount> mAccounts;
	
	/** Cache validity is 10 minutes */
	private static final long CACHE_VALIDITY = 10 * 60 * 1000;
  
	/** Singleton constructor */
	public static AccountsManager getInstance(Context context) {
		// The context from the first call is kept, and later contexts are ignored until clear() is
		// called.
		if (INSTANCE == null) {
			INSTANCE = new AccountsManager(context);
		}
		return INSTANCE;
	}
	
	/** Clear instance */
	public static void clear() {
		INSTANCE = null;
	}
	
	/** Constructor */
	public AccountsManager(Context context) {
		// Accounts are read from the database only once, here. Later changes must go through this
		// class so that memory and database stay in step.
		mContext = context;
		DBAccess db = DBAccess.getInstance(context);
		mAccounts = db.getAccounts();
	}
	
	/**
	 * Gets current user's accounts. Warning: Accounts are not verified against the social networks.
	 * 
	 * @return
	 */
	public List<SocialNetworkAccount> getAccounts() {
		return mAccounts;
	}
	
	/** Adds an account */
	public boolean addAccount(String token, SocialNetwork socialNetwork) {
		SocialNetworkAccount newAccount = new SocialNetworkAccount(token, socialNetwork);
		// The account is added to memory only when the database insert succeeds.
		if (DBAccess.getInstance(mContext).addAccount(newAccount)) {
			mAccounts.add(newAccount);
			return true;
		}
		return false;
	}
	
	/** Returns true if user is logged in for the given social network */
	public boolean hasAccount(SocialNetwork socialNetwork) {
		for (SocialNetworkAccount account : mAccounts) {
			if (account.getSocialNetwork() == socialNetwork) {
				return true;
			}
		}
		return false;
	}
	
	/** Deletes an account */
	public void removeAccount(SocialNetwork socialNetwork) {
		// Stepping k back re-checks the element that shifted into slot k, so every account of this
		// network is removed, not just the first.
		for (int k = 0; k < mAccounts.size(); k++) {
			if (mAccounts.get(k).getSocialNetwork() == socialNetwork) {
				DBAccess.getInstance(mContext).deleteAccount(socialNetwork);
				mAccounts.remove(k);
				k--;
			}
		}
		// Cached user information is cleared even when no account matched. Timestamp 0 makes the
		// cache count as expired.
		PreferencesManager.setUserInformationCacheUsername(socialNetwork, null, mContext);
		PreferencesManager.setUserInformationCachePicture(socialNetwork, null, mContext);
		PreferencesManager.setUserInformationCacheTimestamp(socialNetwork, 0, mContext);
	}
	
	/**
	 * Gets the account for the given social network. If the user is not currently logged in it returns null.
	 * 
	 * @param socialNetwork
	 * @return
	 */
	public SocialNetworkAccount getAccount(SocialNetwork socialNetwork) {
		for (SocialNetworkAccount account : mAccounts) {
			if (account.getSocialNetwork() == socialNetwork) {
				return account;
			}
		}
		return null;
	}
	
	/** Whether to use cached information about a user or not */
	public boolean shouldUseCache(SocialNetwork socialNetwork) {
		// The cache is used whenever the network is unavailable, whatever its age. Otherwise it is
		// used only if updated under 600,000 ms (10 minutes) ago. A timestamp of 0 gives a huge
		// elapsed value, so the cache counts as expired.
		long elapsed = System.currentTimeMillis() - PreferencesManager.getUserInformationCacheTimestamp(socialNetwork, mContext);
		return (!NetworkUtils.isNetworkValid(mContext) || (elapsed < CACHE_VALIDITY));
	}
	
	/** Gets user information cache */
	public UserInformation getUserInformationCache(SocialNetwork socialNetwork) {
		// Values that were never set come back as empty strings, not null, through the
		// PreferencesManager defaults.
		return new UserInformation(
				PreferencesManager.getUserInformationCacheUsername(socialNetwork, mContext),
				PreferencesManager.getUserInformationCachePicture(socialNetwork, mContext));
	}
	
	/** Updates user information cache */
	public void updateUserInformationCache(SocialNetwork socialNetwork, UserInformation userInformation) {
		PreferencesManager.setUserInformationCacheUsername(socialNetwork, userInformation.getUsername(), mContext);
		PreferencesManager.setUserInformationCachePicture(socialNetwork, userInformation.getPicture(), mContext);
		PreferencesManager.setUserInformationCacheTimestamp(socialNetwork, System.currentTimeMillis(), mContext);
	}
}
