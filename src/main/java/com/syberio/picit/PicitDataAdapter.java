package com.syberio.picit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Binds PicitInfo rows to cards that show a name, a status line and a round profile picture.
 * Clicks and long clicks report the row position to the listeners passed in.
 */
public class PicitDataAdapter extends RecyclerView.Adapter<PicitDataAdapter.ViewHolder> {
    private ArrayList<PicitInfo> mDataset;
    private PicitDataAdapter.ViewHolder.IMyViewHolderClicks mListener;
    private PicitDataAdapter.ViewHolder.IMyViewHolderLongClick mLongClickListener;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mUserName;
        public TextView mDesc;
        public CircleImageView mProfileImageView;

        public IMyViewHolderClicks mListener = null;
        public IMyViewHolderLongClick mLongClickListener = null;

        public interface IMyViewHolderClicks {
            public void onPicitClick(View caller, int clickedItem);
        }

        public interface IMyViewHolderLongClick {
            public void onPicitLongClick(View caller, int clickedItem);
        }


        public ViewHolder(View v, IMyViewHolderClicks listener, IMyViewHolderLongClick longClickListener) {
            super(v);

            mListener = listener;
            mLongClickListener = longClickListener;

            mUserName = (TextView)v.findViewById(R.id.userName);
            mDesc = (TextView)v.findViewById(R.id.picitInfo);
            mProfileImageView = (CircleImageView)v.findViewById(R.id.profileImg);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Either listener may be null, in which case the tap is ignored.
                    if (mListener != null) {
                        mListener.onPicitClick(v, getPosition());
                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mLongClickListener != null) {
                        mLongClickListener.onPicitLongClick(v, getPosition());
                    }

                    // Returning true consumes the long press even when there is no listener, so it
                    // is never also treated as a click.
                    return true;
                }
            });
        }
    }

    public PicitDataAdapter(ArrayList<PicitInfo> myDataset, ViewHolder.IMyViewHolderClicks myListener,
                            ViewHolder.IMyViewHolderLongClick myLongClickListener) {
        mDataset = myDataset;
        mListener = myListener;
        mLongClickListener = myLongClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PicitDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.picits_item_row, parent, false);
        PicitDataAdapter.ViewHolder vh = new PicitDataAdapter.ViewHolder(v, mListener, mLongClickListener);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PicitInfo info = mDataset.get(position);

        if (holder.mUserName != null) {
            //Set the username
            if (info.getSent() == 0) {
                holder.mUserName.setText(info.getName());
            } else {
                holder.mUserName.setText(info.getRecvName());
            }
        }

        if (holder.mDesc != null) {
            holder.mDesc.setText(info.getDesc());
        }

        String userId;

        //Get the profile image
        if (info.getSent() == 0) {
            userId = info.getSenderId();
        } else {
            userId = info.getRecvUserId();
        }

        // Profile URLs are cached in GlobalState. An empty string means the user has not been
        // looked up yet. "no_pic" marks users with no picture or a failed lookup, so they are not
        // queried again. The image view's tag names the user it shows, so a lookup that ends after
        // the holder was bound to another row leaves that row's picture alone.
        holder.mProfileImageView.setTag(userId);
        if (GlobalState.getInstance().getUserToProfileURLMapping(userId).equals("")) {
            //Query the profilePic url and assign to mapping
            holder.mProfileImageView.setImageDrawable(null);

            Buddy.get("/users/" + userId, null, new BuddyCallback<User>(User.class) {
                @Override
                public void completed(BuddyResult<User> userBuddyParam) {
                    final boolean shown = userId.equals(holder.mProfileImageView.getTag());
                    if (userBuddyParam.getIsSuccess()) {
                        User foundUser = userBuddyParam.getResult();

                        // Null and empty URLs are treated alike: both are cached as "no_pic" and
                        // shown with no image.
                        if (foundUser.profilePictureUrl != null) {
                            if (!foundUser.profilePictureUrl.equals("")) {
                                GlobalState.getInstance().setUserToProfileURLMapping(userId, foundUser.profilePictureUrl);
                                if (shown) ImageLoader.getInstance().displayImage(foundUser.profilePictureUrl, holder.mProfileImageView);
                            } else {
                                GlobalState.getInstance().setUserToProfileURLMapping(userId, "no_pic");
                                if (shown) holder.mProfileImageView.setImageDrawable(null);
                            }
                        } else {
                            GlobalState.getInstance().setUserToProfileURLMapping(userId, "no_pic");
                            if (shown) holder.mProfileImageView.setImageDrawable(null);
                        }
                    } else {
                        GlobalState.getInstance().setUserToProfileURLMapping(userId, "no_pic");
                        if (shown) holder.mProfileImageView.setImageDrawable(null);
                    }
                }
            });
        } else {
            String url = GlobalState.getInstance().getUserToProfileURLMapping(userId);

            // The cached "no_pic" marker must never be passed to the image loader as a URL.
            if (!url.equals("no_pic")) {
                ImageLoader.getInstance().displayImage(url, holder.mProfileImageView);
            } else {
                holder.mProfileImageView.setImageDrawable(null);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
