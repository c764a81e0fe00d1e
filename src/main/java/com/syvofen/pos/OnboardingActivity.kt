/*
 * Runs a five-slide first-launch tutorial in a ViewPager2, then records that it was seen and opens
 * a dashboard chosen by role. onCreate reads the user id and role from the launching intent,
 * builds the pager over the fixed steps list, and wires the skip link and the next button. Each
 * page change redraws the dot indicator and relabels the button on the last slide. Skip and the
 * final button both call completeOnboardingAndProceed, which writes preference flags, queues a
 * server report on a background thread, and replaces the task with the dashboard.
 */
package com.syvofen.pos

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import androidx.appcompat.app.AppCompatActivity

class OnboardingActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var llDotsIndicator: LinearLayout
    private lateinit var btnNextOrStart: MaterialButton
    private lateinit var tvSkip: TextView

    /**
     * Stays 0 when the intent has no user_id, and 0 makes completeOnboardingAndProceed skip the
     * server report.
     */
    private var userId: Int = 0
    private var role: String = "owner"
    /**
     * A single thread means queued reports run one at a time, in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onDestroy() {
        // Queued reports still run; the thread ends once they are done.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * One slide's drawable ids and texts; TutorialViewHolder.bind copies each field into a fixed
     * view of the slide layout.
     */
    data class TutorialStep(
        val iconRes: Int,
        val iconBgRes: Int,
        val badge: String,
        val title: String,
        val description: String,
        val highlight1: String,
        val highlight2: String,
        val highlight3: String
    )

    /**
     * List order is page order. Its size drives the adapter's item count, the last-page checks and
     * the number of dots, but each badge text carries its own fixed step numbering.
     */
    private val steps = listOf(
        TutorialStep(
            iconRes = R.drawable.logok,
            iconBgRes = R.drawable.bg_icon_squircle_blue,
            badge = "LANGKAH 1 DARI 5",
            title = "Selamat Datang di TokoPintar",
            description = "Aplikasi kasir pintar dan manajemen bisnis modern untuk mempermudah operasional toko, pencatatan transaksi, dan pembukuan Anda secara otomatis.",
            highlight1 = "Transaksi kasir kilat & tanpa ribet",
            highlight2 = "Mendukung mode Online & Offline POS",
            highlight3 = "Desain modern, cepat, dan mudah digunakan"
        ),
        TutorialStep(
            iconRes = R.drawable.ic_transaction_card,
            iconBgRes = R.drawable.bg_icon_squircle_emerald,
            badge = "LANGKAH 2 DARI 5",
            title = "Manajemen Produk & Stok Real-Time",
            description = "Kelola katalog produk, harga jual/beli, dan pantau ketersediaan stok barang di semua cabang toko Anda secara akurat tanpa takut selisih.",
            highlight1 = "Scan barcode via kamera HP atau scanner bluetooth",
            highlight2 = "Transfer stok produk antar cabang toko",
            highlight3 = "Notifikasi otomatis saat stok barang menipis"
        ),
        TutorialStep(
            iconRes = R.drawable.ic_printer,
            iconBgRes = R.drawable.bg_icon_squircle_purple,
            badge = "LANGKAH 3 DARI 5",
            title = "Kasir Fleksibel & Cetak Struk",
            description = "Terima pembayaran Tunai, QRIS otomatis, Transfer, hingga Kasbon pelanggan. Cetak struk belanja atau bagikan struk digital via WhatsApp.",
            highlight1 = "Cetak struk via printer Bluetooth 58mm & 80mm",
            highlight2 = "Kirim struk digital langsung ke WhatsApp pelanggan",
            highlight3 = "Struk profesional dengan logo & nama brand toko Anda"
        ),
        TutorialStep(
            iconRes = R.drawable.ic_revenue,
            iconBgRes = R.drawable.bg_icon_squircle_amber,
            badge = "LANGKAH 4 DARI 5",
            title = "Laporan Laba & Asisten Bisnis AI",
            description = "Pantau omzet harian, laba bersih riil, serta komparasi performa cabang toko. Konsultasikan analisa bisnis Anda bersama asisten AI pintar!",
            highlight1 = "Grafik penjualan & perhitungan laba bersih otomatis",
            highlight2 = "Fitur Branch Battle untuk memantau performa cabang",
            highlight3 = "AI Business Assistant siap membantu Anda 24/7"
        ),
        TutorialStep(
            iconRes = R.drawable.ic_verified_check,
            iconBgRes = R.drawable.bg_icon_squircle_cyan,
            badge = "LANGKAH 5 DARI 5",
            title = "Akun Anda Siap Digunakan!",
            description = "Pendaftaran toko telah selesai. Anda siap mulai meningkatkan omzet dan melayani pelanggan dengan TokoPintar!",
            highlight1 = "1. Atur profil toko & logo brand Anda",
            highlight2 = "2. Tambahkan produk pertama & atur stok",
            highlight3 = "3. Mulai catat transaksi penjualan pertama!"
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the views are inflated
        // with it.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        userId = intent.getIntExtra("user_id", 0)
        // A missing role falls back to owner, which later routes to OwnerMainActivity.
        role = intent.getStringExtra("role") ?: "owner"

        viewPager = findViewById(R.id.viewPagerOnboarding)
        llDotsIndicator = findViewById(R.id.llDotsIndicator)
        btnNextOrStart = findViewById(R.id.btnNextOrStart)
        tvSkip = findViewById(R.id.tvSkipTutorial)

        setupViewPager()
        // Draws the dots for page 0 directly so the indicator is filled in at startup.
        setupDotsIndicator(0)

        tvSkip.setOnClickListener {
            completeOnboardingAndProceed()
        }

        btnNextOrStart.setOnClickListener {
            val currentItem = viewPager.currentItem
            // With five steps, positions 0 to 3 advance one page and position 4 finishes the
            // tutorial.
            if (currentItem < steps.size - 1) {
                viewPager.currentItem = currentItem + 1
            } else {
                completeOnboardingAndProceed()
            }
        }
    }

    private fun setupViewPager() {
        viewPager.adapter = object : RecyclerView.Adapter<TutorialViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_onboarding_slide, parent, false)
                return TutorialViewHolder(view)
            }

            override fun onBindViewHolder(holder: TutorialViewHolder, position: Int) {
                // Each position binds the step at the same index, so pages mirror the steps list.
                holder.bind(steps[position])
            }

            override fun getItemCount(): Int = steps.size
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                setupDotsIndicator(position)
                
                // Only the last page shows the start label and hides skip. Every other page
                // restores both, so swiping back from the last page brings skip back.
                if (position == steps.size - 1) {
                    btnNextOrStart.text = "MULAI SEKARANG 🚀"
                    tvSkip.visibility = View.GONE
                } else {
                    btnNextOrStart.text = "LANJUT"
                    tvSkip.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun setupDotsIndicator(activePosition: Int) {
        // Every dot is rebuilt on each call instead of updating the old ones.
        llDotsIndicator.removeAllViews()
        // Sizes are given in dp and scaled by density. At density 2.0 the margin is 8 px, the
        // active dot is 48 by 16 px and the others are 16 by 16 px.
        val margin = (4 * resources.displayMetrics.density).toInt()

        for (i in steps.indices) {
            val dot = View(this)
            val params = LinearLayout.LayoutParams(
                if (i == activePosition) (24 * resources.displayMetrics.density).toInt() else (8 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            )
            params.setMargins(margin, 0, margin, 0)
            dot.layoutParams = params

            dot.setBackgroundResource(
                if (i == activePosition) R.drawable.dot_onboarding_active
                else R.drawable.dot_onboarding_inactive
            )
            llDotsIndicator.addView(dot)
        }
    }

    private fun completeOnboardingAndProceed() {
        val prefs = getSharedPreferences("qasir_prefs", android.content.Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Three markers are written: a per-user flag, a global flag and an integer status of 1.
        // apply saves them asynchronously.
        editor.putBoolean("has_seen_tutorial_$userId", true)
        editor.putBoolean("has_seen_tutorial", true)
        editor.putInt("has_seen_tutorial_status", 1)
        editor.apply()

        // The fallback covers both a missing key and a stored null.
        val serverUrl = prefs.getString("server_url", "https://pos-backend.example/") ?: "https://pos-backend.example/"
        // Ids of 0 or below skip the report, but the preferences above are still written and
        // navigation still happens.
        if (userId > 0) {
            executor.execute {
                // Runs on the executor thread and receives the activity only to read its userId.
                reportTutorialComplete(serverUrl, this)
            }
        }

        // Navigate to respective dashboard
        val intent = when (role) {
            "superlayy" -> Intent(this, SuperlayyDashboardActivity::class.java)
            "owner" -> Intent(this, OwnerMainActivity::class.java)
            else -> Intent(this, MainActivity::class.java)
        }
        // Clearing the task, together with finish, keeps Back from returning to the tutorial.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // Tells the server that this user has finished the tutorial; failures are only logged.
    private fun reportTutorialComplete(url: String, activity: OnboardingActivity) {
        try {
            var baseUrl = url.trimEnd('/')
            if (baseUrl.endsWith(".php")) {
                val lastSlash = baseUrl.lastIndexOf('/')
                baseUrl = baseUrl.substring(0, lastSlash)
            }

            val finalUrl = if (baseUrl.endsWith("/api")) {
                "$baseUrl/api.php"
            } else {
                "$baseUrl/api/api.php"
            }

            // The action is passed in the query string and the user id in the JSON body.
            val urlObj = URL("$finalUrl?action=complete_tutorial")
            val conn = urlObj.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Six-second connect and read limits bound how long the background thread can block on
            // one report.
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true

            // The body is a single field, for example {"user_id":42}.
            val payload = JSONObject().apply {
                put("user_id", activity.userId)
            }

            try {
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }

                // Reading the response code makes the request complete and waits for the server's
                // reply. The value itself is not used.
                conn.responseCode
            } finally {
                // Disconnects in finally, so the connection is released even when writing the body
                // throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any error, including a malformed URL, is printed and otherwise ignored, and the user
            // sees nothing.
            e.printStackTrace()
        }
    }

    /**
     * Looks up every slide view once, when the holder is created, so binding does no view
     * searches.
     */
    class TutorialViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val flIconContainer: FrameLayout = view.findViewById(R.id.flIconContainer)
        private val ivSlideIcon: ImageView = view.findViewById(R.id.ivSlideIcon)
        private val tvSlideBadge: TextView = view.findViewById(R.id.tvSlideBadge)
        private val tvSlideTitle: TextView = view.findViewById(R.id.tvSlideTitle)
        private val tvSlideDesc: TextView = view.findViewById(R.id.tvSlideDesc)
        private val tvHighlight1: TextView = view.findViewById(R.id.tvHighlight1)
        private val tvHighlight2: TextView = view.findViewById(R.id.tvHighlight2)
        private val tvHighlight3: TextView = view.findViewById(R.id.tvHighlight3)

        /**
         * Sets every view on each call, so a recycled holder never keeps another step's icon or
         * text.
         */
        fun bind(step: TutorialStep) {
            flIconContainer.setBackgroundResource(step.iconBgRes)
            ivSlideIcon.setImageResource(step.iconRes)
            tvSlideBadge.text = step.badge
            tvSlideTitle.text = step.title
            tvSlideDesc.text = step.description
            tvHighlight1.text = step.highlight1
            tvHighlight2.text = step.highlight2
            tvHighlight3.text = step.highlight3
        }
    }
}
