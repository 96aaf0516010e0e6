/*
 * Feeds a grid of hashtag filters: setMyTags swaps in the whole list and asks the view to redraw,
 * and getView fills one cell per filter. Each cell is recycled or newly inflated, then gets the
 * filter's tag, a background colour chosen from the tag and its picture loaded through Picasso.
 */
package com.gardeza.hasher.ui.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardeza.hasher.R;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter grid: each cell shows the filter's tag and picture over its tag's colour.
 */
public class HashtagListAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is zero before the first setMyTags. setMyTags keeps the caller's
     * list itself rather than a copy.
     */
    private List<Hashtag> mData = new ArrayList<Hashtag>();

    public void setMyTags (List<Hashtag> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Hashtag getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id only names the same filter while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
        }
        Hashtag filter = getItem(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_image);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(filter.getTag());
        convertView.setBackgroundResource(Utils.pickColorForHashtag(filter.getTag()));
        // A recycled cell may still have a load running for its former filter's picture.
        // Cancelling it and clearing the image keeps that picture from landing on a filter that
        // has none.
        if (TextUtils.isEmpty(filter.getImage())) {
            Picasso.with(parent.getContext()).cancelRequest(image);
            image.setImageDrawable(null);
        } else {
            Picasso.with(parent.getContext()).load(filter.getImage()).into(image);
        }
        return convertView;
    }
}
