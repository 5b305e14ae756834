// Stand-in for the Buddy SDK (not served by any registry): a range of dates, ends included.
package com.buddy.sdk;

import java.util.Date;

public class DateRange {
    final Date start;
    final Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    boolean contains(Date date) {
        return date != null && !date.before(start) && !date.after(end);
    }
}
