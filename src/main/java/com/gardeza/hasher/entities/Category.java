package com.gardeza.hasher.entities;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable category with a name, image URL, display order and filter hashtags. The filter list
 * is stored as passed, not copied.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 8958557262132994577L;

	/** Name of category */
	private String name;

	/** URL for category image */
	private String imageUrl;

	/** Order in list of categories */
	private int order;

	/** List of filters for category */
	private List<Hashtag> mFilters;

	public Category(String name, String imageUrl, int order, List<Hashtag> filters) {
		super();
		this.name = name;
		this.imageUrl = imageUrl;
		this.order = order;
		this.mFilters = filters;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getOrder() {
		return order;
	}

	public List<Hashtag> getFilters() {
		return mFilters;
	}
}
