/*
 * Checks that a location fix on the main screen becomes a stored check-in that the distance search
 * then uses. Two users are checked in at fixed coordinates directly through the Buddy API. The
 * searching user then turns on the location preference, opens the main screen and receives a
 * simulated fix. Once that user's stored location is set, a search within 50 must find the near
 * user and not the far one.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class CheckInTest extends PicitTestBase {

    private static void checkIn(String location) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("location", location);
        // The check-in body carries only the location, with no user id, and each call follows the
        // signUp it belongs to.
        buddy(cb -> Buddy.post("/checkins", params, cb), Boolean.class);
    }

    @Test
    public void locationFixChecksInAndDistanceSearchKeepsUsersInRange() {
        User near = signUp("near", "Female");
        checkIn("48.8600,2.3500");
        User far = signUp("far", "Female");
        checkIn("40.7100,-74.0000");
        User me = signUp("walker", "Male");
        // Written before the main screen is built because onCreate reads this preference only
        // once.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalState.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("pref_key_location", true).commit();

        Robolectric.buildActivity(PicitMainActivity.class).setup();
        // Compared with near's check-in, the fix is 0.01° south and west. That is about 1.11 km
        // north-south and 0.73 km east-west, roughly 1.3 km in all, which the description shows as
        // "1 km away". Far's check-in is thousands of kilometres away, well outside the 50
        // entered.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8500);
        fix.setLongitude(2.3400);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Delivered only after the main screen exists, so whatever listener its location work
        // registered receives the fix.
        shadowOf(locationManager).simulateLocation(fix);
        // Polls the server's user record rather than the UI, since the check-in runs
        // asynchronously and only changes the stored user.
        await(() -> buddy(cb -> Buddy.get("/users/" + me.id, null, cb), User.class).getResult().location != null);

        Activity search = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.distInput)).setText("50");
        SearchUsersActivityTest.search(search, 0, "10");
        assertEquals("female - 1 km away", SearchUsersActivityTest.found(near).getDesc());
        assertNull(SearchUsersActivityTest.found(far));
    }
}
