// Stand-in for the app's api.php server (tests and the start command): accounts, one-time codes,
// images, stores and users, the superlayy panel. Licence side: never grants premium.
package com.syvofen.pos.standin;

import static com.syvofen.pos.standin.Db.nz;
import static com.syvofen.pos.standin.StandInServer.data;
import static com.syvofen.pos.standin.StandInServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Accounts {
    static final int FREE_STORE_QUOTA = 3; // "limit maksimal 3 cabang gratis" (PremiumUtil)
    private final SecureRandom random = new SecureRandom();
    private final Db db;

    Accounts(Db db) { this.db = db; }

    private Db.User owner(Db.User u) { return u.role.equals("owner") ? u : db.user(u.ownerId); }

    JsonObject login(StandInServer.Req r) {
        Db.User u = db.userByName(r.s("username").trim());
        if (u == null || !u.password.equals(r.s("password"))) throw new Db.Api("Username atau password salah.", 401, null);
        Db.User o = owner(u);
        if (o != null && o.isSuspended == 1) throw new Db.Api("Akun ditangguhkan. Hubungi admin.", 401, null);
        if (u.role.equals("owner") && u.isVerified == 0) {
            String[] pending = db.otps.get(u.email.toLowerCase());
            if (pending == null || !pending[1].equals("verify")) makeOtp(u.email, "verify");
            JsonObject e = new JsonObject();
            e.addProperty("status", "error");
            e.addProperty("message", "Akun belum diverifikasi. Masukkan kode OTP yang dikirim ke " + u.email);
            e.addProperty("require_verification", true);
            e.addProperty("email", u.email);
            return e;
        }
        Db.Store s = db.store(u.storeId);
        JsonObject d = new JsonObject();
        d.addProperty("user_id", u.id);
        d.addProperty("username", u.username);
        d.addProperty("role", u.role);
        d.addProperty("store_id", s == null ? 0 : s.id);
        d.addProperty("store_name", s == null ? "Pusat" : s.storeName);
        d.addProperty("store_address", s == null ? "" : nz(s.address));
        d.addProperty("store_phone", s == null ? "" : nz(s.phone));
        d.addProperty("phone", nz(u.phone));
        d.addProperty("owner_id", o == null ? u.id : o.id);
        d.addProperty("brand_name", o == null ? "SyvoFen POS" : nz(o.brandName));
        d.addProperty("is_premium", 0);
        d.addProperty("premium_expired_date", "");
        d.addProperty("has_claimed_trial", o == null ? 0 : o.hasClaimedTrial);
        d.addProperty("is_verified", u.isVerified);
        d.addProperty("email", nz(u.email));
        d.addProperty("dob", nz(u.dob));
        d.addProperty("nik", nz(u.nik));
        d.addProperty("address", nz(u.address));
        d.addProperty("has_seen_tutorial", u.hasSeenTutorial);
        d.addProperty("sync_token", db.token);
        JsonObject res = ok("Login berhasil.");
        res.add("data", d);
        return res;
    }

    private void makeOtp(String email, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        db.otps.put(email.toLowerCase(), new String[] {code, purpose});
        System.out.println("[api.php stand-in] e-mail to " + email + ": kode OTP (" + purpose + ") = " + code);
    }

    private void useOtp(String email, String code, String purpose) {
        String[] o = db.otps.get(email.toLowerCase());
        if (o == null || !o[1].equals(purpose) || !o[0].equals(code.trim())) throw new Db.Api("Kode OTP salah atau kedaluwarsa.");
        db.otps.remove(email.toLowerCase());
    }

    JsonObject registerOwner(StandInServer.Req r) {
        String username = r.s("username").trim(), email = r.s("email").trim(), brand = r.s("brand_name").trim();
        if (username.isEmpty() || email.isEmpty() || brand.isEmpty() || r.s("password").isEmpty())
            throw new Db.Api("Username, nama brand, email dan password wajib diisi.");
        if (db.userByName(username) != null) throw new Db.Api("Username sudah dipakai.");
        if (db.userByName(email) != null) throw new Db.Api("Email sudah terdaftar.");
        Db.User u = new Db.User();
        u.id = (int) db.newId();
        u.ownerId = u.id;
        u.role = "owner";
        u.username = username;
        u.email = email;
        u.brandName = brand;
        u.phone = r.s("phone");
        u.password = r.s("password");
        u.storeQuota = FREE_STORE_QUOTA;
        u.createdAt = Db.now();
        db.users.add(u);
        makeOtp(email, "verify");
        JsonObject res = ok("Registrasi berhasil! Kode OTP telah dikirim ke " + email);
        res.addProperty("email", email);
        return res;
    }

    JsonObject verifyOtp(StandInServer.Req r) {
        Db.User u = db.userByName(r.s("email").trim());
        if (u == null) throw new Db.Api("Email tidak terdaftar.");
        useOtp(u.email, r.s("otp_code"), "verify");
        u.isVerified = 1;
        return ok("Verifikasi berhasil! Silakan login.");
    }

    JsonObject forgotPassword(StandInServer.Req r) {
        Db.User u = db.userByName(r.s("username_or_email").trim());
        if (u == null) throw new Db.Api("Akun tidak ditemukan.");
        if (nz(u.email).isEmpty()) throw new Db.Api("Akun ini tidak memiliki email terdaftar.");
        makeOtp(u.email, "reset");
        JsonObject res = ok("Kode OTP telah dikirim ke " + u.email);
        res.addProperty("email", u.email);
        return res;
    }

    JsonObject resetPassword(StandInServer.Req r) {
        Db.User u = db.userByName(r.s("email").trim());
        if (u == null) throw new Db.Api("Email tidak terdaftar.");
        if (r.s("new_password").isEmpty()) throw new Db.Api("Password baru wajib diisi.");
        useOtp(u.email, r.s("otp_code"), "reset");
        u.password = r.s("new_password");
        return ok("Password berhasil direset. Silakan login dengan password baru.");
    }

    JsonObject completeTutorial(StandInServer.Req r) {
        Db.User u = db.user(r.i("user_id", 0));
        if (u == null) throw new Db.Api("User tidak ditemukan.");
        u.hasSeenTutorial = 1;
        return ok("Tutorial selesai.");
    }

    JsonObject updateProfile(StandInServer.Req r) {
        Db.User u = db.user(r.i("user_id", 0));
        if (u == null) throw new Db.Api("User tidak ditemukan.");
        String name = r.s("new_username").trim();
        Db.User other = name.isEmpty() ? null : db.userByName(name);
        if (other != null && other != u) throw new Db.Api("Username sudah dipakai.");
        if (!r.s("new_password").isEmpty()) {
            if (!u.password.equals(r.s("old_password"))) throw new Db.Api("Password lama salah.");
            u.password = r.s("new_password");
        }
        if (!name.isEmpty()) u.username = name;
        u.nik = r.s("nik");
        u.email = r.s("email");
        u.phone = r.s("phone");
        u.dob = r.s("dob");
        u.address = r.s("address");
        return ok("Profil berhasil diperbarui.");
    }

    JsonObject updateBrand(StandInServer.Req r) {
        Db.User o = db.user(db.ownerOf(r.i("owner_id", 0)));
        if (o == null || !o.role.equals("owner")) throw new Db.Api("Owner tidak ditemukan.");
        if (r.s("brand_name").trim().isEmpty()) throw new Db.Api("Nama brand wajib diisi.");
        o.brandName = r.s("brand_name").trim();
        return ok("Nama brand berhasil diperbarui.");
    }

    JsonObject uploadImage(StandInServer.Req r, Map<Integer, byte[]> into, String key, String message) {
        int id = r.i(key, 0);
        if (db.user(id) == null) throw new Db.Api("User tidak ditemukan.");
        byte[] img = Base64.getMimeDecoder().decode(r.s("image_base64"));
        if (img.length == 0) throw new Db.Api("Gambar kosong.");
        into.put(id, img);
        return ok(message);
    }

    private int quota(int ownerId) {
        Db.User o = db.user(ownerId);
        return o == null || o.storeQuota <= 0 ? FREE_STORE_QUOTA : o.storeQuota;
    }

    JsonObject getStores(StandInServer.Req r) {
        int owner = r.s("owner_id").isEmpty() ? -1 : r.i("owner_id", -1);
        if (owner != -1) owner = db.ownerOf(owner);
        JsonArray arr = new JsonArray();
        Map<Integer, Integer> seen = new java.util.HashMap<>();
        for (Db.Store s : db.storesOf(owner)) {
            int n = seen.merge(s.ownerId, 1, Integer::sum);
            JsonObject o = Db.GSON.toJsonTree(s).getAsJsonObject();
            o.addProperty("name", s.storeName);
            o.addProperty("type", s.type == null ? "cabang" : s.type);
            o.addProperty("is_frozen", n > quota(s.ownerId) ? 1 : 0);
            arr.add(o);
        }
        return data(arr);
    }

    JsonObject getUsers(StandInServer.Req r) {
        int owner = r.i("owner_id", -1);
        if (owner != -1) owner = db.ownerOf(owner);
        JsonArray arr = new JsonArray();
        for (Db.User u : db.users) {
            if (owner != -1 && u.id != owner && (u.ownerId != owner || !u.role.equals("operator"))) continue;
            JsonObject o = Db.GSON.toJsonTree(u).getAsJsonObject();
            o.remove("password");
            o.addProperty("name", u.username);
            o.addProperty("store_name", db.storeName(u.storeId));
            o.addProperty("is_premium", 0);
            arr.add(o);
        }
        return data(arr);
    }

    JsonObject saveUser(StandInServer.Req r) {
        boolean add = r.action.equals("add_user");
        int owner = db.ownerOf(r.i("owner_id", 0));
        Db.User u = add ? new Db.User() : db.user(r.i("id", 0));
        if (u == null) throw new Db.Api("User tidak ditemukan.");
        if (!add && u.id != owner && u.ownerId != owner) throw new Db.Api("Akses ditolak.");
        String name = r.s("username").trim();
        Db.User other = db.userByName(name);
        if (name.isEmpty()) throw new Db.Api("Username wajib diisi.");
        if (other != null && other != u) throw new Db.Api("Username sudah dipakai.");
        if (add && r.s("password").isEmpty()) throw new Db.Api("Password wajib diisi.");
        if (r.p.containsKey("store_id")) {
            db.checkStore(owner, r.i("store_id", 0));
            u.storeId = r.i("store_id", 0);
        }
        if (add) {
            if (db.user(owner) == null) throw new Db.Api("Owner tidak ditemukan.");
            u.id = (int) db.newId();
            u.ownerId = owner;
            u.role = "operator";
            u.hasSeenTutorial = 1;
            u.createdAt = Db.now();
            db.users.add(u);
        }
        u.username = name;
        u.phone = r.s("phone");
        u.dob = r.s("dob");
        u.nik = r.s("nik");
        u.email = r.s("email");
        u.address = r.s("address");
        u.isVerified = r.i("is_verified", u.isVerified);
        if (!r.s("password").isEmpty()) u.password = r.s("password");
        return ok(add ? "Operator berhasil ditambahkan." : "Data user berhasil diperbarui.");
    }

    JsonObject deleteUser(StandInServer.Req r) {
        Db.User u = db.user(r.i("id", 0));
        if (u == null) throw new Db.Api("User tidak ditemukan.");
        if (!u.role.equals("operator")) throw new Db.Api("Hanya akun operator yang dapat dihapus.");
        db.users.remove(u);
        return ok("User berhasil dihapus.");
    }

    JsonObject saveStore(StandInServer.Req r) {
        int owner = db.ownerOf(r.i("owner_id", 0));
        String name = r.s("store_name").trim();
        if (name.isEmpty()) throw new Db.Api("Nama toko wajib diisi.");
        Db.Store s;
        if (r.action.equals("add_store")) {
            Db.User o = db.user(owner);
            if (o == null || !o.role.equals("owner")) throw new Db.Api("Owner tidak ditemukan.");
            if (db.storesOf(owner).size() >= quota(owner))
                throw new Db.Api("Limit cabang penuh: maksimal " + quota(owner) + " cabang.", 200, "LIMIT_CABANG_PENUH");
            s = new Db.Store();
            s.id = (int) db.newId();
            s.ownerId = owner;
            s.type = "cabang";
            s.createdAt = Db.now();
            db.stores.add(s);
        } else {
            s = db.store(r.i("id", 0));
            if (s == null || s.ownerId != owner) throw new Db.Api("Toko tidak ditemukan.");
        }
        s.storeName = name;
        s.address = r.s("address");
        if (r.p.containsKey("phone")) s.phone = r.s("phone");
        return ok(r.action.equals("add_store") ? "Cabang berhasil ditambahkan." : "Cabang berhasil diperbarui.");
    }

    JsonObject deleteStore(StandInServer.Req r) {
        Db.Store s = db.store(r.i("id", 0));
        if (s == null) throw new Db.Api("Toko tidak ditemukan.");
        db.stores.remove(s);
        for (Db.Product p : db.products) p.stock.remove(s.id);
        for (Db.User u : db.users) if (u.storeId == s.id) u.storeId = 0;
        return ok("Cabang berhasil dihapus.");
    }

    JsonObject syncStores(StandInServer.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.body != null && r.body.isJsonArray() ? r.body.getAsJsonArray() : new JsonArray()) {
            JsonObject in = e.getAsJsonObject();
            int owner = db.ownerOf(in.get("owner_id").getAsInt());
            Db.Store s = db.store(in.has("id") ? in.get("id").getAsInt() : 0);
            if (s == null || s.ownerId != owner) {
                if (db.user(owner) == null || db.storesOf(owner).size() >= quota(owner)) continue;
                s = new Db.Store();
                s.id = (int) db.newId();
                s.ownerId = owner;
                s.createdAt = Db.now();
                db.stores.add(s);
            }
            s.storeName = in.get("name").getAsString();
            s.type = in.has("type") ? in.get("type").getAsString() : "cabang";
            s.address = in.has("address") ? in.get("address").getAsString() : "";
            s.isActive = in.has("is_active") ? in.get("is_active").getAsInt() : 1;
            JsonObject m = new JsonObject();
            m.add("local_id", in.get("local_id"));
            m.addProperty("remote_id", s.id);
            out.add(m);
        }
        JsonObject res = ok("Sinkronisasi toko selesai.");
        res.add("data", out);
        return res;
    }

    private List<Db.User> owners() {
        return db.users.stream().filter(u -> u.role.equals("owner")).toList();
    }

    JsonObject superlayyStats() {
        JsonObject res = ok(null);
        res.addProperty("total_owners", owners().size());
        res.addProperty("total_stores", db.stores.size());
        res.addProperty("total_premium", 0); // premium is never granted here
        return res;
    }

    JsonObject allOwners() {
        JsonArray arr = new JsonArray();
        for (Db.User u : owners()) {
            JsonObject o = Db.GSON.toJsonTree(u).getAsJsonObject();
            o.remove("password");
            o.addProperty("is_premium", 0);
            o.addProperty("premium_expired_date", "");
            o.addProperty("store_quota", quota(u.id));
            arr.add(o);
        }
        JsonObject res = ok(null);
        res.add("owners", arr);
        return res;
    }

    JsonObject superlayyUpdateUser(StandInServer.Req r) {
        Db.User u = db.user(r.i("user_id", 0));
        if (u == null) throw new Db.Api("User tidak ditemukan.");
        String pwd = r.s("password");
        if (!pwd.isEmpty() && pwd.length() < 8) throw new Db.Api("Password minimal 8 karakter.");
        if (!pwd.isEmpty()) u.password = pwd;
        if (r.p.containsKey("is_suspended")) u.isSuspended = r.i("is_suspended", 0) == 1 ? 1 : 0;
        if (r.p.containsKey("store_quota")) u.storeQuota = Math.max(0, r.i("store_quota", FREE_STORE_QUOTA));
        return ok(r.i("is_premium", 0) == 1
                ? "Data disimpan. Status premium tidak diubah: server ini tidak memberikan premium."
                : "Data owner berhasil diperbarui.");
    }

    JsonObject setBroadcast(StandInServer.Req r) {
        if (r.i("is_active", 0) == 1) {
            if (r.s("message").trim().isEmpty()) throw new Db.Api("Pesan kosong.");
            db.broadcast = r.s("message").trim();
            db.broadcastId++;
            return ok("Pengumuman aktif.");
        }
        db.broadcast = null;
        return ok("Pengumuman dihentikan.");
    }

    JsonObject activeBroadcast() {
        if (db.broadcast == null) return data(JsonNull.INSTANCE);
        JsonObject d = new JsonObject();
        d.addProperty("id", db.broadcastId);
        d.addProperty("message", db.broadcast);
        return data(d);
    }
}
