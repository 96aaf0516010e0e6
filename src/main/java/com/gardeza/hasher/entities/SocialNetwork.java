/*
 * Names the networks an account or feed entry belongs to; constant order fixes each index.
 */
package com.gardeza.hasher.entities;

public enum SocialNetwork {
	INSTAGRAM,
	FACEBOOK,
	TWITTER;
}
