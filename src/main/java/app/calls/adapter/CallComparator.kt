package app.calls.adapter

import com.fenvotor.saltim.db.Call

/** Newest call first; calls without a date go last. */
class CallComparator : Comparator<Call> {
    override fun compare(first: Call, second: Call): Int =
        compareValues(second.date, first.date)
}
