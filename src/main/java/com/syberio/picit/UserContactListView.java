/*
 * Supplies only the two-argument constructor used when inflating from layout XML; every behaviour
 * is ListView's, unchanged.
 */
package com.syberio.picit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the user's contacts on the send screen.
 */
public class UserContactListView extends ListView {

	public UserContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
