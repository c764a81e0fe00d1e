// Stand-in for the app's api.php server (tests and the start command): products and per-branch stock,
// transactions (upserted by invoice number, stock follows the sold quantities) and stock transfers.
package com.syvofen.pos.standin;

import static com.syvofen.pos.standin.Db.nz;
import static com.syvofen.pos.standin.StandInServer.data;
import static com.syvofen.pos.standin.StandInServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Sales {
    private final Db db;
    private final StandInServer server;

    Sales(Db db, StandInServer server) { this.db = db; this.server = server; }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static double num(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; } catch (NumberFormatException e) { return 0; }
    }

    private static JsonArray array(JsonElement e) { return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }

    JsonObject productJson(Db.Product p, int store) {
        JsonObject o = Db.GSON.toJsonTree(p).getAsJsonObject();
        int stock = 0;
        if (store == 0) for (Db.Store s : db.storesOf(p.ownerId)) stock += p.stock.getOrDefault(s.id, 0); // all branches: their sum
        else stock = p.stock.getOrDefault(store, 0);
        o.addProperty("stock", stock);
        o.addProperty("store_id", store);
        return o;
    }

    JsonObject getProducts(StandInServer.Req r, boolean master) {
        int owner = db.ownerOf(r.i("owner_id", 1)), store = master ? 0 : r.i("store_id", 0);
        db.checkStore(owner, store);
        JsonArray arr = new JsonArray();
        for (Db.Product p : db.products)
            if (p.ownerId == owner && (store == 0 || p.stock.containsKey(store))) arr.add(productJson(p, store));
        return data(arr);
    }

    JsonObject syncProducts(StandInServer.Req r) {
        int store = r.i("store_id", 0), n = 0;
        for (JsonElement e : array(r.body)) {
            JsonObject in = e.getAsJsonObject();
            Db.Store s = db.store(store);
            int owner = s != null ? s.ownerId : db.ownerOf((int) num(in, "owner_id"));
            db.checkStore(owner, store);
            String barcode = str(in, "barcode").trim();
            Db.Product p = db.productByBarcode(owner, barcode);
            if (p == null) {
                Db.Product byId = db.product((long) num(in, "id"));
                if (byId != null && byId.ownerId == owner && (store == 0 || byId.stock.containsKey(store))) p = byId;
            }
            if (p == null) {
                p = new Db.Product();
                p.id = db.productId((long) num(in, "id"));
                p.ownerId = owner;
                p.createdAt = Db.now();
                db.products.add(p);
            }
            if (str(in, "name").trim().isEmpty()) throw new Db.Api("Nama produk wajib diisi.");
            if (!barcode.isEmpty() || db.productByBarcode(owner, p.barcode) == p) p.barcode = barcode.isEmpty() ? null : barcode;
            p.name = str(in, "name");
            p.category = str(in, "category").isEmpty() ? "Umum" : str(in, "category");
            p.buyPrice = num(in, "buy_price");
            p.sellPrice = num(in, "sell_price");
            p.pusatPrice = num(in, "pusat_price");
            p.stock.put(store, (int) num(in, "stock"));
            p.updatedAt = Db.now();
            n++;
        }
        return ok(n + " produk berhasil disinkronkan.");
    }

    JsonObject deleteProduct(StandInServer.Req r) {
        Db.Product p = db.product(r.i("product_id", 0));
        int store = r.i("store_id", 0);
        Db.User u = db.user(r.i("user_id", 0));
        if (p == null) throw new Db.Api("Produk tidak ditemukan.");
        if (u != null && db.ownerOf(u.id) != p.ownerId) throw new Db.Api("Akses ditolak.");
        if (store > 0) p.stock.remove(store);
        else db.products.remove(p);
        return ok("Produk berhasil dihapus.");
    }

    JsonObject uploadProductPhoto(StandInServer.Req r) {
        byte[] img = Base64.getMimeDecoder().decode(r.s("image_base64"));
        if (img.length == 0) throw new Db.Api("Gambar kosong.");
        String name = "product_" + db.newId() + ((img[0] & 0xff) == 0xFF ? ".jpg" : ".png");
        db.uploads.put(name, img);
        String url = server.url() + "/uploads/" + name;
        for (Db.Product p : db.products) if (r.s("barcode").equals(p.barcode)) p.image = url;
        JsonObject res = ok("Foto produk berhasil diunggah.");
        res.addProperty("image_url", url);
        return res;
    }

    JsonObject storeAssignments(StandInServer.Req r) {
        Db.Store s = db.store(r.i("store_id", 0));
        if (s == null) throw new Db.Api("Toko tidak ditemukan.");
        Map<Long, Integer> want = new HashMap<>();
        for (JsonElement e : array(r.obj().get("assignments"))) {
            JsonObject a = e.getAsJsonObject();
            Db.Product p = db.product((long) num(a, "product_id"));
            if (p == null || p.ownerId != s.ownerId) throw new Db.Api("Produk " + str(a, "product_id") + " tidak ditemukan.");
            want.put(p.id, (int) num(a, "stock"));
        }
        for (Db.Product p : db.products) {
            if (p.ownerId != s.ownerId) continue;
            if (want.containsKey(p.id)) p.stock.put(s.id, want.get(p.id));
            else p.stock.remove(s.id);
        }
        return ok("Produk cabang " + s.storeName + " tersimpan (" + want.size() + " produk).");
    }

    // ---- transactions ----

    static boolean cancelled(Db.Tx t) {
        String s = nz(t.status).toLowerCase();
        return s.equals("cancelled") || s.equals("canceled") || s.equals("batal") || s.equals("dibatalkan");
    }

    /** Quantities a transaction takes out of stock, per product. */
    private Map<Db.Product, Integer> taken(Db.Tx t) {
        Map<Db.Product, Integer> m = new HashMap<>();
        if (t == null || cancelled(t) || "editing".equalsIgnoreCase(t.status)) return m; // an edited Kasbon has its stock back
        for (Db.Item it : t.items) {
            Db.Product p = db.product(it.productId);
            if (p == null || p.ownerId != t.ownerId) p = db.productByBarcode(t.ownerId, it.barcode);
            if (p != null) m.merge(p, it.quantity - it.returnedQty, Integer::sum);
        }
        return m;
    }

    private void restock(Db.Tx t, Map<Db.Product, Integer> before, Map<Db.Product, Integer> after) {
        Set<Db.Product> all = new HashSet<>(before.keySet());
        all.addAll(after.keySet());
        for (Db.Product p : all)
            if (p.stock.containsKey(t.storeId)) p.stock.merge(t.storeId, before.getOrDefault(p, 0) - after.getOrDefault(p, 0), Integer::sum);
    }

    JsonObject uploadTransactions(StandInServer.Req r) {
        int done = 0;
        for (JsonElement e : array(r.body)) {
            Db.Tx in = Db.GSON.fromJson(e, Db.Tx.class);
            if (nz(in.invoiceNumber).isEmpty()) throw new Db.Api("invoice_number wajib diisi.");
            if (in.items == null) in.items = new ArrayList<>();
            Db.Store s = db.store(in.storeId);
            in.ownerId = s != null ? s.ownerId : db.ownerOf(in.ownerId);
            Db.Tx old = db.tx(in.invoiceNumber);
            if (old != null && old.ownerId != in.ownerId) throw new Db.Api("Invoice " + in.invoiceNumber + " milik owner lain.");
            Map<Db.Product, Integer> before = taken(old);
            in.id = old != null ? old.id : db.newId();
            for (Db.Item it : in.items) it.id = db.newId();
            if (old != null) db.txs.set(db.txs.indexOf(old), in);
            else db.txs.add(in);
            restock(in, before, taken(in));
            done++;
        }
        return ok(done + " transaksi berhasil disinkronkan.");
    }

    JsonObject txJson(Db.Tx t) {
        JsonObject o = Db.GSON.toJsonTree(t).getAsJsonObject();
        Db.User c = db.user(t.cashierUserId);
        Db.Store s = db.store(t.storeId);
        o.addProperty("cashier_name", c == null ? "" : c.username);
        o.addProperty("cashier_phone", c == null ? "" : nz(c.phone));
        o.addProperty("store_name", db.storeName(t.storeId));
        o.addProperty("store_address", s == null ? "" : nz(s.address));
        o.addProperty("store_phone", s == null ? "" : nz(s.phone));
        for (JsonElement it : o.getAsJsonArray("items")) it.getAsJsonObject().add("product_name", it.getAsJsonObject().get("name"));
        return o;
    }

    /** Transactions of an owner (and store, unless 0) within [start, end]; dates as yyyy-MM-dd[ HH:mm:ss]. */
    List<Db.Tx> select(int owner, int store, String start, String end) {
        String from = nz(start).trim(), to = nz(end).trim();
        if (to.length() == 10) to += " 23:59:59";
        List<Db.Tx> out = new ArrayList<>();
        for (Db.Tx t : db.txs) {
            String at = nz(t.createdAt).replace('T', ' ');
            if ((owner == -1 || t.ownerId == owner) && (store <= 0 || t.storeId == store)
                    && (from.isEmpty() || at.compareTo(from) >= 0) && (to.isEmpty() || at.compareTo(to) <= 0)) out.add(t);
        }
        return out;
    }

    JsonObject getTransactions(StandInServer.Req r) {
        int owner = db.ownerOf(r.i("owner_id", 1)), store = r.i("store_id", 0);
        db.checkStore(owner, store);
        List<Db.Tx> list = select(owner, store, r.s("start_date"), r.s("end_date"));
        list.removeIf(t -> !r.s("payment_method").isEmpty() && !r.s("payment_method").equalsIgnoreCase(t.paymentMethod));
        list.sort(Comparator.comparing((Db.Tx t) -> nz(t.createdAt)).thenComparingLong(t -> t.id).reversed());
        int offset = Math.max(0, r.i("offset", 0)), limit = r.i("limit", 50) > 0 ? r.i("limit", 50) : 50;
        JsonArray arr = new JsonArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) arr.add(txJson(list.get(i)));
        return data(arr);
    }

    private Db.Tx ownTx(StandInServer.Req r) {
        Db.Tx t = db.tx(r.s("invoice_number"));
        if (t == null) throw new Db.Api("Transaksi " + r.s("invoice_number") + " tidak ditemukan.");
        Db.User u = db.user(r.i("user_id", 0));
        if (u != null && !u.role.equals("superlayy") && db.ownerOf(u.id) != t.ownerId) throw new Db.Api("Akses ditolak.");
        return t;
    }

    JsonObject markAsLunas(StandInServer.Req r) {
        Db.Tx t = ownTx(r);
        t.isPaid = 1;
        t.kasbonPaidAt = r.s("kasbon_paid_at").isEmpty() ? Db.now() : r.s("kasbon_paid_at");
        return ok("Kasbon " + t.invoiceNumber + " lunas.");
    }

    JsonObject partialCancel(StandInServer.Req r) {
        Db.Tx t = ownTx(r);
        if (cancelled(t)) throw new Db.Api("Transaksi sudah dibatalkan.");
        Map<Db.Product, Integer> before = taken(t);
        for (JsonElement e : array(r.obj().get("cancelled_items"))) {
            JsonObject c = e.getAsJsonObject();
            int q = (int) num(c, "quantity");
            for (Db.Item it : t.items)
                if (it.productId == (long) num(c, "product_id") && q > 0) {
                    int n = Math.min(q, it.quantity - it.returnedQty);
                    it.returnedQty += n;
                    q -= n;
                }
        }
        boolean all = t.items.stream().allMatch(it -> it.returnedQty >= it.quantity);
        t.status = all ? "Cancelled" : "Batal Sebagian";
        t.totalAmount = r.d("new_total_amount");
        t.cancelReason = r.s("cancel_reason");
        t.cancelledAt = r.s("cancelled_at").isEmpty() ? Db.now() : r.s("cancelled_at");
        restock(t, before, taken(t));
        return ok("Pembatalan sebagian " + t.invoiceNumber + " tersimpan.");
    }

    JsonObject cancelTransaction(StandInServer.Req r) {
        Db.Tx t = ownTx(r);
        Map<Db.Product, Integer> before = taken(t);
        t.status = "Cancelled";
        t.cancelReason = r.s("cancel_reason");
        t.cancelledAt = r.s("cancelled_at").isEmpty() ? Db.now() : r.s("cancelled_at");
        restock(t, before, taken(t));
        return ok("Transaksi " + t.invoiceNumber + " dibatalkan.");
    }

    // ---- transfers ----

    JsonObject transferStock(StandInServer.Req r) {
        Db.Store src = db.store(r.i("source_store_id", 0)), dst = db.store(r.i("dest_store_id", 0));
        int qty = r.i("qty", 0);
        if (src == null || dst == null || src == dst || src.ownerId != dst.ownerId) throw new Db.Api("Cabang asal/tujuan tidak valid.");
        if (qty <= 0) throw new Db.Api("Jumlah transfer harus lebih dari 0.");
        Db.Product p = db.product(r.i("product_id", 0));
        if (p == null || p.ownerId != src.ownerId || !p.stock.containsKey(src.id)) throw new Db.Api("Produk tidak ada di cabang asal.");
        if (p.stock.get(src.id) < qty) throw new Db.Api("Stok tidak cukup (sisa " + p.stock.get(src.id) + ").");
        Db.Product dp = r.i("dest_product_id", 0) > 0 ? db.product(r.i("dest_product_id", 0)) : p;
        if (dp == null || dp.ownerId != src.ownerId) throw new Db.Api("Produk tujuan tidak ditemukan.");
        p.stock.merge(src.id, -qty, Integer::sum);
        Db.Transfer t = new Db.Transfer();
        t.id = (int) db.newId();
        t.ownerId = src.ownerId;
        t.sourceStoreId = src.id;
        t.destStoreId = dst.id;
        t.productId = p.id;
        t.destProductId = dp.id;
        t.productName = p.name;
        t.qty = qty;
        t.userId = r.i("user_id", 0);
        t.status = "PENDING";
        t.createdAt = Db.now();
        db.transfers.add(t);
        db.log(t.userId, "transfer_stock", "Transfer " + p.name + " " + qty + " pcs dari " + src.storeName + " ke " + dst.storeName, src.id);
        return ok("Transfer stok berhasil. Menunggu diterima " + dst.storeName + ".");
    }

    JsonObject incomingTransfers(StandInServer.Req r) {
        int owner = db.ownerOf(r.i("owner_id", 1)), store = r.i("store_id", 0);
        JsonArray arr = new JsonArray();
        for (Db.Transfer t : db.transfers) {
            if (t.ownerId != owner || !t.status.equals("PENDING") || (store > 0 && t.destStoreId != store)) continue;
            JsonObject o = Db.GSON.toJsonTree(t).getAsJsonObject();
            o.addProperty("source_store_name", db.storeName(t.sourceStoreId));
            arr.add(o);
        }
        return data(arr);
    }

    private Db.Transfer pending(int id) {
        for (Db.Transfer t : db.transfers)
            if (t.id == id) {
                if (!t.status.equals("PENDING")) throw new Db.Api("Transfer sudah diproses (" + t.status + ").");
                return t;
            }
        throw new Db.Api("Transfer tidak ditemukan.");
    }

    JsonObject receiveTransfer(int id, int receiver) { return moveIn(pending(id), receiver, "RECEIVED"); }

    private JsonObject moveIn(Db.Transfer t, int receiver, String status) {
        Db.Product dp = db.product(t.destProductId);
        if (dp == null) throw new Db.Api("Produk tujuan sudah dihapus.");
        dp.stock.merge(t.destStoreId, t.qty, Integer::sum);
        t.status = status;
        t.receiverId = receiver;
        t.receivedAt = Db.now();
        db.log(receiver, "receive_transfer", "Terima " + t.productName + " " + t.qty + " pcs dari " + db.storeName(t.sourceStoreId), t.destStoreId);
        return ok("Barang diterima: " + t.productName + " " + t.qty + " pcs.");
    }

    /** Transfer requests of an owner (to or from a store, unless 0), newest first, as OwnerMainActivity lists them. */
    JsonObject stockTransfers(StandInServer.Req r) {
        int owner = db.ownerOf(r.i("owner_id", 1)), store = r.i("store_id", 0);
        JsonArray arr = new JsonArray();
        for (int i = db.transfers.size() - 1; i >= 0; i--) {
            Db.Transfer t = db.transfers.get(i);
            if (t.ownerId != owner || (store > 0 && t.destStoreId != store && t.sourceStoreId != store)) continue;
            JsonObject o = new JsonObject(), item = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("transfer_code", "TRF-" + t.id);
            o.addProperty("from_store_name", db.storeName(t.sourceStoreId));
            o.addProperty("to_store_id", t.destStoreId);
            o.addProperty("to_store_name", db.storeName(t.destStoreId));
            item.addProperty("product_id", t.productId);
            item.addProperty("product_name", t.productName);
            item.addProperty("quantity", t.qty);
            JsonArray items = new JsonArray();
            items.add(item);
            o.add("items", items);
            o.addProperty("status", t.status);
            o.addProperty("created_at", t.createdAt);
            arr.add(o);
        }
        return data(arr);
    }

    JsonObject updateTransferStatus(StandInServer.Req r) {
        Db.Transfer t = pending(r.i("transfer_id", 0));
        if (!r.s("owner_id").isEmpty() && t.ownerId != db.ownerOf(r.i("owner_id", 0))) throw new Db.Api("Akses ditolak.");
        String status = r.s("status").toUpperCase();
        if (status.equals("REJECTED")) {
            Db.Product p = db.product(t.productId);
            if (p != null) p.stock.merge(t.sourceStoreId, t.qty, Integer::sum);
            t.status = status;
            return ok("Transfer ditolak; stok dikembalikan ke " + db.storeName(t.sourceStoreId) + ".");
        }
        if (status.equals("APPROVED") || status.equals("COMPLETED") || status.equals("RECEIVED"))
            return moveIn(t, r.i("owner_id", 0), status);
        throw new Db.Api("Status transfer tidak dikenal: " + status);
    }

    JsonObject crossBranchStock(StandInServer.Req r) {
        int owner = db.ownerOf(r.i("owner_id", 1));
        Db.Product p = db.productByBarcode(owner, r.s("barcode"));
        if (p == null) p = db.product(r.i("product_id", 0));
        JsonArray arr = new JsonArray();
        if (p != null && p.ownerId == owner)
            for (Db.Store s : db.storesOf(owner))
                if (p.stock.containsKey(s.id) && s.id != r.i("store_id", 0)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("store_id", s.id);
                    o.addProperty("store_name", s.storeName);
                    o.addProperty("stock", p.stock.get(s.id));
                    arr.add(o);
                }
        return data(arr);
    }
}
