/*
 * Fills the dashboard recommendation list from an AI forecast response. Each forecast becomes a
 * triple of text, empty subtitle and alert flag. If the call failed or returned nothing,
 * recommendations generated locally by the activity are used instead. Up to five are shown inline.
 * When there are more, a link opens a bottom sheet listing all of them, and if neither source
 * yields anything a single placeholder item is shown.
 */
package com.syvofen.pos

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

// Callback for AI Recommendations
class RecommendationsCallback(
    private val activity: DashboardActivity,
    private val dbHelper: DatabaseHelper,
    private val storeId: Int
) : NetworkClient.AiForecastCallback {
    override fun onResult(success: Boolean, forecasts: List<AiForecast>?, message: String?) {
        // Clearing first keeps repeated callbacks from stacking old entries on top of new ones.
        activity.llAiForecast.removeAllViews()

        // The three parts of each triple are passed in order as the text, subtitle and flag
        // arguments of addListItem.
        val allRecs = java.util.ArrayList<Triple<String, String, Boolean>>()

        if (success && forecasts != null && forecasts.isNotEmpty()) {
            for (forecast in forecasts) {
                // A forecast is an alert when seven or fewer days are left, or when its message
                // contains "restock" or "turun" in any case; for example, days_left 8 with a plain
                // message is not an alert.
                val isAlert =
                    forecast.days_left <= 7 || forecast.message.contains("restock", ignoreCase = true) || forecast.message.contains("turun", ignoreCase = true)

                // Non-empty server text is kept, with "botol" replaced by "pcs". An empty message
                // falls back to a restock hint when 7 or fewer days are left, otherwise to a
                // high-margin note.
                val msgStr = if (forecast.message.isNotEmpty()) {
                    forecast.message.replace("botol", "pcs", ignoreCase = true)
                } else {
                    if (forecast.days_left <= 7) "Disarankan melakukan restock ${forecast.product_name}." 
                    else "Produk ${forecast.product_name} memiliki margin tinggi."
                }
                allRecs.add(Triple(msgStr, "", isAlert))
            }
        }

        // Local recommendations are used only when the server produced none, so the two sources
        // are never mixed.
        if (allRecs.isEmpty()) {
            val localRecs = activity.generateLocalBusinessRecommendations(dbHelper, storeId)
            allRecs.addAll(localRecs)
        }

        if (allRecs.isNotEmpty()) {
            // Caps the inline items at five; for example, 8 recommendations show the first 5 plus
            // the link added below.
            val displayCount = if (allRecs.size > 5) 5 else allRecs.size
            for (i in 0 until displayCount) {
                val rec = allRecs[i]
                activity.addListItem(activity.llAiForecast, rec.first, rec.second, rec.third)
            }

            // The link appears only past five items, and it is the only way to see the rest.
            if (allRecs.size > 5) {
                val tvLink = TextView(activity).apply {
                    text = "Lihat selengkapnya >>"
                    setTextColor(Color.parseColor("#0284C7"))
                    textSize = 14f
                    setPadding(0, 16, 0, 0)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // The sheet is rebuilt on each click from the allRecs list captured by this
                    // closure.
                    setOnClickListener {
                        val bottomSheet = BottomSheetDialog(activity).apply {
                            // The transparent window background lets the container's rounded top
                            // corners show through.
                            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        }
                        val scrollView = NestedScrollView(activity).apply {
                            setBackgroundColor(Color.TRANSPARENT)
                        }
                        val sheetContainer = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            background = android.graphics.drawable.GradientDrawable().apply {
                                setColor(Color.WHITE)
                                val r = 48f
                                // Radii come in pairs for top-left, top-right, bottom-right and
                                // bottom-left, so only the top corners are rounded.
                                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                            }
                            setPadding(48, 32, 48, 48)
                        }

                        // Drag handle
                        val dragHandle = View(activity).apply {
                            layoutParams = LinearLayout.LayoutParams(96, 12).apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                bottomMargin = 32
                            }
                            background = android.graphics.drawable.GradientDrawable().apply {
                                setColor(Color.parseColor("#CBD5E1"))
                                cornerRadius = 6f
                            }
                        }
                        sheetContainer.addView(dragHandle)

                        val tvTitle = TextView(activity).apply {
                            text = "Rekomendasi Asisten Bisnis"
                            textSize = 18f
                            setTextColor(Color.parseColor("#1E293B"))
                            setTypeface(null, android.graphics.Typeface.BOLD)
                            setPadding(0, 0, 0, 24)
                        }
                        sheetContainer.addView(tvTitle)
                        
                        // Unlike the inline list, the sheet lists every recommendation, not just
                        // the first five.
                        for (rec in allRecs) {
                            activity.addListItem(sheetContainer, rec.first, rec.second, rec.third)
                        }
                        
                        scrollView.addView(sheetContainer)
                        bottomSheet.setContentView(scrollView)
                        // Once the dialog is shown, the Material sheet view gets the same rounded
                        // white background, clipped to its outline.
                        bottomSheet.setOnShowListener {
                            val sheet = it as BottomSheetDialog
                            val bottomSheetView = sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                            bottomSheetView?.apply {
                                background = android.graphics.drawable.GradientDrawable().apply {
                                    setColor(Color.WHITE)
                                    val r = 48f
                                    cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                                }
                                clipToOutline = true
                                ViewCompat.setOnApplyWindowInsetsListener(bottomSheetView, null)
                                val behavior = BottomSheetBehavior.from(bottomSheetView)
                                // Opens fully expanded and skips the collapsed state, so dragging
                                // down hides the sheet instead of stopping halfway.
                                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                                behavior.skipCollapsed = true
                            }
                        }
                        bottomSheet.show()
                    }
                }
                activity.llAiForecast.addView(tvLink)
            }
        } else {
            // Reached only when both server and local sources are empty; a null message falls back
            // to a default hint.
            activity.addListItem(activity.llAiForecast, "Belum ada rekomendasi bisnis saat ini", message ?: "Perlu lebih banyak data penjualan.")
        }
    }
}
