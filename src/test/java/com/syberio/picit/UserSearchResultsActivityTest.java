/*
 * Tests the search results list. A long click on a row opens a menu whose Add to contacts item
 * asks for confirmation. The first confirm adds the user to BackendWrapper's contacts, and a
 * second is refused with a message. Rebinding a row clears its profile image.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class UserSearchResultsActivityTest extends PicitTestBase {

    /**
     * Depth-first walk of the view tree for a TextView whose text equals the given string; returns
     * the first match, or null.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void addFirstResult(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.resultsListView);
        // Rows appear only after the looper has run a layout, so the test waits for the holder of
        // row 0.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        await(() -> findByText(screen.getWindow().getDecorView(), "Add to contacts") != null);
        findByText(screen.getWindow().getDecorView(), "Add to contacts").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // AlertDialog returns no button until the dialog is built, so the positive button is
        // polled for.
        await(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE) != null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A newer alert replacing the confirmation means the result message has been shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
    }

    @Test
    public void longClickAddsAContactAfterConfirmingAndRefusesItTwice() {
        User pal = signUp("pal", "Female");
        signUp("collector", "Male");
        ArrayList<UserContact> results = BackendWrapper.getInstance().getUserSearchResults();
        results.clear();
        // Seeding the results list directly makes pal the only row, at position 0, with no search
        // needed.
        results.add(new UserContact(pal.userName, pal.id));
        BackendWrapper.getInstance().getUserContacts().clear();
        Activity screen = Robolectric.buildActivity(UserSearchResultsActivity.class).setup().get();

        addFirstResult(screen);
        await(() -> latestDialogMessage() != null);
        assertEquals("The contact has been added to your contacts list.", latestDialogMessage());
        assertTrue(BackendWrapper.getInstance().existsContact(pal.id));

        addFirstResult(screen);
        assertEquals("Specified contact already exists in your contacts list.", latestDialogMessage());
        // The list still holding one entry shows that the refused second add stored nothing.
        assertEquals(1, BackendWrapper.getInstance().getUserContacts().size());

        RecyclerView list = screen.findViewById(R.id.resultsListView);
        UserSearchResultAdapter.ViewHolder row = (UserSearchResultAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        // A red drawable is set first, so the check shows that binding the row resets the image to
        // none.
        row.mProfileImageView.setImageDrawable(new ColorDrawable(Color.RED));
        ((UserSearchResultAdapter) list.getAdapter()).onBindViewHolder(row, 0);
        assertNull(row.mProfileImageView.getDrawable());
    }
}
