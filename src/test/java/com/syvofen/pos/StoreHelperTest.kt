/*
 * Checks which name and address StoreHelper.getStoreInfo gives store 7 while an owner's
 * preferences and cached store list change. The three steps only add data, so each assertion shows
 * which source outranks the one before it.
 */
package com.syvofen.pos

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun receiptHeaderPrefersTheBranchCacheThenTheOwnersBranchThenTheGlobalName() {
        val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("role", "owner").putString("store_name", "Toko Induk")
            .putString("selected_store_name", "Semua Cabang Toko").commit()
        // The "Semua Cabang Toko" selection is not used as a branch name, so the global store_name
        // is returned.
        assertEquals("Toko Induk", StoreHelper.INSTANCE.getStoreInfo(context, 7).name)

        prefs.edit().putString("selected_store_name", "Cabang Timur").commit()
        // A specific selected branch outranks the global name.
        assertEquals("Cabang Timur", StoreHelper.INSTANCE.getStoreInfo(context, 7).name)

        // Once store 7 is in the cache, its cached name and address outrank the selected branch.
        StoreHelper.INSTANCE.saveStoresToCache(context, listOf(Store(7, "Cabang Barat", "Jl. Barat 1", "0812")))
        val info = StoreHelper.INSTANCE.getStoreInfo(context, 7)
        assertEquals("Cabang Barat", info.name)
        assertEquals("Jl. Barat 1", info.address)
    }
}
