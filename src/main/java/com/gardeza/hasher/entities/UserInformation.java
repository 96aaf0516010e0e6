/*
 * Holds a username and a profile picture reference, which AccountsManager caches for each network
 * in preferences.
 */
package com.gardeza.hasher.entities;

public class UserInformation {
	
	/** Username */
	private String mUsername;
	
	/** Profile picture */
	private String mPicture;
	
	public UserInformation(String username, String picture) {
		mUsername = username;
		mPicture = picture;
	}

	public String getUsername() {
		return mUsername;
	}
	
	public String getPicture() {
		return mPicture;
	}
	
	@Override
	public String toString() {
		return "name=" + mUsername + ",picture=" + mPicture;
	}
}
