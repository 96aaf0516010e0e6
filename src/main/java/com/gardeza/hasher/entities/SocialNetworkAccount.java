/*
 * Pairs an access token with the social network it belongs to.
 */
package com.gardeza.hasher.entities;

public class SocialNetworkAccount {
	
	/** Access token */
	private String token;
	
	/** Social network this account belongs to */
	private SocialNetwork socialNetwork;
	
	public SocialNetworkAccount(String token, SocialNetwork socialNetwork) {
		this.token = token;
		this.socialNetwork = socialNetwork;
	}
	
	public SocialNetworkAccount(String token, int socialNetwork) {
		this.token = token;
		// Maps the integer by its position in SocialNetwork.values(): 0 gives INSTAGRAM and 2
		// gives TWITTER, while any value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		this.socialNetwork = SocialNetwork.values()[socialNetwork];
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public SocialNetwork getSocialNetwork() {
		return socialNetwork;
	}
	
	@Override
	public String toString() {
		return "token=" + token + ";network=" + socialNetwork;
	}
}
