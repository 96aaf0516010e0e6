/*
 * Holds one hashtag filter with its display name, tag text, image, timestamp, order, category and
 * popular flag, and can be serialized. Equality looks only at tag and name, so copies with
 * different ids, orders or categories count as the same hashtag. Sorting looks only at order, so
 * two hashtags with the same order compare as 0 even when their tags differ.
 */
package com.gardeza.hasher.entities;

import android.text.TextUtils;

import com.gardeza.hasher.util.Log;

import java.io.Serializable;
import java.util.Arrays;

public class Hashtag implements Serializable, Comparable<Hashtag> {

	private static final long serialVersionUID = 1629965955574127258L;

	private int id;

	private String name;

	private String tag;

	private String image;

	private long timestamp;

	private int order;

	private int category;

	private boolean isPopular;

	public Hashtag(int id, String name, String tag, String image, long timestamp, int order, int category, boolean isPopular) {
		super();
		this.id = id;
		this.name = name;
		this.tag = tag;
		this.image = image;
		this.timestamp = timestamp;
		this.order = order;
		this.category = category;
		this.isPopular = isPopular;
	}

	/**
	 * Copies every field of the given hashtag one by one, so the copy can be changed through its
	 * setters without touching the source; a null argument throws NullPointerException at the
	 * first field read.
	 */
	public Hashtag(Hashtag filter) {
		this.id = filter.id;
		this.name = filter.name;
		this.tag = filter.tag;
		this.image = filter.image;
		this.timestamp = filter.timestamp;
		this.order = filter.order;
		this.category = filter.category;
		this.isPopular = filter.isPopular;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getOrder() {
		return this.order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getCategory() {
		return this.category;
	}

	public void setCategory(int category) {
		this.category = category;
	}


	public void setIsPopular(boolean isPopular) {
		this.isPopular = isPopular;
	}

	public boolean isPopular() {
		return this.isPopular;
	}


	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		Log.d(this, "equals");
		if (o instanceof Hashtag) {
			Hashtag filter = (Hashtag) o;
			// TextUtils.equals treats two nulls as equal, so two hashtags with null tag and null
			// name match each other; id, image, timestamp, order, category and popular flag play
			// no part.
			if ((TextUtils.equals(filter.tag, this.tag))
					&& (TextUtils.equals(filter.name, this.name))) {
				equal = true;
			}
		}
		return equal;
	}

	/** Built from tag and name alone, like equals, so equal hashtags hash alike. */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { tag, name });
	}

	@Override
	public int compareTo(Hashtag another) {
		// Ascending by order: comparing order 2 against order 5 gives -3, so the order-2 hashtag
		// sorts first.
		return this.order - another.order; 
	}
	
	@Override
	public String toString() {
		return "name=" + name + ";tag=" + tag;
	}
}
