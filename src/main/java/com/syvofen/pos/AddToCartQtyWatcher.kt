/*
 * Tracks the quantity typed in the add-to-cart sheet and keeps it in the shared currentQty holder.
 * When no invoice is being edited, it caps the quantity at the product's stock. It then redraws
 * the subtotal and the remaining stock. A clamped value is written back to the field on a later UI
 * pass through restoreQtyIfChanged.
 */
package com.syvofen.pos

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

class AddToCartQtyWatcher(private val isEditing: Boolean, private val product: Product, private val qtyField: EditText, private val currentQty: Ref.IntRef, private val currentNegoPrice: Ref.DoubleRef, private val currentDisc: Ref.DoubleRef, private val tvTotalValue: TextView, private val tvStokValue: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.toString().isNotEmpty()) {
            // Text that is not a whole Int, such as a value past the Int range, counts as 0.
            val qInput = s.toString().toIntOrNull() ?: 0
            // The stock cap applies unless an invoice is being edited, whose sold stock comes back
            // when it is saved again.
            if (!isEditing && qInput > product.stock) {
                Toast.makeText(qtyField.context, "Maksimal stok: " + product.stock, Toast.LENGTH_SHORT).show()
                // For example, entering 12 with a stock of 10 stores 10 and shows a toast.
                currentQty.element = product.stock
                // Posted so the field is rewritten after this event finishes. The watcher stays
                // attached, so the rewrite comes back here with an in-range value.
                qtyField.post(Runnable { restoreQtyIfChanged(qtyField, currentQty) })
            } else {
                currentQty.element = qInput
            }
        } else {
            // An empty field means a quantity of 0, which gives a subtotal of 0.
            currentQty.element = 0
        }

        val basePrice = product.sellPrice
        // A positive negotiated price replaces both the sell price and the discount. Nego 5000
        // with qty 3 gives 15000. Otherwise sellPrice 10000, disc 500 and qty 3 give 30000 - 1500
        // = 28500.
        val subtotal = if (currentNegoPrice.element > 0) currentNegoPrice.element * currentQty.element else (basePrice * currentQty.element - currentDisc.element * currentQty.element)

        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
        // Shows whole rupiah only, so 28500 has no decimals.
        formatRp.maximumFractionDigits = 0
        val totalText = formatRp.format(subtotal)
        tvTotalValue.text = totalText.replace("Rp", "Rp ")

        // This shows the stock left after this quantity. When editing an invoice it can go below zero.
        tvStokValue.text = (product.stock - currentQty.element).toString() + " Pcs"
    }

    override fun afterTextChanged(s: Editable?) {}

    companion object {
        /**
         * Writes only when the field differs from currentQty, so a repeated post leaves the text
         * and cursor alone.
         */
        private fun restoreQtyIfChanged(qtyField: EditText, currentQty: Ref.IntRef) {
            if (qtyField.text.toString() != currentQty.element.toString()) {
                qtyField.setText(currentQty.element.toString())
                qtyField.setSelection(qtyField.text.length)
            }
        }
    }
}
