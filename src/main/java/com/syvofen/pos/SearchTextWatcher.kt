/*
 * Watches the history search box. It shows the clear button only for non-blank text, and it stores
 * the query and reloads the history only when the raw text differs from the last query.
 */
package com.syvofen.pos

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton

class SearchTextWatcher(
    private val btnClearSearch: ImageButton?,
    private val activity: HistoryActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val query = s?.toString() ?: ""
        btnClearSearch?.visibility = if (query.trim().isNotEmpty()) View.VISIBLE else View.GONE
        if (query != activity.lastSearchQuery) {
            activity.lastSearchQuery = query
            activity.loadHistory()
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}
