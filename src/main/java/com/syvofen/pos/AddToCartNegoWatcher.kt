/*
 * Formats the owner's negotiated price field as grouped Indonesian-style digits and stores the
 * parsed value in the shared currentNegoPrice holder. MainActivity then recomputes the add-to-cart
 * sheet. The sheet update is given etNego, not the field this watcher listens to.
 */
package com.syvofen.pos

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

class AddToCartNegoWatcher(private val etOwnerNego: EditText, private val currentNegoPrice: Ref.DoubleRef, private val tvStokValue: TextView, private val product: Product, private val currentQty: Ref.IntRef, private val tvQtyValue: EditText, private val tvHargaValue: TextView, private val etNego: EditText, private val currentDisc: Ref.DoubleRef, private val tvTotalValue: TextView, private val currencyFormat: NumberFormat) : TextWatcher {
    /**
     * Holds the last text written here, so an event carrying that same text does nothing.
     */
    private var current: String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.toString() != current) {
            // Removed while the field is rewritten, because setText would otherwise call back into
            // this watcher.
            etOwnerNego.removeTextChangedListener(this)
            val cleanString = s.toString().replace("[^0-9]".toRegex(), "")
            if (cleanString.length > 0) {
                // On a parse or format failure, neither the field nor currentNegoPrice changes.
                try {
                    val parsed = cleanString.toDouble()
                    val formatted = NumberFormat.getNumberInstance(Locale("in", "ID")).format(parsed)
                    current = formatted
                    etOwnerNego.setText(formatted)
                    etOwnerNego.setSelection(formatted.length)
                    // Typing "25.0000" cleans to "250000", which shows as "250.000" and stores
                    // 250000.0.
                    currentNegoPrice.element = parsed
                } catch (e: Exception) {}
            } else {
                current = ""
                etOwnerNego.setText("")
                // An empty or digit-free field resets the negotiated price to 0.0.
                currentNegoPrice.element = 0.0
            }
            etOwnerNego.addTextChangedListener(this)
            MainActivity.updateAddToCartSheet(
                tvStokValue, product, currentQty, tvQtyValue, tvHargaValue, etNego, currentDisc, currentNegoPrice, tvTotalValue, currencyFormat
            )
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
