/*
 * Resolves a store's display name, address and phone from the "qasir_prefs" preferences.
 * saveStoresToCache writes the per-id keys that the first lookup step reads. getStoreInfo tries
 * its sources in a fixed order and returns the first one with a non-empty name: per-id keys, the
 * cached JSON store list, the owner's selected store, the global store keys, then a built-in name
 * by id. Each preference read maps a null result to an empty string.
 */
package com.syvofen.pos;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreHelper {

    private StoreHelper() {}

    public static final StoreHelper INSTANCE = new StoreHelper();

    @NotNull
    public final StoreInfo getStoreInfo(@NotNull Context context, int storeId) {
        SharedPreferences prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);
        // The owner test below is case-sensitive, unlike the role guard in ReportActivity.
        String role = prefs.getString("role", "operator");
        if (role == null) role = "operator";

        // 1. Coba cari berdasarkan storeId dari cache lokal per-store
        if (storeId > 0) {
            // Ids of 0 or less skip both cached lookups. A cached name alone decides a hit, even
            // when its address and phone are empty.
            String cachedName = prefs.getString("store_name_" + storeId, "");
            if (cachedName == null) cachedName = "";
            String cachedAddress = prefs.getString("store_address_" + storeId, "");
            if (cachedAddress == null) cachedAddress = "";
            String cachedPhone = prefs.getString("store_phone_" + storeId, "");
            if (cachedPhone == null) cachedPhone = "";

            if (cachedName.length() > 0) {
                return new StoreInfo(cachedName, cachedAddress, cachedPhone);
            }

            // 2. Coba cari di cached_stores_list global (JSONArray dari list cabang)
            String cachedListJson = prefs.getString("cached_stores_list", null);
            // Entries match on their "id" field. optInt gives 0 when it is absent, which never
            // equals a positive storeId. A match with an empty store_name is skipped and the loop
            // continues.
            if (cachedListJson != null && !cachedListJson.isEmpty()) {
                try {
                    JSONArray storesArray = new JSONArray(cachedListJson);
                    for (int i = 0; i < storesArray.length(); i++) {
                        JSONObject s = storesArray.getJSONObject(i);
                        if (s.optInt("id") == storeId) {
                            String sName = s.optString("store_name", "");
                            if (sName.length() > 0) {
                                return new StoreInfo(sName,
                                        s.optString("address", ""),
                                        s.optString("phone", ""));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed list is logged and the lookup moves on to the next step.
                    e.printStackTrace();
                }
            }
        }

        // 3. Untuk Owner, coba baca dari selected_store_ SharedPreferences
        if ("owner".equals(role)) {
            String selectedName = prefs.getString("selected_store_name", "");
            if (selectedName == null) selectedName = "";
            String selectedAddr = prefs.getString("selected_store_address", "");
            if (selectedAddr == null) selectedAddr = "";
            String selectedPhone = prefs.getString("selected_store_phone", "");
            if (selectedPhone == null) selectedPhone = "";
            // Names equal to "Semua Cabang Toko" or "Pusat" in any letter case fall through to the
            // global keys.
            if (selectedName.length() > 0
                    && !selectedName.equalsIgnoreCase("Semua Cabang Toko")
                    && !selectedName.equalsIgnoreCase("Pusat")) {
                return new StoreInfo(selectedName, selectedAddr, selectedPhone);
            }
        }

        // 4. Fallback: gunakan key global store_name / store_address / store_phone
        String globalName = prefs.getString("store_name", "");
        if (globalName == null) globalName = "";
        String globalAddr = prefs.getString("store_address", "");
        if (globalAddr == null) globalAddr = "";
        String globalPhone = prefs.getString("store_phone", "");
        if (globalPhone == null) globalPhone = "";

        // These comparisons are exact, so "pusat" in lower case is accepted here.
        if (globalName.length() > 0 && !"Mode Offline".equals(globalName) && !"Pusat".equals(globalName)) {
            return new StoreInfo(globalName, globalAddr, globalPhone);
        }

        // 5. Hardcoded fallback untuk store_id tertentu
        String name;
        // Ids 1 to 5 get a fixed name. Other ids use the global name if it is non-empty, which at
        // this point can only be "Mode Offline" or "Pusat"; otherwise they get the default name.
        // Example: storeId 7 with global name "Pusat" returns "Pusat".
        switch (storeId) {
            case 1: name = "Kemiling"; break;
            case 2: name = "Kampung Baru"; break;
            case 3: name = "UBL"; break;
            case 4: name = "Signature"; break;
            case 5: name = "Krui"; break;
            default: name = globalName.length() > 0 ? globalName : "DemoPos STORE"; break;
        }
        return new StoreInfo(name, globalAddr, globalPhone);
    }

    public final void saveStoresToCache(@NotNull Context context, @NotNull List<Store> stores) {
        SharedPreferences.Editor editor = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE).edit();
        for (Store s : stores) {
            // Stores with a non-positive id or an empty name are skipped. Keys of stores not in
            // the list are left as they are.
            if (s.getId() > 0 && s.getStoreName().length() > 0) {
                editor.putString("store_name_" + s.getId(), s.getStoreName());
                editor.putString("store_address_" + s.getId(), s.getAddress());
                editor.putString("store_phone_" + s.getId(), s.getPhone());
            }
        }
        // apply writes to disk asynchronously, but getStoreInfo sees the new values at once.
        editor.apply();
    }
}
