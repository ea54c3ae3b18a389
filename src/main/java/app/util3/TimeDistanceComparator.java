/*
 * Orders calendars by their distance from a reference time, nearest first, whether they fall
 * before or after it.
 */
package app.util3;

import java.util.Calendar;
import java.util.Comparator;

public final class TimeDistanceComparator implements Comparator<Calendar> {
    public final Calendar reference;

    public TimeDistanceComparator(Calendar reference) {
        this.reference = reference;
    }

    @Override
    public final int compare(Calendar c1, Calendar c2) {
        // For example, with a reference of 1000 ms, c1 at 900 and c2 at 1200 give deltas of 100
        // and 200, so c1 sorts first.
        Long delta1 = Math.abs(this.reference.getTimeInMillis() - c1.getTimeInMillis());
        Long delta2 = Math.abs(this.reference.getTimeInMillis() - c2.getTimeInMillis());
        return (delta1.compareTo(delta2));
    }
}
