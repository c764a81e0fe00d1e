package com.syvofen.pos

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * The owner's first-run tour: one dialog per step that names its target view, scrolls it into
 * view and sits on the other half of the screen. The seen-flags are the prefs keys LoginActivity
 * and OnboardingActivity keep, and the server's flag that the login reply carries.
 */
object InAppTutorialHelper {

    /** position is the step's number and stepNumber the count of steps in its stage. */
    data class TutorialStep(
        val targetViewResolver: () -> View?,
        val position: Int,
        val stepNumber: Int,
        val title: String,
        val description: String,
        val badge: String = "LANGKAH $position/$stepNumber",
        val buttonText: String = "",
        val isLastStep: Boolean = false,
        val scrollView: ScrollView? = null,
        val requiresAction: Boolean = false,
        val onStepActionTriggered: (() -> Unit)? = null
    )

    private fun prefs(context: Context) = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)

    /** Kept in the prefs, which logout clears, and on the server, whose login reply carries it. */
    private fun markSeen(context: Context, userId: Int) {
        val p = prefs(context)
        p.edit()
            .putBoolean("has_seen_tutorial_$userId", true)
            .putBoolean("has_seen_tutorial", true)
            .putInt("has_seen_tutorial_status", 1)
            .apply()
        NetworkClient.completeTutorial(p.getString("server_url", "") ?: "", p.getString("sync_token", "") ?: "", userId)
    }

    fun shouldShowTutorial(context: Context, userId: Int): Boolean {
        val p = prefs(context)
        return !(p.getBoolean("has_seen_tutorial_$userId", false) || p.getBoolean("has_seen_tutorial", false) ||
                p.getInt("has_seen_tutorial_status", -1) == 1)
    }

    /** The server's flag arrives with the login reply, which LoginActivity keeps in the prefs. */
    fun checkCloudTutorialStatus(context: Context, userId: Int, callback: (Boolean) -> Unit) {
        val p = prefs(context)
        callback(p.getInt("has_seen_tutorial_status", -1) == 1 || p.getBoolean("has_seen_tutorial_$userId", false))
    }

    /** "Lewati" ends the tutorial for good; "Mulai Panduan" runs onStart. */
    fun showWelcomeDialog(context: Context, userId: Int, onStart: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("Selamat Datang! 👋")
            .setMessage("Ikuti panduan singkat: tambah barang pertama Anda, lalu coba berjualan di kasir.")
            .setCancelable(false)
            .setPositiveButton("Mulai Panduan") { _, _ -> onStart() }
            .setNegativeButton("Lewati") { _, _ -> markSeen(context, userId) }
            .show()
    }

    /**
     * Shows the steps one after another. Closing the tour ends the tutorial; finishing a
     * transaction tour (the last stage) marks it seen too.
     */
    fun showGuidedTour(
        activity: Activity,
        userId: Int,
        steps: List<TutorialStep>,
        isTransactionTutorial: Boolean,
        onTutorialCompleted: () -> Unit,
        onTutorialDismissed: () -> Unit = {}
    ) {
        fun show(i: Int) {
            showStep(activity, steps[i], {
                if (i + 1 < steps.size) {
                    show(i + 1)
                } else {
                    if (isTransactionTutorial) markSeen(activity, userId)
                    onTutorialCompleted()
                }
            }, {
                markSeen(activity, userId)
                onTutorialDismissed()
            })
        }
        if (steps.isNotEmpty()) show(0)
    }

    fun showSingleSpotlight(activity: Activity, userId: Int, step: TutorialStep, onStepCompleted: () -> Unit) {
        showStep(activity, step, {
            if (step.requiresAction) step.onStepActionTriggered?.invoke() else onStepCompleted()
        }, { markSeen(activity, userId) })
    }

    private fun showStep(activity: Activity, step: TutorialStep, onNext: () -> Unit, onClose: () -> Unit) {
        if (activity.isFinishing) return
        val target = step.targetViewResolver()
        val scrollView = step.scrollView
        if (target != null && scrollView != null) {
            val rect = Rect()
            target.getDrawingRect(rect)
            scrollView.offsetDescendantRectToMyCoords(target, rect)
            scrollView.scrollTo(0, rect.top)
        }
        val targetName = (target as? TextView)?.let { tv -> tv.text?.toString()?.takeIf { it.isNotBlank() } ?: tv.hint?.toString() }
            ?: target?.contentDescription?.toString()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(step.title)
            .setMessage("${step.badge}\n\n${step.description}" + (targetName?.let { "\n\n👉 $it" } ?: ""))
            .setCancelable(false)
            .setPositiveButton(step.buttonText.ifEmpty { if (step.isLastStep) "Selesai" else "Lanjut" }) { _, _ -> onNext() }
            .setNegativeButton("Tutup Panduan") { _, _ -> onClose() }
            .create()
        // The dialog takes the half of the screen the target is not on, so the target stays in sight.
        if (target != null) {
            val loc = IntArray(2)
            target.getLocationOnScreen(loc)
            dialog.window?.setGravity(if (loc[1] > activity.resources.displayMetrics.heightPixels / 2) Gravity.TOP else Gravity.BOTTOM)
        }
        dialog.show()
    }
}
