/*
 * Pins the text rules of UserContact.getDesc and PicitInfo.getDesc without any server traffic.
 * Contact descriptions join only their known parts with " - ". Picit descriptions depend on the
 * sent and watched flags and on how many days ago a UTC time was.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DescriptionRulesTest {

    @Test
    public void userContactDescriptionJoinsAgeGenderAndDistance() {
        UserContact contact = new UserContact("ann", "bv.1");
        // With nothing set the description is empty, and "Male" shows in lower case. Gender case
        // is ignored, so "FEMALE" becomes "female". A distance of 12345 shows as "12 km away".
        // "Unknown" and a distance of -1 are both left out, leaving only the age.
        assertEquals("", contact.getDesc());
        contact.setGender("Male");
        assertEquals("male", contact.getDesc());
        contact.setAge(25);
        contact.setGender("FEMALE");
        contact.setDistance(12345);
        assertEquals("age 25 - female - 12 km away", contact.getDesc());
        contact.setGender("Unknown");
        contact.setDistance(-1);
        assertEquals("age 25", contact.getDesc());
    }

    /** The server's UTC time of the given number of days ago. */
    private static String utcDaysAgo(int days) {
        // The local time minus the given days, formatted in UTC with the server's pattern so
        // PicitInfo reads it as a server time.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, -days);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(when.getTime());
    }

    private static PicitInfo picit(int sent, int watched, int daysAgo) {
        // Sets only the fields getDesc reads in these cases.
        PicitInfo picit = new PicitInfo(RuntimeEnvironment.getApplication(), null);
        picit.setSent(sent);
        picit.setWatched(watched);
        picit.setDatetime(utcDaysAgo(daysAgo));
        return picit;
    }

    @Test
    public void picitDescriptionTellsStatusAndDay() {
        // An unwatched received picit reads "tap to view". A sent one reads "delivered" with
        // today's time, and a watched received one from yesterday reads "opened - arrived
        // yesterday @".
        assertEquals("tap to view", picit(0, 0, 0).getDesc());
        assertTrue(picit(1, 0, 0).getDesc().startsWith("delivered - today @ "));
        assertTrue(picit(0, 1, 1).getDesc().startsWith("opened - arrived yesterday @ "));

        PicitInfo opened = picit(1, 1, 5);
        // An opened sent picit five days old shows no time until an opened time is set. Once set,
        // that opened time, today, is what the description uses.
        assertFalse(opened.getDesc().contains("@"));
        assertTrue(opened.getDesc().startsWith("opened - "));
        opened.setOpenedDatetime(utcDaysAgo(0));
        assertTrue(opened.getDesc().startsWith("opened - today @ "));
    }
}
