/*
 * RecyclerView adapter showing UserContact search results as rows with a name, a description and a
 * circular profile photo. It keeps the list passed to its constructor, not a copy, and reads it on
 * every bind. Each ViewHolder receives the listener when it is created and reports long presses
 * with the row's position.
 */
package com.syberio.picit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserSearchResultAdapter extends RecyclerView.Adapter<UserSearchResultAdapter.ViewHolder> {
    private ArrayList<UserContact> mDataset;
    private ViewHolder.IMyViewHolderClicks mListener;

    public UserSearchResultAdapter(ArrayList<UserContact> myDataset, ViewHolder.IMyViewHolderClicks listener) {
        mDataset = myDataset;
        mListener = listener;
    }

    @Override
    public UserSearchResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.usersearch_item_row, parent, false);

        // Every holder gets the same listener the adapter was built with.
        ViewHolder vh = new ViewHolder(v, mListener);
        return vh;
    }



    @Override
    public void onBindViewHolder(UserSearchResultAdapter.ViewHolder holder, int position) {
        UserContact info = mDataset.get(position);
        // A recycled row must not keep the previous user's photo.
        holder.mProfileImageView.setImageDrawable(null);
        if(info.getPhotoURL() != null) {
            String photoUrl = info.getPhotoURL().toString();
            if(photoUrl != "") {
                // Universal Image Loader fetches and sets the image asynchronously; it must
                // already have been configured when this runs.
                ImageLoader.getInstance().displayImage(photoUrl, holder.mProfileImageView);
            }
        }
        holder.mUserName.setText(info.getName());
        // getDesc is rebuilt on each bind, so distance or age changes show after the adapter is
        // notified.
        holder.mDesc.setText(info.getDesc());
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public IMyViewHolderClicks mListener = null;
        public TextView mUserName;
        public TextView mDesc;
        public CircleImageView mProfileImageView;

        public ViewHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            mListener = listener;
            mUserName = (TextView) v.findViewById(R.id.nameView);
            mDesc = (TextView) v.findViewById(R.id.descView);
            mProfileImageView = (CircleImageView) v.findViewById(R.id.userImg);

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true only when a listener exists, consuming the long press;
                    // otherwise false lets the view handle it normally.
                    boolean allow = false;
                    if (mListener != null) {
                        // Passes the row position at the moment of the press, so the listener can
                        // index the same list the adapter displays.
                        mListener.onUserLongClick(v, getPosition());
                        allow = true;
                    }
                    return allow;
                }
            });
        }

        public interface IMyViewHolderClicks {
            public void onUserLongClick(View caller, int position);
            public void onUserClick(View caller, int position);
        }
    }
}
