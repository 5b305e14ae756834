/*
 * Lets ArrayAdapter inflate or reuse each row from layoutId, then replaces the text it set with
 * the contact's name. The row view must itself be a TextView and each item a UserContact, or the
 * casts throw ClassCastException.
 */
package com.syberio.picit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldara.widget.ContactItemInterface;

import java.util.ArrayList;

/**
 * Shows each contact's name in the given row layout, a TextView.
 */
public class UserContactAdapter extends ArrayAdapter<ContactItemInterface> {

	public UserContactAdapter(Activity activity, int layoutId, ArrayList<ContactItemInterface> contacts) {
		super(activity, layoutId, contacts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass handles reusing convertView and sets a text that the next line replaces.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(((UserContact) getItem(position)).getName());
		return row;
	}
}
