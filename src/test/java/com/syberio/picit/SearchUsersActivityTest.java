/*
 * Tests the user search screen. The maximum-results field rejects empty and non-numeric input with
 * toasts. A search with results opens the results screen. The results kept in BackendWrapper
 * describe each user by lower-case gender, or by an empty string for Unknown.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchUsersActivityTest extends PicitTestBase {

    /** Searches with the given gender and max results; returns the results screen opened, or null. */
    static Intent search(Activity screen, int gender, String maxResults) {
        ((Spinner) screen.findViewById(R.id.genderSpinner)).setSelection(gender);
        ((EditText) screen.findViewById(R.id.maxResInput)).setText(maxResults);
        shadowOf(screen).clickMenuItem(R.id.search_for_users_btn);
        // The progress bar going away marks the search as finished, so the screen it started, if
        // any, is read only after that.
        await(() -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Looks the user up by id in the results the app keeps in BackendWrapper; returns null when
     * the last search did not return them.
     */
    static UserContact found(User user) {
        for (UserContact contact : BackendWrapper.getInstance().getUserSearchResults()) {
            if (contact.getId().equals(user.id)) {
                return contact;
            }
        }
        return null;
    }

    @Test
    public void refusesEmptyAndNonNumericMaxResults() {
        Activity screen = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        search(screen, 0, "");
        assertEquals(screen.getString(R.string.maxres_cannot_be_empty), latestToastText());
        search(screen, 0, "ten");
        assertEquals(screen.getString(R.string.maxres_needs_to_be_numeric), latestToastText());
        // After the non-numeric entry, the field is expected to hold 10 again.
        assertEquals("10", ((EditText) screen.findViewById(R.id.maxResInput)).getText().toString());
    }

    @Test
    public void searchOpensResultsWithEachGenderDescribedOrSaysNoResults() {
        User female = signUp("anna", "Female");
        User unknown = signUp("kim", "Unknown");
        signUp("seeker", "Male");
        Activity screen = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();

        assertEquals(UserSearchResultsActivity.class.getName(), search(screen, 0, "10").getComponent().getClassName());
        assertEquals("female", found(female).getDesc());
        search(screen, 2, "10");
        assertEquals("", found(unknown).getDesc());

        // A maximum of 0 returns nothing, so no results screen is started and a toast explains
        // why.
        assertNull(search(screen, 0, "0"));
        assertEquals("Search returned no results. ", latestToastText());
    }
}
