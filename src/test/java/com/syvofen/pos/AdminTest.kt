package com.syvofen.pos

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AdminTest : ScreenTest() {

    private fun openAdminPanel(): AdminPanelActivity {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuAdmin)
        return follow(home, AdminPanelActivity::class.java)
    }

    /** The rows of the tab now shown, each as its texts. */
    private fun rows(panel: AdminPanelActivity): List<List<String>> {
        val pager = panel.findViewById<ViewPager2>(R.id.viewPagerAdmin)
        val pages = pager.getChildAt(0) as RecyclerView
        val page = pages.findViewHolderForAdapterPosition(pager.currentItem)?.itemView ?: return emptyList()
        val list = page.findViewById<RecyclerView>(R.id.rvPage)
        return (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }
    }

    private fun rowTitles(panel: AdminPanelActivity) = rows(panel).map { it.first() }

    private fun showTab(panel: AdminPanelActivity, index: Int) {
        panel.findViewById<TabLayout>(R.id.tabLayoutAdmin).getTabAt(index)!!.select()
    }

    @Test
    fun adminPanelTabsListTheOwnersOperatorsAndBranches() {
        val panel = openAdminPanel()
        try { idleUntil("the operators", 3000) { rowTitles(panel).contains("kasir1") } } catch (e: AssertionError) {
            val pager = panel.findViewById<ViewPager2>(R.id.viewPagerAdmin)
            val pages = pager.getChildAt(0) as RecyclerView
            System.err.println("DBG pager ${pager.width}x${pager.height} adapter=${pages.adapter?.itemCount} children=${pages.childCount} vh=${pages.findViewHolderForAdapterPosition(0)}")
            val page = pages.getChildAt(0)
            if (page != null) { val l = page.findViewById<RecyclerView>(R.id.rvPage); System.err.println("DBG rv ${l.width}x${l.height} items=${l.adapter?.itemCount} kids=${l.childCount}") }
            System.err.println("DBG texts ${shownTexts(panel)} toast=${lastToast()} prefs=${prefs.all}")
            throw e
        }
        assertTrue(rows(panel).contains(listOf("KA", "kasir1", "OPERATOR", "🏪 Cabang: Cabang Dago", "📞 081200000003")))
        assertTrue(rowTitles(panel).contains("owner"))
        showTab(panel, 1)
        idleUntil("the branches") { rowTitles(panel).size == 2 }
        assertEquals(listOf("Cabang ke-1: Cabang Dago", "PUSAT / UTAMA", "📍 Jl. Ir. H. Juanda 100, Bandung", "📞 0221000010"), rows(panel)[0])
        assertEquals("Cabang ke-2: Cabang Buah Batu", rowTitles(panel)[1])
    }
}
