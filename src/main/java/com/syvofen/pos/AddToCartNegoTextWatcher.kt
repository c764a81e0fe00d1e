/*
 * Reformats the typed negotiated price as grouped Indonesian-style digits while the user types. It
 * then has MainActivity recompute the add-to-cart sheet from the shared Ref holders. The watcher
 * detaches itself around its own setText calls and reattaches before the sheet update.
 */
package com.syvofen.pos

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

class AddToCartNegoTextWatcher(private val etNego: EditText, private val tvStokValue: TextView, private val product: Product, private val currentQty: Ref.IntRef, private val tvQtyValue: EditText, private val tvHargaValue: TextView, private val currentDisc: Ref.DoubleRef, private val currentNegoPrice: Ref.DoubleRef, private val tvTotalValue: TextView, private val currencyFormat: NumberFormat) : TextWatcher {
    /**
     * Holds the last text this watcher wrote, so input equal to it is skipped.
     */
    private var current: String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.toString() != current) {
            // Removed so that the setText calls below do not call back into this method.
            etNego.removeTextChangedListener(this)
            // Strips the grouping dots and anything else that is not a digit, so "15.0001" becomes
            // "150001", which formats to "150.001".
            val cleanString = s.toString().replace("[^0-9]".toRegex(), "")
            if (cleanString.length > 0) {
                // If parsing or formatting throws, the field keeps the raw input and current is
                // unchanged.
                try {
                    val parsed = cleanString.toDouble()
                    val formatted = NumberFormat.getNumberInstance(Locale("in", "ID")).format(parsed)
                    current = formatted
                    etNego.setText(formatted)
                    // Puts the cursor after the last character so typing continues at the end.
                    etNego.setSelection(formatted.length)
                } catch (e: Exception) {}
            } else {
                current = ""
                etNego.setText("")
            }
            etNego.addTextChangedListener(this)
            MainActivity.updateAddToCartSheet(
                tvStokValue, product, currentQty, tvQtyValue, tvHargaValue, etNego, currentDisc, currentNegoPrice, tvTotalValue, currencyFormat
            )
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
