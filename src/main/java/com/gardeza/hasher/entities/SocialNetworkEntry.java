/*
 * Holds one post fetched from a social network: its image and image size, text, link, timestamp,
 * poster details, like and share state, and the Instagram tag ids used for paging. SocialManager
 * keeps one entry per network as a reference and reads its getId, getMinTagId and getMaxTagId to
 * ask that network for newer or older posts. SocialManager also sorts the merged posts of all
 * networks with compareTo. The network is fixed by the constructor and has no setter, while every
 * other field is filled through setters.
 */
package com.gardeza.hasher.entities;

public class SocialNetworkEntry implements Comparable<SocialNetworkEntry> {

	/** Social Network */
	private SocialNetwork socialNetwork;

	/** Image URL */
	private String imageUrl;

	/** Image width */
	private int imageWidth;

	/** Image height */
	private int imageHeight;

	/** Content */
	private String content;

	/** Link to the post */
	private String link;

	/** Creation timestamp */
	private long timestamp;

	/* --------------------------- LIKE / SHARE --------------------------- */

	/** Post ID */
	private String id;

	/** Like count */
	private int likesCount;

	/** Whether the authenticated user has liked it or not. */
	private boolean userLiked;
	
	/** Share count */
	private int shareCount;

	/** Whether the authenticated user has shared it or not. */
	private boolean userShared;
	
	
	/* --------------------------- VALUES USED BY INSTAGRAM FOR LOAD MORE --------------------------- */
	private long minTagId;
	/**
	 * SocialManager reads this for LOAD_OLDER, as it reads minTagId for LOAD_RECENT. A value of -1
	 * makes it skip the Instagram request. The default 0 does not, so code that means "no paging
	 * data" has to set -1 explicitly.
	 */
	private long maxTagId;

	
	/* --------------------------- USER INFO --------------------------- */

	/** User name */
	private String userName;
	
	/** Poster's screen name */
	private String userScreenName;
	
	/** User photo */
	private String userPhoto;
	

	/**
	 * Every field except the network starts at its Java default, null, 0 or false, until a setter
	 * fills it.
	 */
	public SocialNetworkEntry(SocialNetwork socialNetwork) {
		this.socialNetwork = socialNetwork;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getContent() {
		return content;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public SocialNetwork getSocialNetwork() {
		return socialNetwork;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setUserLiked(boolean userLiked) {
		this.userLiked = userLiked;
	}

	public boolean getUserLiked() {
		return userLiked;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public int getShareCount() {
		return shareCount;
	}

	public void setUserShared(boolean userShared) {
		this.userShared = userShared;
	}

	public boolean getUserShared() {
		return userShared;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserScreenName(String userScreenName) {
		this.userScreenName = userScreenName;
	}

	public String getUserScreenName() {
		return userScreenName;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	/**
	 * setWidth, getWidth, setHeight and getHeight read and write imageWidth and imageHeight; the
	 * accessor names drop the "image" prefix.
	 */
	public void setWidth(int width) {
		this.imageWidth = width;
	}

	public int getWidth() {
		return imageWidth;
	}

	public void setHeight(int height) {
		this.imageHeight = height;
	}

	public int getHeight() {
		return imageHeight;
	}

	public void setMinTagId(long minTagId) {
		this.minTagId = minTagId;
	}

	public long getMinTagId() {
		return minTagId;
	}

	public void setMaxTagId(long maxTagId) {
		this.maxTagId = maxTagId;
	}

	public long getMaxTagId() {
		return maxTagId;
	}

	@Override
	public String toString() {
		return "network=" + socialNetwork + ";comment=" + content + ";image=" + imageUrl + ";timestamp=" + timestamp;
	}

	/** Newest entries first */
	@Override
	public int compareTo(SocialNetworkEntry another) {
		// The arguments are swapped so that a larger timestamp sorts earlier: comparing 2000
		// against 1000 gives -1. Long.compare avoids the overflow that subtracting two longs could
		// hit.
		return Long.compare(another.timestamp, this.timestamp);
	}

}
