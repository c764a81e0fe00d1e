/*
 * Formats the cash typed into a payment field as currency and shows the change due against a fixed
 * total. The watcher detaches itself while it rewrites the field, so its own setText does not
 * re-enter it. If parsing or formatting fails, the cleaned characters are shown raw.
 */
package com.syvofen.pos

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import java.text.NumberFormat
import java.util.regex.Pattern

class PaymentAmountWatcher(
    private val cashAmountInput: EditText,
    private val currencyFormat: NumberFormat,
    private val totalAmount: Double,
    private val changeText: TextView
) : TextWatcher {
    /**
     * Holds the last text this watcher wrote. An edit equal to it is the watcher's own write and
     * is skipped.
     */
    private var current = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.toString() != this.current) {
            this.cashAmountInput.removeTextChangedListener(this)
            val cleanString = Pattern.compile("[^0-9\\-]").matcher(s.toString()).replaceAll("")
            // Empty input, or a lone minus sign, clears the field and hides the change line.
            if (cleanString.length > 0 && cleanString != "-") {
                var handled = false
                try {
                    val numericValue = cleanString.toDouble()
                    val formattedText = currencyFormat.format(numericValue)
                    // The field drops the "Rp" symbol, while the change line below keeps it and
                    // adds a space after it.
                    val cleanBack = formattedText.replace("Rp", "", false).trim()
                    current = cleanBack
                    cashAmountInput.setText(cleanBack)
                    cashAmountInput.setSelection(cleanBack.length)
                    // For example, a total of 15000 and cash of 20000 gives change of 5000 and
                    // shows the line. Cash of 15000 gives 0, so the line is hidden.
                    val change = numericValue - totalAmount
                    try {
                        if (change > 0.0) {
                            changeText.setVisibility(View.VISIBLE)
                            var formattedChange = currencyFormat.format(change)
                            formattedChange = formattedChange.replace("Rp", "Rp ", false)
                            changeText.setText("Kembalian: $formattedChange")
                        } else {
                            changeText.setVisibility(View.GONE)
                        }
                        handled = true
                    } catch (ignored: Exception) {
                    }
                } catch (e: Exception) {
                }
                if (!handled) {
                    current = cleanString
                    cashAmountInput.setText(cleanString)
                    cashAmountInput.setSelection(cleanString.length)
                    changeText.setVisibility(View.GONE)
                }
            } else {
                current = ""
                cashAmountInput.setText("")
                changeText.setVisibility(View.GONE)
            }
            this.cashAmountInput.addTextChangedListener(this)
        }
    }
}
