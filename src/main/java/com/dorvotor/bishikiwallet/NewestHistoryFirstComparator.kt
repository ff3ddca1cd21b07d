package com.dorvotor.bishikiwallet

import org.json.JSONObject

// Orders history entries newest first by their "timestamp" field.
internal class NewestHistoryFirstComparator : Comparator<JSONObject> {
    /**
     * Arguments are swapped for descending order; entries without a timestamp count as 0 and sort
     * last.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int =
        right.optLong("timestamp", 0L).compareTo(left.optLong("timestamp", 0L))
}
