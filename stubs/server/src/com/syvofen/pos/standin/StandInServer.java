// Stand-in for the app's api.php server, for the tests and the start command (also runs alone:
// see main). One HTTP server on 127.0.0.1 routing on the `action` query parameter whatever the path;
// data in memory, seeded from stubs/server/seed.json. It never grants premium.
package com.syvofen.pos.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final java.util.Set<String> NO_TOKEN = java.util.Set.of("register_owner", "forgot_password_otp",
            "reset_password_with_otp", "verify_otp", "complete_tutorial", "get_logo", "get_profile");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final Db db;
    private final Accounts accounts;
    private final Sales sales;
    private final Reports reports;
    private int offeredCode = 10;
    private String offeredName = "1.3.9", offeredNotes = "";

    private StandInServer(int port, Path seed) throws IOException {
        db = new Db(seed);
        accounts = new Accounts(db);
        sales = new Sales(db, this);
        reports = new Reports(db, sales);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on a free port with stubs/server/seed.json (or the file named by -Dstandin.seed). */
    public static StandInServer start() throws IOException { return start(0); }

    public static StandInServer start(int port) throws IOException { return start(port, findSeed()); }

    public static StandInServer start(int port, Path seed) throws IOException { return new StandInServer(port, seed); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The sync token the app must send (typed on the login form). */
    public String token() { return db.token; }

    /** The one-time code last sent to this e-mail and not yet used, or null. */
    public String lastOtp(String email) {
        synchronized (db) {
            String[] o = db.otps.get(email.toLowerCase());
            return o == null ? null : o[0];
        }
    }

    /** The version check_update offers; the app (version code 10) offers an update only above 10. */
    public void setUpdateOffer(int versionCode, String versionName, String releaseNotes) {
        offeredCode = versionCode;
        offeredName = versionName;
        offeredNotes = releaseNotes;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("api.php stand-in running at " + s.url() + "  (sync token: " + s.token() + ")");
    }

    private static Path findSeed() {
        String prop = System.getProperty("standin.seed");
        if (prop != null) return Paths.get(prop);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path p = d.resolve("stubs/server/seed.json");
            if (Files.exists(p)) return p;
        }
        throw new IllegalStateException("stubs/server/seed.json not found (set -Dstandin.seed)");
    }

    /** One request: merged parameters from the query string, a form body and a JSON object body. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        JsonElement body;
        String action, headerToken, queryToken, bodyToken;

        String s(String k) { return p.getOrDefault(k, ""); }

        int i(String k, int def) {
            try { return (int) Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return def; }
        }

        double d(String k) {
            try { return Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return 0; }
        }

        JsonObject obj() { return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            r.action = r.p.get("action");
            r.queryToken = r.p.get("token");
            r.headerToken = ex.getRequestHeaders().getFirst("X-Sync-Token");
            byte[] raw = ex.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (text.startsWith("{") || text.startsWith("[")) {
                r.body = JsonParser.parseString(text);
                if (r.body.isJsonObject())
                    for (Map.Entry<String, JsonElement> e : r.body.getAsJsonObject().entrySet())
                        if (e.getValue().isJsonPrimitive()) r.p.put(e.getKey(), e.getValue().getAsString());
            } else if (type.contains("x-www-form-urlencoded")) {
                parseForm(text, r.p);
            }
            r.bodyToken = r.p.get("token");
            String path = ex.getRequestURI().getPath();
            if (r.action == null || r.action.isEmpty()) {
                serveFile(ex, path);
                return;
            }
            Object out;
            try {
                if (!NO_TOKEN.contains(r.action) && !db.token.equals(r.queryToken) && !db.token.equals(r.headerToken)
                        && !db.token.equals(r.bodyToken))
                    throw new Db.Api("Token sinkronisasi tidak valid.", 401, null);
                synchronized (db) { out = route(r); }
            } catch (Db.Api e) {
                JsonObject err = error(e.getMessage());
                if (e.errorCode != null) err.addProperty("error_code", e.errorCode);
                send(ex, e.code, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (out instanceof byte[]) send(ex, 200, imageType((byte[]) out), (byte[]) out);
            else if (out == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", error(e.toString()).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) {
        switch (r.action) {
            case "login": return accounts.login(r);
            case "register_owner": return accounts.registerOwner(r);
            case "verify_otp": return accounts.verifyOtp(r);
            case "forgot_password_otp": return accounts.forgotPassword(r);
            case "reset_password_with_otp": return accounts.resetPassword(r);
            case "complete_tutorial": return accounts.completeTutorial(r);
            case "claim_free_trial": throw new Db.Api("Free trial tidak tersedia: server ini tidak memberikan premium.");
            case "update_profile": return accounts.updateProfile(r);
            case "update_brand": return accounts.updateBrand(r);
            case "upload_profile": return accounts.uploadImage(r, db.profiles, "user_id", "Foto profil berhasil diunggah.");
            case "upload_logo": return accounts.uploadImage(r, db.logos, "owner_id", "Logo berhasil diunggah.");
            case "get_profile": return db.profiles.get(r.i("user_id", 0));
            case "get_logo": return db.logos.get(r.i("owner_id", 0));
            case "get_stores": return accounts.getStores(r);
            case "get_users": return accounts.getUsers(r);
            case "add_user": case "edit_user": return accounts.saveUser(r);
            case "delete_user": return accounts.deleteUser(r);
            case "add_store": case "edit_store": return accounts.saveStore(r);
            case "delete_store": return accounts.deleteStore(r);
            case "sync_stores": return accounts.syncStores(r);
            case "get_superlayy_stats": return accounts.superlayyStats();
            case "get_all_owners": return accounts.allOwners();
            case "superlayy_update_user": return accounts.superlayyUpdateUser(r);
            case "superlayy_set_broadcast": return accounts.setBroadcast(r);
            case "get_active_broadcast": return accounts.activeBroadcast();
            case "check_update": return checkUpdate();
            case "get_products": return sales.getProducts(r, false);
            case "get_master_products": return sales.getProducts(r, true);
            case "sync_products": return sales.syncProducts(r);
            case "delete_product": return sales.deleteProduct(r);
            case "upload_product_photo": return sales.uploadProductPhoto(r);
            case "update_store_assignments": return sales.storeAssignments(r);
            case "upload_transactions": return sales.uploadTransactions(r);
            case "get_transactions": return sales.getTransactions(r);
            case "mark_as_lunas": return sales.markAsLunas(r);
            case "partial_cancel_transaction": return sales.partialCancel(r);
            case "cancel_transaction": return sales.cancelTransaction(r);
            case "transfer_stock": return sales.transferStock(r);
            case "get_incoming_transfers": return sales.incomingTransfers(r);
            case "receive_stock_transfer": return sales.receiveTransfer(r.i("transfer_id", 0), r.i("receiver_id", 0));
            case "update_transfer_status": return sales.updateTransferStatus(r);
            case "get_stock_transfers": return sales.stockTransfers(r);
            case "check_cross_branch_stock": return sales.crossBranchStock(r);
            case "log_activity":
                db.log(r.i("user_id", 0), r.s("action"), r.s("details"), r.i("store_id", 0));
                return ok("Log tersimpan.");
            case "get_audit_logs": return reports.auditLogs(r);
            case "get_dashboard_stats": return reports.dashboard(r);
            case "get_branch_battle": return reports.branchBattle(r);
            case "get_ai_forecast": return reports.forecast(r);
            case "ai_chat": return reports.aiChat(r);
            case "get_transaction_years": return reports.years(r);
            case "export_annual_pdf": return reports.annualReport(r);
            case "get_superlayy_top_owners": return reports.topOwners();
            default: throw new Db.Api("Aksi tidak dikenal: " + r.action, 400, null);
        }
    }

    private JsonObject checkUpdate() {
        JsonObject o = ok(null);
        o.addProperty("latest_version_code", offeredCode);
        o.addProperty("latest_version_name", offeredName);
        o.addProperty("download_url", url() + "/download/app-release.apk");
        o.addProperty("release_notes", offeredNotes);
        return o;
    }

    /** Non-API paths: uploaded images under /uploads/ and the update download. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] b = null;
        if (path.contains("/uploads/")) synchronized (db) { b = db.uploads.get(path.substring(path.lastIndexOf('/') + 1)); }
        if (b != null) { send(ex, 200, imageType(b), b); return; }
        if (path.endsWith("/download/app-release.apk")) {
            send(ex, 200, "application/vnd.android.package-archive",
                    ("stand-in update " + offeredName + " (" + offeredCode + "): not a real APK\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 404, "application/json", "{\"status\":\"error\",\"message\":\"action kosong\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        if (message != null) o.addProperty("message", message);
        return o;
    }

    static JsonObject data(JsonElement d) {
        JsonObject o = ok(null);
        o.add("data", d);
        return o;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    private static String imageType(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 ? "image/jpeg" : "image/png";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
