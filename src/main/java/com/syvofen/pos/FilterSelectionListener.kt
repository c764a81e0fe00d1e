/*
 * Maps a spinner position to a filter value by index and reloads the history only when that value
 * differs from the current filter, so reselecting the same entry does nothing.
 */
package com.syvofen.pos

import android.view.View

class FilterSelectionListener(
    private val filterValues: List<String>,
    private val activity: HistoryActivity
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions outside the list are ignored.
        if (position >= 0 && position < filterValues.size) {
            val newFilter = filterValues[position]
            if (newFilter != activity.selectedFilter) {
                activity.selectedFilter = newFilter
                activity.loadHistory()
            }
        }
    }
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
}
