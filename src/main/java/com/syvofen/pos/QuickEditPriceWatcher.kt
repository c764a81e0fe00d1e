/*
 * Keeps a price field showing a formatted whole number. After each edit it keeps only the digits,
 * parses them as a Long and writes back the text from MainActivity.formatQuickEditPrice. It
 * detaches itself during the rewrite, and current marks that echo so it is skipped.
 */
package com.syvofen.pos

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.util.regex.Pattern

class QuickEditPriceWatcher(
    private val priceInput: EditText
) : TextWatcher {
    private var current = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        if (editable.toString() != this.current) {
            this.priceInput.removeTextChangedListener(this)
            val cleanString = Pattern.compile("[^0-9]").matcher(editable.toString()).replaceAll("")
            // An empty digit string, or one too long for a Long, becomes 0.
            val numericValue = cleanString.toLongOrNull() ?: 0L
            this.current = MainActivity.formatQuickEditPrice(numericValue)
            this.priceInput.setText(this.current)
            this.priceInput.setSelection(this.current.length)
            this.priceInput.addTextChangedListener(this)
        }
    }
}
