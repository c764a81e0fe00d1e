// Stand-in for the app's api.php server (tests and the start command): the in-memory data it holds,
// seeded from stubs/server/seed.json, with the lookups the actions share.
package com.syvofen.pos.standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Db {
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    static final class User {
        int id, ownerId, storeId, isVerified, hasSeenTutorial, hasClaimedTrial, isSuspended, storeQuota;
        String username, password, role, brandName, email, phone, dob, nik, address, createdAt;
    }

    static final class Store {
        int id, ownerId, isActive = 1;
        String storeName, address, phone, type, createdAt;
    }

    static final class Product {
        long id;
        int ownerId;
        String barcode, name, category, image, createdAt, updatedAt;
        double buyPrice, sellPrice, pusatPrice;
        Map<Integer, Integer> stock = new LinkedHashMap<>(); // store id -> quantity; 0 = pusat
    }

    static final class Item {
        long id, productId;
        String barcode, name, note;
        int quantity, returnedQty;
        double price, subtotal, buyPrice, discount, negoPrice;
    }

    static final class Tx {
        long id;
        int storeId, cashierUserId, ownerId, isPaid;
        String invoiceNumber, paymentMethod, createdAt, status, cancelReason, cancelledAt, customerName, kasbonPaidAt;
        double totalAmount, cashReceived, changeReturned, discount;
        List<Item> items = new ArrayList<>();
    }

    static final class Transfer {
        int id, ownerId, sourceStoreId, destStoreId, qty, userId, receiverId;
        long productId, destProductId;
        String productName, status, createdAt, receivedAt;
    }

    static final class Log {
        long id;
        int userId, storeId;
        String userName, action, details, createdAt;
    }

    static final class Seed {
        String syncToken;
        List<User> users = new ArrayList<>();
        List<Store> stores = new ArrayList<>();
    }

    final String token;
    final List<User> users;
    final List<Store> stores;
    final List<Product> products = new ArrayList<>();
    final List<Tx> txs = new ArrayList<>();
    final List<Transfer> transfers = new ArrayList<>();
    final List<Log> logs = new ArrayList<>();
    final Map<String, String[]> otps = new HashMap<>(); // email -> {code, purpose}
    final Map<Integer, byte[]> logos = new HashMap<>(), profiles = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    String broadcast;
    int broadcastId;
    private long nextId = 1;

    Db(Path seedFile) throws IOException {
        Seed s = GSON.fromJson(Files.readString(seedFile, StandardCharsets.UTF_8), Seed.class);
        token = s.syncToken;
        users = s.users;
        stores = s.stores;
        for (User u : users) nextId = Math.max(nextId, u.id + 1);
        for (Store st : stores) nextId = Math.max(nextId, st.id + 1);
        nextId = Math.max(nextId, 1000);
    }

    long newId() { return nextId++; }

    /** The id the app sends when no product holds it (the app keeps one id space with the server), else a new one. */
    long productId(long wanted) {
        if (wanted <= 0 || product(wanted) != null) return newId();
        nextId = Math.max(nextId, wanted + 1);
        return wanted;
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String nz(String s) { return s == null ? "" : s; }

    User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    User userByName(String nameOrEmail) {
        for (User u : users)
            if (u.username.equalsIgnoreCase(nameOrEmail) || (!nz(u.email).isEmpty() && u.email.equalsIgnoreCase(nameOrEmail))) return u;
        return null;
    }

    Store store(int id) {
        for (Store s : stores) if (s.id == id) return s;
        return null;
    }

    /** The owner an id belongs to: an owner's own id, or the owner of an operator's id. */
    int ownerOf(int userOrOwnerId) {
        User u = user(userOrOwnerId);
        return u == null || u.role.equals("owner") || u.role.equals("superlayy") ? userOrOwnerId : u.ownerId;
    }

    List<Store> storesOf(int ownerId) {
        List<Store> out = new ArrayList<>();
        for (Store s : stores) if (ownerId == -1 || s.ownerId == ownerId) out.add(s);
        return out;
    }

    /** Throws unless a positive store id names one of the owner's stores. */
    void checkStore(int ownerId, int storeId) {
        if (storeId <= 0) return;
        Store s = store(storeId);
        if (s == null) throw new Api("Toko tidak ditemukan.");
        if (s.ownerId != ownerId) throw new Api("Akses ditolak: toko bukan milik owner ini.");
    }

    Product product(long id) {
        for (Product p : products) if (p.id == id) return p;
        return null;
    }

    Product productByBarcode(int ownerId, String barcode) {
        if (nz(barcode).isEmpty()) return null;
        for (Product p : products) if (p.ownerId == ownerId && barcode.equals(p.barcode)) return p;
        return null;
    }

    Tx tx(String invoice) {
        for (Tx t : txs) if (Objects.equals(t.invoiceNumber, invoice)) return t;
        return null;
    }

    String storeName(int id) {
        Store s = store(id);
        return s == null ? "Pusat" : s.storeName;
    }

    void log(int userId, String action, String details, int storeId) {
        Log l = new Log();
        User u = user(userId);
        l.id = logs.size() + 1;
        l.userId = userId;
        l.userName = u == null ? "Unknown" : u.username;
        l.action = action;
        l.details = details;
        l.storeId = storeId > 0 ? storeId : (u == null ? 0 : u.storeId);
        l.createdAt = now();
        logs.add(l);
    }

    /** Thrown by an action to answer {"status":"error","message":...}. */
    static final class Api extends RuntimeException {
        final int code;
        final String errorCode;
        Api(String message) { this(message, 200, null); }
        Api(String message, int code, String errorCode) { super(message); this.code = code; this.errorCode = errorCode; }
    }
}
