/*
 * Checks that the first entry of the settings list turns on a distance field on the user search
 * screen. The field is hidden before the click and afterwards shows the value 9999.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PicitSettingsActivityTest extends PicitTestBase {

    @Test
    public void locationSettingShowsTheDistanceFieldOnTheSearchScreen() {
        Activity search = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        assertEquals(View.GONE, search.findViewById(R.id.distInput).getVisibility());

        PreferenceActivity settings = Robolectric.buildActivity(PicitSettingsActivity.class).setup().get();
        // The click on row 0 is expected to flip the location setting, and a freshly built search
        // screen is what picks it up.
        settings.getListView().performItemClick(null, 0, 0);

        search = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        assertEquals(View.VISIBLE, search.findViewById(R.id.distInput).getVisibility());
        assertEquals("9999", ((EditText) search.findViewById(R.id.distInput)).getText().toString());
    }
}
