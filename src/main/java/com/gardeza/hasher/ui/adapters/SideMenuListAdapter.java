/*
 * Lists the side menu options as label string ids, in the order of Constants.SIDE_MENU_TEXTS, and
 * drops the donate label for a premium user. The constructor reads the premium flag from
 * PreferencesManager, and setPremium can rebuild the list later. Each row is a TextView showing
 * its label with the matching icon on its left.
 */
package com.gardeza.hasher.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.managers.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's options: each item is the string resource id of its label. A premium user is
 * not offered the donate option.
 */
public class SideMenuListAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<Integer> mTexts = new ArrayList<Integer>();

    public SideMenuListAdapter (Activity activity) {
        mActivity = activity;
        setPremium(PreferencesManager.isPremium(activity));
    }

    public void setPremium (boolean premium) {
        // Clearing first lets setPremium run again without doubling the options.
        mTexts.clear();
        for (Integer text : Constants.SIDE_MENU_TEXTS) {
            // The Integer unboxes for the comparison, so ids compare by value, not by reference.
            if (!premium || text != R.string.donate) {
                mTexts.add(text);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTexts.size();
    }

    @Override
    public Integer getItem(int position) {
        return mTexts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(R.layout.item_side_menu_option, parent, false));
        int text = getItem(position);
        view.setText(text);
        view.setCompoundDrawablesWithIntrinsicBounds(
                Constants.SIDE_MENU_ICONS.get(Constants.SIDE_MENU_TEXTS.indexOf(text)), 0, 0, 0);
        return view;
    }
}
