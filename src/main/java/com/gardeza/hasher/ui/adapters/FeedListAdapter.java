/*
 * Shows a feed of SocialNetworkEntry rows in a list, using two row layouts. An entry with an image
 * URL gets the photo layout and one without gets the text layout. Each row view keeps a
 * ViewHolderItem in its tag; the holder binds the current entry's names, time, text and counts,
 * loads images with Picasso, and passes like, share, click and long-click events to the
 * OnFeedItemClickListener. Callers replace or extend the list with setData and addData. The toggle
 * methods change an entry's liked or shared state and its count locally, then refresh the list.
 */
package com.gardeza.hasher.ui.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardeza.hasher.R;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.ui.components.SpecialImageView;
import com.gardeza.hasher.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FeedListAdapter extends BaseAdapter {

    /**
     * Placeholder drawables; one is picked at random on each bind and shown until the entry's
     * picture has loaded.
     */
    private static final int [] RANDOM_COLORS = new int [] { R.drawable.random_color_1,
                                                            R.drawable.random_color_2,
                                                            R.drawable.random_color_3,
                                                            R.drawable.random_color_4,
                                                            R.drawable.random_color_5 };

    /**
     * The ordinals serve as view type ids, and getViewTypeCount returns the number of values, so
     * the list reuses each layout only for its own type.
     */
    private enum FeedEntryType { WITH_PHOTO, WITHOUT_PHOTO};

    /**
     * Holders call mListener without checking it, so setOnFeedItemClickedListener must be called
     * before rows can be clicked.
     */
    public interface OnFeedItemClickListener {
        public void likeClicked(SocialNetworkEntry item);
        public void shareClicked(SocialNetworkEntry item);
        public void clicked (SocialNetworkEntry item);
        /**
         * The returned value is passed back as the long-click handler's result, which tells
         * whether the click was consumed.
         */
        public boolean longClicked (SocialNetworkEntry item);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SocialNetworkEntry> mData;
    private OnFeedItemClickListener mListener;
    /**
     * Text colors for the like and share counts: the active color when the user has liked or
     * shared the entry, the normal one otherwise.
     */
    private int mColorActive;
    private int mColorNormal;

    public FeedListAdapter (FragmentActivity activity) {
        mContext = activity;
        mInflater = LayoutInflater.from(mContext);
        mColorActive = mContext.getResources().getColor(R.color.bt_active_color);
        mColorNormal = mContext.getResources().getColor(R.color.bt_inactive_color);
    }

    public void setOnFeedItemClickedListener (OnFeedItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The list is kept as given, not copied, so addData and the toggle methods change the caller's
     * list.
     */
    public void setData (List<SocialNetworkEntry> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Existing [A, B] plus [C, D] gives [C, D, A, B] with atTop and [A, B, C, D] without; the new
     * items keep their own order either way.
     */
    public void addData (List<SocialNetworkEntry> data, boolean atTop) {
        if (mData == null) mData = new ArrayList<SocialNetworkEntry>();

        mData.addAll(atTop ? 0 : mData.size(), data);

        notifyDataSetChanged();
    }

    /**
     * Entries are matched by reference (==), so toggledEntry must be the same object the list
     * holds. Liking moves 5 likes to 6 and unliking moves it back to 5.
     */
    public void toggleEntryLiked (SocialNetworkEntry toggledEntry) {
        for (SocialNetworkEntry entry : mData) {
            if (entry == toggledEntry) {
                entry.setUserLiked(!entry.getUserLiked());
                if (entry.getUserLiked()) {
                    entry.setLikesCount(entry.getLikesCount() + 1);
                } else {
                    entry.setLikesCount(entry.getLikesCount() - 1);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Same reference match as toggleEntryLiked, applied to the shared flag and the share count.
     */
    public void toggleEntryShared (SocialNetworkEntry toggledEntry) {
        for (SocialNetworkEntry entry : mData) {
            if (entry == toggledEntry) {
                entry.setUserShared(!entry.getUserShared());
                if (entry.getUserShared()) {
                    entry.setShareCount(entry.getShareCount() + 1);
                } else {
                    entry.setShareCount(entry.getShareCount() - 1);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty () {
        // A list that was never set counts as empty, just like a list with no entries.
        return mData == null || mData.isEmpty();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public SocialNetworkEntry getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id no longer points to the same entry after items are
        // inserted at the top.
        return position;
    }

    /**
     * Scans from the end and returns the last entry of that network in list order, or null when
     * there is none; mData must have been set.
     */
    public SocialNetworkEntry getLast (SocialNetwork network) {
        for (int i = mData.size() - 1; i >= 0; i--) {
            SocialNetworkEntry entry = mData.get(i);

            if (entry.getSocialNetwork() == network) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Scans from the start and returns the first entry of that network, or null when there is
     * none.
     */
    public SocialNetworkEntry getFirst (SocialNetwork network) {
        for (int i = 0; i < mData.size(); i++) {
            SocialNetworkEntry entry = mData.get(i);

            if (entry.getSocialNetwork() == network) {
                return entry;
            }
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        int result;

        // A position outside the list falls back to 0, which is the WITH_PHOTO ordinal.
        if (position >= 0 && position < mData.size()) {
            SocialNetworkEntry entry = getItem(position);
            // A null or empty image URL selects the layout without a photo.
            result = TextUtils.isEmpty(entry.getImageUrl()) ? FeedEntryType.WITHOUT_PHOTO.ordinal() : FeedEntryType.WITH_PHOTO.ordinal();
        } else {
            result = 0;
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        return FeedEntryType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Since the view type decides the layout, the list only passes back a recycled view of the
        // same layout, so the tag cast in each builder holds.
        return
            type == FeedEntryType.WITH_PHOTO.ordinal() ? getViewWithPhoto(position, convertView, parent) :
                                                            getViewWithoutPhoto(position, convertView, parent);
    }

    private View getViewWithPhoto(final int position, View convertView, ViewGroup parent) {
        ViewHolderItem holder;

        // The holder's lookups run once, when a row is inflated; recycled rows reuse the holder
        // kept in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_feed_with_photo, parent, false);
            holder = new ViewHolderItem(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }

        SocialNetworkEntry item = getItem(position);

        holder.bindViewHolder(item);

        return convertView;
    }

    private View getViewWithoutPhoto(int position, View convertView, ViewGroup parent) {
        ViewHolderItem holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_feed_without_photo, parent, false);
            holder = new ViewHolderItem(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }

        SocialNetworkEntry item = getItem(position);

        holder.bindViewHolder(item);

        return convertView;
    }

    /**
     * The listeners are attached once, in the constructor, but read the entry field, which each
     * bind replaces, so events always report the entry the row currently shows.
     */
    class ViewHolderItem {
        public SocialNetworkEntry entry;

        public View.OnClickListener clickListener;

        public ImageView ivUser;
        public TextView tvUsername;
        public TextView tvScreenName;
        public ImageView ivIndicator;
        public TextView tvTimestamp;
        public TextView tvContent;
        public View btLike;
        public TextView tvLike;
        public ImageView ivLike;
        public View btShare;
        public TextView tvShare;
        public ImageView ivShare;
        public SpecialImageView ivPicture;

        public ImageView ivType;

        public ViewHolderItem (final View view) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Events are told apart by view id: the like button, the share button, or the
                    // row's own root view.
                    if (v.getId() == R.id.bt_like) mListener.likeClicked(entry);
                    else if (v.getId() == R.id.bt_share) mListener.shareClicked(entry);
                    else if (v.getId() == view.getId()) mListener.clicked(entry);

                }
            };

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mListener.longClicked(entry);
                }
            });

            ivType = null;
            ivUser = (ImageView) view.findViewById(R.id.iv_photo);
            tvUsername = (TextView) view.findViewById(R.id.tv_username);
            tvScreenName = (TextView) view.findViewById(R.id.tv_screen_name);
            ivIndicator = (ImageView) view.findViewById(R.id.iv_indicator);
            tvTimestamp = (TextView) view.findViewById(R.id.tv_timestamp);
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            btLike = view.findViewById(R.id.bt_like);
            tvLike = (TextView) view.findViewById(R.id.tv_like);
            ivLike = (ImageView) view.findViewById(R.id.iv_like);
            btShare = view.findViewById(R.id.bt_share);
            tvShare = (TextView) view.findViewById(R.id.tv_share);
            ivShare = (ImageView) view.findViewById(R.id.iv_share);
            // findViewById returns null when the inflated layout has no iv_picture; bind checks
            // for that before loading a picture.
            ivPicture = (SpecialImageView) view.findViewById(R.id.iv_picture);

            btLike.setOnClickListener(clickListener);
            btShare.setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
        }

        public void bindViewHolder (SocialNetworkEntry entryToBind) {
            entry = entryToBind;

            tvUsername.setText(entry.getUserName());
            // Each name view is hidden when its text is null or empty, so no blank line is left in
            // the row.
            tvUsername.setVisibility(TextUtils.isEmpty(entry.getUserName()) ? View.GONE : View.VISIBLE);
            tvScreenName.setText(entry.getUserScreenName());
            tvScreenName.setVisibility(TextUtils.isEmpty(entry.getUserScreenName()) ? View.GONE : View.VISIBLE);

            if (entry.getSocialNetwork() == SocialNetwork.TWITTER) ivIndicator.setImageResource(R.drawable.ic_feed_twitter);
            else if (entry.getSocialNetwork() == SocialNetwork.INSTAGRAM) ivIndicator.setImageResource(R.drawable.ic_feed_instagram);

            // The timestamp is in milliseconds and is shown relative to now, such as "5 minutes
            // ago".
            tvTimestamp.setText(DateUtils.getRelativeTimeSpanString(entry.getTimestamp()));
            tvContent.setText(entry.getContent());

            // A count of -1 hides the button; 0 is shown as "0".
            if (entry.getLikesCount() == -1) {
                btLike.setVisibility(View.GONE);
            } else {
                btLike.setVisibility(View.VISIBLE);
                ivLike.setImageResource(entry.getUserLiked() ? R.drawable.ic_like_active : R.drawable.ic_like);
                tvLike.setText(String.valueOf(entry.getLikesCount()));
                tvLike.setTextColor(entry.getUserLiked() ? mColorActive : mColorNormal);
            }

            if (entry.getShareCount() == -1) {
                btShare.setVisibility(View.GONE);
            } else {
                btShare.setVisibility(View.VISIBLE);
                ivShare.setImageResource(entry.getUserShared() ? R.drawable.ic_retweet_active : R.drawable.ic_retweet);
                tvShare.setText(String.valueOf(entry.getShareCount()));
                tvShare.setTextColor(entry.getUserShared() ? mColorActive : mColorNormal);
                // Once the user has shared an entry, the share button is disabled, so the row
                // cannot share it a second time.
                btShare.setEnabled(!entry.getUserShared());
            }

            if (ivType != null) {
                if (entry.getSocialNetwork() == SocialNetwork.TWITTER) ivType.setImageResource(R.drawable.ic_twitter_type);
                else if (entry.getSocialNetwork() == SocialNetwork.INSTAGRAM) ivType.setImageResource(R.drawable.ic_instagram_type);
            }

            // The avatar shows the placeholder while Picasso loads it into the reused ImageView.
            Picasso.with(mContext).load(entry.getUserPhoto()).placeholder(R.drawable.image_placeholder).into(ivUser);

            if (ivPicture != null) {
                Picasso.with(mContext).load(entry.getImageUrl()).placeholder(Utils.pickRandom(RANDOM_COLORS)).into(ivPicture);
                // The entry's width and height are passed to SpecialImageView on every bind, along
                // with the picture load.
                ivPicture.setExpectedWidth(entry.getWidth());
                ivPicture.setExpectedHeight(entry.getHeight());
            }
        }
    }
}
