// Stand-in for the app's backend (the maker's server, which can't be had here): a small HTTP server on 127.0.0.1
// that answers the app's form-encoded POSTs to <base>/api/v2/<name> from its own in-memory state, seeded from
// stubs/backend/data.json. Run alone: StandInServer [port] (0 picks a free one).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class StandInServer {
    public static final String DATA_FILE = "stubs/backend/data.json";

    public final JSONObject state;
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, String> pendingOtp = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public StandInServer() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in backend: " + s.baseUrl());
    }

    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/v2/".length());
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body;
        try {
            synchronized (this) {
                body = answer(name, form).toString();
            }
        } catch (JSONException e) {
            body = "{\"success\":false,\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    JSONObject answer(String name, Map<String, String> form) throws JSONException {
        switch (name) {
            case "login": return login(form);
            case "register-terms": return ok().put("recaptcha_key", state.getJSONObject("config").optString("recaptcha_key", ""));
            case "register": return register(form);
            case "forgot-password": return forgotPassword(form.getOrDefault("user", ""));
        }
        JSONObject account = authorised(form);
        if (account == null) {
            return fail("Token tidak benar, silakan login kembali.");
        }
        switch (name) {
            case "get": return get(account, form);
            case "deposit": return deposit(account, form);
            case "confirm-deposit":
            case "cancel-deposit": return settleDeposit(account, form.get("id"), name.startsWith("confirm"));
            case "send-balance": return sendBalance(account, form);
            case "convert-pulsa": return convertPulsa(account, form);
            case "validate-pin":
                return account.getString("pin").equals(form.get("pin")) ? ok().put("message", "PIN benar") : fail("PIN yang Anda masukkan salah.");
            case "notifications-mark-as-read": return markRead(account, form.get("id"));
            case "delete-notifications": return deleteNotifications(account, "all".equals(form.get("type")));
            case "send-feedback": return sendFeedback(account, form.getOrDefault("message", "").trim());
            case "update-selling-price":
            case "confirm-transaction":
            case "cancel-transaction":
            case "send-testimonial": return changeTransaction(account, name, form);
            case "my_verification": return ok().put("results", verifications(account));
            case "verify-phone":
            case "verify-email": return verifyContact(account, name.substring("verify-".length()), form);
            case "verify-ktp": return verifyKtp(account, form);
            case "change-password": return changePassword(account, form);
            case "change-pin": return changePin(account, form);
            case "update-profile": return updateProfile(account, form);
            case "update-security": return updateSecurity(account, form);
            case "order": return order(account, form);
            case "product-choice": return productChoice(account, form);
            default: return fail("Permintaan tidak dikenal: " + name);
        }
    }

    private JSONObject authorised(Map<String, String> form) throws JSONException {
        String username = form.get("auth_username");
        String token = form.get("auth_token");
        JSONObject account = username == null ? null : findAccount(username);
        if (account == null || token == null || token.isEmpty() || !token.equals(tokens.get(account.getString("username").toLowerCase(Locale.ROOT)))) {
            return null;
        }
        return account;
    }

    public JSONObject findAccount(String user) throws JSONException {
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equalsIgnoreCase(user) || a.getString("email").equalsIgnoreCase(user)
                    || a.getString("phone").equals(user)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject a = findAccount(form.getOrDefault("username", ""));
        String password = form.getOrDefault("password", "");
        String key = a == null ? "" : a.getString("username").toLowerCase(Locale.ROOT);
        boolean otpAnswered = a != null && password.equals(pendingOtp.get(key));
        if (a == null || (!otpAnswered && !a.getString("password").equals(password))) {
            return fail(pendingOtp.containsKey(key) ? "Kode OTP salah." : "Username atau password salah.");
        }
        String method = a.getString("otp");
        JSONObject results = new JSONObject();
        if (!method.isEmpty() && !otpAnswered) {
            pendingOtp.put(key, String.format(Locale.ROOT, "%05d", random.nextInt(100000)));
            return ok().put("results", results.put("otp", method)
                    .put("otp_value", method.equals("email") ? a.getString("email") : a.getString("phone")));
        }
        pendingOtp.remove(key);
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(key, token);
        return ok().put("results", results.put("otp", "").put("token", token));
    }

    private JSONObject register(Map<String, String> form) throws JSONException {
        String username = form.getOrDefault("username", "");
        String email = form.getOrDefault("email", "");
        String phone = form.getOrDefault("phone", "");
        if (!username.matches("[A-Za-z0-9_]{4,32}")) return fail("Username harus 4 sampai 32 huruf atau angka.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Alamat email tidak valid.");
        if (!phone.matches("0[0-9]{8,14}")) return fail("Nomor HP tidak valid.");
        if (form.getOrDefault("password", "").length() < 6) return fail("Password minimal 6 karakter.");
        if (!form.getOrDefault("pin", "").matches("[0-9]{4,6}")) return fail("PIN harus 4 sampai 6 angka.");
        if (findAccount(username) != null || findAccount(email) != null || findAccount(phone) != null) {
            return fail("Username, email atau nomor HP sudah terdaftar.");
        }
        JSONArray accounts = state.getJSONArray("accounts");
        int id = accounts.getJSONObject(accounts.length() - 1).getInt("id") + 1;
        accounts.put(new JSONObject().put("id", id).put("username", username).put("password", form.get("password"))
                .put("pin", form.get("pin")).put("name", username).put("email", email).put("phone", phone)
                .put("address", form.getOrDefault("address", "")).put("gender", "").put("balance", 0)
                .put("status", "active").put("type", "member").put("verified", true).put("otp", "")
                .put("reg_date", java.time.LocalDate.now().toString()));
        return ok().put("message", "Pendaftaran berhasil, silakan login.");
    }

    private JSONObject forgotPassword(String user) throws JSONException {
        JSONObject a = findAccount(user);
        if (a == null) return fail("Akun " + user + " tidak ditemukan.");
        JSONArray outbox = state.has("outbox") ? state.getJSONArray("outbox") : new JSONArray();
        state.put("outbox", outbox.put(new JSONObject().put("to", a.getString("email")).put("subject", "Reset password")));
        return ok().put("message", "Tautan reset password telah dikirim ke " + a.getString("email") + ".");
    }

    private JSONObject get(JSONObject account, Map<String, String> form) throws JSONException {
        if (!account.getBoolean("verified")) {
            return fail("Akun Anda belum diverifikasi.").put("error_code", "unverified");
        }
        Map<String, Map<String, String>> requests = new TreeMap<>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("requests[")) continue;
            String inner = k.substring("requests[".length());
            String first = inner.substring(0, inner.indexOf(']'));
            if (first.matches("[0-9]+")) {
                requests.computeIfAbsent(e.getValue(), x -> new HashMap<>());
            } else {
                String rest = inner.substring(first.length() + 1);
                Map<String, String> args = requests.computeIfAbsent(first, x -> new HashMap<>());
                if (rest.startsWith("[")) args.put(rest.substring(1, rest.indexOf(']')), e.getValue());
            }
        }
        JSONObject out = ok();
        for (Map.Entry<String, Map<String, String>> r : requests.entrySet()) {
            out.put(r.getKey(), part(account, r.getKey(), r.getValue()));
        }
        for (String after : new String[]{"account", "balance"}) if (out.has(after)) out.put(after, part(account, after, requests.get(after)));
        return out;
    }

    private JSONObject part(JSONObject account, String name, Map<String, String> args) throws JSONException {
        JSONObject config = state.getJSONObject("config");
        switch (name) {
            case "account":
            case "account_details": return ok().put("results", accountView(account));
            case "balance":
                return ok().put("results", new JSONObject().put("balance", account.getLong("balance"))
                        .put("balance_str", money(account.getLong("balance"))));
            case "products": return ok().put("results", state.getJSONArray("products"));
            case "main_page": return ok().put("results", state.getJSONArray("main_page"));
            case "regional": return ok().put("results", state.getJSONArray("regional"));
            case "payments": return ok().put("results", state.getJSONArray("payments"));
            case "config": return ok().put("results", config);
            case "product_layout": return ok().put("result", config.getString("product_layout"));
            case "max_cart_item": return ok().put("result", config.getInt("max_cart_item"));
            case "unread_notification_count": return ok().put("result", unread(account));
            case "navigation_menu": return ok().put("results", state.getJSONArray("navigation_menu"));
            case "account_menu": return ok().put("results", state.getJSONArray("account_menu"));
            case "settings": return settings(account, args);
            case "validators":
            case "faqs": return ok().put("results", state.getJSONArray(name));
            case "vouchers": {
                JSONArray all = state.getJSONArray("vouchers");
                JSONArray out = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("product_id").equals(args.get("product"))) out.put(voucherView(all.getJSONObject(i)));
                }
                return ok().put("results", out);
            }
            case "vouchers_by_id": {
                JSONArray out = new JSONArray();
                for (String id : args.getOrDefault("id", "").split(",")) {
                    JSONObject v = find(state.getJSONArray("vouchers"), "id", id);
                    if (v != null) out.put(voucherView(v));
                }
                return ok().put("results", out);
            }
            case "blog_category": {
                JSONArray categories = new JSONArray(state.getJSONArray("blog_category").toString());
                JSONArray posts = state.getJSONArray("blog");
                for (int i = 0; i < categories.length(); i++) {
                    String id = String.valueOf(categories.getJSONObject(i).getInt("id"));
                    int n = 0;
                    for (int j = 0; j < posts.length(); j++) {
                        JSONArray in = posts.getJSONObject(j).getJSONArray("category");
                        for (int k = 0; k < in.length(); k++) if (in.getString(k).equals(id)) n++;
                    }
                    categories.getJSONObject(i).put("total_posts", n);
                }
                return ok().put("results", categories);
            }
            case "blog": {
                JSONArray posts = state.getJSONArray("blog");
                if (args.containsKey("category")) posts = inCategory(posts, args.get("category"));
                if (!args.containsKey("id") && !args.containsKey("slug")) return page(posts, args.get("page"), 10);
                JSONObject post = args.containsKey("id") ? find(posts, "id", args.get("id")) : find(posts, "slug", args.get("slug"));
                return ok().put("results", post == null ? new JSONArray() : new JSONArray().put(post));
            }
            case "testimonial":
                return args.containsKey("transaction_id") ? testimonialFor(account, args.get("transaction_id"))
                        : page(state.getJSONArray("testimonials"), args.get("page"), 10);
            case "transactions": return transactions(account, args);
            case "product_details": return productDetails(args.get("id"));
            case "voucher_reviews": return voucherReviews(account, args);
            case "voucher_transactions": return voucherTransactions(account, args);
            case "shipping_costs": return shippingCosts(args);
            case "coupon": return coupons(account, args);
            case "customer_info": return customerInfo(args);
            case "transaction_details": {
                JSONObject t = ownTransaction(account, args.get("id"));
                return t == null ? fail("Transaksi tidak ditemukan.") : ok().put("results", transactionView(t));
            }
            case "send_money": return sendMoney(account, args);
            case "deposit_terms": return ok().put("results", state.getJSONObject("deposit_terms"));
            case "deposit_history": return page(mine(list("deposits"), account), args.get("page"), 10);
            case "deposit_details": {
                JSONObject d = find(mine(list("deposits"), account), "id", args.get("id"));
                return d == null ? fail("Deposit tidak ditemukan.") : ok().put("results", d);
            }
            case "balance_history": return balanceHistory(account, args);
            case "privacy_policy":
            case "tos": return ok().put("content", state.getJSONObject("pages").getString(name));
            case "splash_screen":
            case "popup":
                return state.getJSONObject("pages").has(name)
                        ? ok().put("results", state.getJSONObject("pages").getJSONObject(name))
                        : fail("Tidak ada " + name.replace('_', ' ') + ".");
            case "notifications": return page(notificationsView(account, args.getOrDefault("status", "2")), args.get("page"), 10);
            case "menu_list_page": {
                JSONObject page = find(list("menu_list_pages"), "id", args.get("id"));
                return page == null ? fail("Halaman tidak ditemukan.") : ok().put("results", page);
            }
            default: return fail("Permintaan tidak dikenal: " + name);
        }
    }

    private JSONObject deposit(JSONObject account, Map<String, String> form) throws JSONException {
        JSONObject terms = state.getJSONObject("deposit_terms");
        JSONObject payment = find(terms.getJSONArray("payments"), "id", form.getOrDefault("payment", ""));
        long amount = digits(form.get("amount"));
        long min = terms.getLong("min"), max = terms.getLong("max"), multiple = terms.getLong("multiple");
        String refused = !terms.getBoolean("allow_deposit") ? "Deposit sedang ditutup."
                : payment == null ? "Pembayaran tidak ditemukan."
                : amount < min || amount > max ? "Jumlah deposit minimal " + money(min) + " dan maksimal " + money(max) + "."
                : multiple > 0 && amount % multiple != 0 ? "Jumlah deposit harus kelipatan " + money(multiple) + "."
                : amount < payment.getLong("min") || (payment.getLong("max") > 0 && amount > payment.getLong("max"))
                ? "Jumlah deposit dengan " + payment.getString("name") + " di luar batasnya." : null;
        if (refused != null) return ok().put("status", false).put("message", refused);
        JSONArray all = list("deposits");
        int id = all.length() + 1;
        all.put(new JSONObject().put("id", id).put("username", account.getString("username")).put("invoice_id", "DEP" + id)
                .put("amount", amount).put("amount_str", money(amount)).put("payment_id", payment.getString("id"))
                .put("payment", payment.getString("name")).put("status", "UNPAID").put("date", now()));
        return ok().put("status", true).put("message", "Permintaan deposit dibuat.").put("results", new JSONObject().put("id", id));
    }

    /** Confirms (the stand-in takes the confirmation as the payment, crediting the balance) or cancels an unpaid deposit. */
    private JSONObject settleDeposit(JSONObject account, String id, boolean confirm) throws JSONException {
        JSONObject d = find(mine(list("deposits"), account), "id", String.valueOf(id));
        if (d == null) return fail("Deposit tidak ditemukan.");
        if (!d.getString("status").equals("UNPAID")) return fail("Deposit ini tidak lagi menunggu pembayaran.");
        d.put("status", confirm ? "SUKSES" : "BATAL");
        if (!confirm) return ok().put("message", "Deposit #" + id + " dibatalkan.");
        mutate(account, d.getLong("amount"), "Deposit #" + id + " via " + d.getString("payment"));
        return ok().put("message", "Pembayaran deposit #" + id + " telah dikonfirmasi.");
    }

    private JSONObject balanceHistory(JSONObject account, Map<String, String> args) throws JSONException {
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy");
        String from, to;
        try {
            from = args.containsKey("dari_tanggal") ? java.time.LocalDate.parse(args.get("dari_tanggal"), format).toString() : "";
            to = args.containsKey("ke_tanggal") ? java.time.LocalDate.parse(args.get("ke_tanggal"), format).toString() : "9999";
        } catch (java.time.format.DateTimeParseException e) {
            return fail("Tanggal tidak valid.");
        }
        JSONArray mutations = mine(list("mutations"), account);
        JSONArray out = new JSONArray();
        for (int i = 0; i < mutations.length(); i++) {
            JSONObject m = mutations.getJSONObject(i);
            String type = m.getString("type").equals("debit") ? "debet" : "kredit";
            String day = m.getString("date").substring(0, 10);
            if (args.getOrDefault("type", type).equals(type) && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                out.put(new JSONObject().put("id", m.getInt("id")).put("type", type).put("description", m.getString("note"))
                        .put("date", m.getString("date")).put("amount", m.getLong("amount"))
                        .put("amount_str", (type.equals("debet") ? "-" : "+") + money(m.getLong("amount")))
                        .put("balance", m.getLong("balance")).put("balance_str", money(m.getLong("balance"))));
            }
        }
        return page(out, args.get("page"), 10);
    }

    private JSONObject sendBalance(JSONObject account, Map<String, String> form) throws JSONException {
        String password = form.getOrDefault("user_password", "");
        JSONObject to = findAccount(form.getOrDefault("receiver", ""));
        long amount = digits(form.get("amount"));
        String note = form.getOrDefault("note", "").isEmpty() ? "" : " (" + form.get("note") + ")";
        if (!(password.isEmpty() ? account.getString("pin").equals(form.get("pin")) : account.getString("password").equals(password))) {
            return fail(password.isEmpty() ? "PIN yang Anda masukkan salah." : "Password yang Anda masukkan salah.");
        }
        if (to == null || to.getString("username").equals(account.getString("username"))) {
            return fail("Penerima " + form.getOrDefault("receiver", "") + " tidak ditemukan.");
        }
        if (amount <= 0) return fail("Jumlah tidak valid.");
        if (amount > account.getLong("balance")) return fail("Saldo Anda tidak mencukupi.");
        mutate(account, -amount, "Kirim saldo ke " + to.getString("username") + note);
        mutate(to, amount, "Terima saldo dari " + account.getString("username") + note);
        return ok().put("message", "Saldo " + money(amount) + " berhasil dikirim ke " + to.getString("name") + ".");
    }

    private JSONObject convertPulsa(JSONObject account, Map<String, String> form) throws JSONException {
        JSONObject config = state.getJSONObject("convert_pulsa");
        String phone = form.getOrDefault("phone", "");
        long amount = digits(form.get("amount"));
        if (!phone.matches("0[0-9]{8,14}")) return fail("Nomor HP tidak valid.");
        if (amount < config.getLong("min")) return fail("Jumlah pulsa minimal " + money(config.getLong("min")) + ".");
        long credit = amount * config.getLong("rate") / 100;
        list("convert_pulsa_history").put(new JSONObject().put("username", account.getString("username")).put("phone", phone)
                .put("amount", amount).put("credit", credit).put("date", now()));
        return ok().put("message", "Konversi pulsa " + money(amount) + " dari " + phone + " diterima. Saldo " + money(credit)
                + " (" + config.getLong("rate") + "%) akan ditambahkan setelah pulsa kami terima.");
    }

    private JSONObject sendMoney(JSONObject account, Map<String, String> args) throws JSONException {
        JSONObject config = state.getJSONObject("send_money");
        String action = args.getOrDefault("action", "");
        JSONArray records = mine(list("send_money_history"), account);
        if (!account.getString("status").equals("active")) {
            return fail("Akun berstatus " + account.getString("status") + " belum dapat memakai Kirim Uang. Silakan verifikasi akun Anda.");
        }
        if (action.equals("get")) return ok().put("results", config);
        if (action.equals("history")) return page(records, args.get("page"), 10);
        if (action.equals("print")) {
            JSONObject r = find(records, "id", args.get("id"));
            if (r == null) return fail("Transaksi tidak ditemukan.");
            String[][] rows = {{"Tanggal", r.getString("date")}, {"Bank", r.getString("bank_name")},
                    {"No. Rekening", r.getString("account_number")}, {"Nama", r.getString("account_name")},
                    {"Jumlah", "{AMOUNT}"}, {"Biaya", "{FEE}"}, {"Total", "{TOTAL_AMOUNT}"}, {"Status", r.getString("status")}};
            JSONArray body = new JSONArray();
            for (String[] row : rows) body.put(new JSONArray().put(row[0]).put(row[1]));
            return ok().put("results", new JSONObject().put("header", "BUKTI KIRIM UANG #" + r.getInt("id")).put("body", body)
                    .put("footer", "Terima kasih"));
        }
        if (!action.equals("check") && !action.equals("send")) return fail("Permintaan kirim uang tidak dikenal: " + action);
        JSONObject bank = config.getJSONObject("banks").optJSONObject(args.getOrDefault("bank", ""));
        long amount = digits(args.get("amount"));
        if (bank == null || !bank.getString("status").equals("OPERATIONAL")) return fail("Bank tujuan tidak tersedia.");
        long fee = config.getLong("fee") + bank.getLong("fee");
        if (amount < config.getLong("min") || amount > config.getLong("max")) {
            return fail("Jumlah transfer minimal " + money(config.getLong("min")) + " dan maksimal " + money(config.getLong("max")) + ".");
        }
        if (amount + fee > account.getLong("balance")) return fail("Saldo tidak mencukupi. Total yang dibutuhkan " + money(amount + fee) + ".");
        JSONObject holder = null;
        JSONArray holders = state.getJSONArray("bank_accounts");
        for (int i = 0; i < holders.length(); i++) {
            JSONObject h = holders.getJSONObject(i);
            if (h.getString("bank").equals(args.get("bank")) && h.getString("number").equals(args.get("account_number"))) holder = h;
        }
        String name = holder == null ? "INVALID_ACCOUNT_NUMBER" : holder.getString("name");
        if (action.equals("check")) {
            return ok().put("results", new JSONObject().put("account_name", args.containsKey("get_account_inquiry") ? name : ""));
        }
        if (!account.getString("password").equals(args.get("password"))) return fail("Password yang Anda masukkan salah.");
        if (holder == null) return fail("Nomor rekening tidak valid.");
        JSONArray all = list("send_money_history");
        int id = all.length() + 1;
        String branch = args.getOrDefault("branch", "");
        mutate(account, -(amount + fee), "Kirim uang ke " + bank.getString("name") + " " + holder.getString("number") + " a.n. " + name);
        all.put(new JSONObject().put("id", id).put("username", account.getString("username")).put("amount", amount)
                .put("amount_str", money(amount)).put("bank_code", args.get("bank")).put("bank_name", bank.getString("name"))
                .put("branch_code", branch).put("branch_city", config.getJSONObject("branches").optString(branch, ""))
                .put("account_number", holder.getString("number")).put("account_name", name).put("fee", fee)
                .put("fee_str", money(fee)).put("receipt", "").put("status", "DONE").put("date", now())
                .put("short_time", now().substring(11, 16)));
        return ok().put("results", new JSONObject().put("id", id)
                .put("message", "Kirim uang " + money(amount) + " ke " + name + " berhasil."));
    }

    /** The account's records of a state list, newest first. */
    private static JSONArray mine(JSONArray all, JSONObject account) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getString("username").equalsIgnoreCase(account.getString("username"))) out.put(all.get(i));
        }
        return out;
    }

    private static long digits(String value) {
        return value != null && value.matches("[0-9]{1,15}") ? Long.parseLong(value) : 0;
    }

    private int unread(JSONObject account) throws JSONException {
        JSONArray all = state.getJSONArray("notifications");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getString("username").equalsIgnoreCase(account.getString("username")) && !o.getBoolean("read")) n++;
        }
        return n;
    }

    private JSONArray inCategory(JSONArray posts, String slug) throws JSONException {
        JSONObject category = find(state.getJSONArray("blog_category"), "slug", slug);
        JSONArray out = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            JSONArray in = posts.getJSONObject(i).getJSONArray("category");
            boolean match = category == null && "uncategorized".equals(slug) && in.length() == 0;
            for (int k = 0; category != null && k < in.length(); k++) match |= in.getString(k).equals(String.valueOf(category.get("id")));
            if (match) out.put(posts.get(i));
        }
        return out;
    }

    private JSONArray notificationsView(JSONObject account, String status) throws JSONException {
        JSONArray all = list("notifications");
        JSONArray out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject o = all.getJSONObject(i);
            boolean read = o.getBoolean("read");
            if (!o.getString("username").equalsIgnoreCase(account.getString("username"))
                    || (status.equals("0") && read) || (status.equals("1") && !read)) continue;
            out.put(new JSONObject().put("id", o.getInt("id")).put("title", o.getString("title")).put("message", o.getString("message"))
                    .put("link", o.optString("link", "")).put("is_already_read", read).put("is_feedback", o.optBoolean("is_feedback"))
                    .put("is_for_admin", false).put("date", o.optString("date", now())));
        }
        return out;
    }

    private JSONObject markRead(JSONObject account, String id) throws JSONException {
        JSONArray all = list("notifications");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getString("username").equalsIgnoreCase(account.getString("username")) && (id == null || id.equals(String.valueOf(o.get("id"))))) {
                o.put("read", true);
                n++;
            }
        }
        return id != null && n == 0 ? fail("Notifikasi tidak ditemukan.") : ok().put("message", n + " notifikasi ditandai sudah dibaca.");
    }

    private JSONObject deleteNotifications(JSONObject account, boolean all) throws JSONException {
        JSONArray list = list("notifications");
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject o = list.getJSONObject(i);
            if (o.getString("username").equalsIgnoreCase(account.getString("username")) && (all || o.getBoolean("read"))) list.remove(i);
        }
        return ok().put("message", "Notifikasi telah dihapus.");
    }

    private JSONObject sendFeedback(JSONObject account, String message) throws JSONException {
        if (message.isEmpty()) return fail("Pesan tidak boleh kosong.");
        list("feedbacks").put(new JSONObject().put("username", account.getString("username")).put("message", message).put("date", now()));
        return ok().put("message", "Pesan Anda telah terkirim, kami akan segera membalasnya.");
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).get(key)).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject page(JSONArray all, String page, int size) throws JSONException {
        int p = page == null ? 1 : Math.max(1, Integer.parseInt(page));
        JSONArray out = new JSONArray();
        for (int i = (p - 1) * size; i < Math.min(all.length(), p * size); i++) out.put(all.get(i));
        return ok().put("pages", (all.length() + size - 1) / size).put("results", out);
    }

    private JSONObject voucherView(JSONObject v) throws JSONException {
        return new JSONObject(v.toString()).put("price_str", money(v.getLong("price")))
                .put("image_thumbnail", baseUrl() + v.getString("image_thumbnail"));
    }

    public static String money(long amount) {
        return "Rp " + NumberFormat.getIntegerInstance(new Locale("in", "ID")).format(amount);
    }

    private JSONObject accountView(JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.getInt("id")).put("username", a.getString("username"))
                .put("name", a.getString("name")).put("email", a.getString("email")).put("gender", a.getString("gender"))
                .put("phone", a.getString("phone")).put("address", a.getString("address"))
                .put("balance", a.getLong("balance")).put("balance_str", money(a.getLong("balance")))
                .put("status", a.getString("status")).put("type", a.getString("type"))
                .put("total_trx", a.optInt("total_trx")).put("reg_date", a.getString("reg_date"))
                .put("data", new JSONObject().put("phone_verified", verified(a, "phone"))
                        .put("email_verified", verified(a, "email")).put("ktp_verified", verified(a, "ktp"))
                        .put("otp", a.getString("otp").isEmpty() ? "none" : a.getString("otp")).put("login_notify", a.optBoolean("login_notify"))
                        .put("order_verify_password", a.optBoolean("order_verify_password")));
    }

    private static boolean verified(JSONObject a, String kind) throws JSONException {
        return a.optBoolean(kind + "_verified", !kind.equals("ktp") && a.getBoolean("verified"));
    }

    private JSONObject verifications(JSONObject a) throws JSONException {
        JSONObject all = new JSONObject()
                .put("phone", new JSONObject().put("data", a.getString("phone")).put("verified", verified(a, "phone")))
                .put("email", new JSONObject().put("data", a.getString("email")).put("verified", verified(a, "email")))
                .put("ktp", new JSONObject().put("data", a.optString("nik")).put("verified", verified(a, "ktp")));
        return new JSONObject().put("required", state.getJSONObject("verification_required")).put("verifications", all);
    }

    private void markVerified(JSONObject a, String kind) throws JSONException {
        a.put(kind + "_verified", true);
        JSONObject required = state.getJSONObject("verification_required");
        boolean all = true;
        for (String k : new String[] {"phone", "email", "ktp"}) all &= !required.getBoolean(k) || verified(a, k);
        a.put("verified", all);
    }

    /** Sends a code of n digits to the account's e-mail (or to another address) and keeps it under key. */
    private String sendCode(String key, String to, int n, String subject) throws JSONException {
        String code = String.format(Locale.ROOT, "%0" + n + "d", random.nextInt((int) Math.pow(10, n)));
        pendingOtp.put(key, code);
        list("outbox").put(new JSONObject().put("to", to).put("subject", subject).put("code", code));
        return code;
    }

    private JSONObject verifyContact(JSONObject a, String kind, Map<String, String> form) throws JSONException {
        String to = form.getOrDefault(kind, "").trim();
        boolean phone = kind.equals("phone");
        if (phone ? !to.matches("0[0-9]{8,14}") : !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(phone ? "Nomor HP tidak valid." : "Alamat email tidak valid.");
        }
        JSONObject other = findAccount(to);
        if (other != null && other != a) return fail(to + " sudah dipakai akun lain.");
        String key = "verify-" + kind + ":" + a.getString("username").toLowerCase(Locale.ROOT);
        if (!form.containsKey("code")) {
            sendCode(key, to, 5, "Kode verifikasi");
            a.put("pending_" + kind, to);
            return ok().put("message", "Kode verifikasi telah dikirim ke " + to + ".");
        }
        if (!to.equals(a.optString("pending_" + kind)) || !form.get("code").equals(pendingOtp.get(key))) {
            return fail("Kode verifikasi salah.");
        }
        pendingOtp.remove(key);
        a.remove("pending_" + kind);
        a.put(kind, to);
        markVerified(a, kind);
        return ok().put("message", (phone ? "Nomor HP " : "Email ") + to + " berhasil diverifikasi.");
    }

    private JSONObject verifyKtp(JSONObject a, Map<String, String> form) throws JSONException {
        String nik = form.getOrDefault("nik", "").trim();
        if (!nik.matches("[0-9]{16}")) return fail("NIK harus 16 angka.");
        try {
            if (java.util.Base64.getMimeDecoder().decode(form.getOrDefault("image", "")).length == 0) return fail("Foto KTP kosong.");
        } catch (IllegalArgumentException e) {
            return fail("Foto KTP tidak terbaca.");
        }
        a.put("nik", nik);
        markVerified(a, "ktp");
        return ok().put("message", "KTP dengan NIK " + nik + " berhasil diverifikasi.");
    }

    private JSONObject changePassword(JSONObject a, Map<String, String> form) throws JSONException {
        String current = form.getOrDefault("current_password", "");
        String next = form.getOrDefault("new_password", "");
        if (!a.getString("password").equals(current)) return fail("Password saat ini salah.");
        if (next.length() < 6) return fail("Password minimal 6 karakter.");
        if (next.equals(current)) return fail("Password baru harus berbeda dari password saat ini.");
        a.put("password", next);
        return ok().put("message", "Password berhasil diubah.");
    }

    private JSONObject changePin(JSONObject a, Map<String, String> form) throws JSONException {
        String pin = form.getOrDefault("new_pin", "");
        String old = form.getOrDefault("old_pin", "");
        String otp = form.getOrDefault("otp_code", "");
        String key = "change-pin:" + a.getString("username").toLowerCase(Locale.ROOT);
        if (!pin.matches("[0-9]{4,6}")) return fail("PIN harus 4 sampai 6 angka.");
        if (!old.isEmpty()) {
            if (!old.equals(a.getString("pin"))) return fail("PIN lama salah.");
        } else if (otp.isEmpty()) {
            String to = a.getString("otp").equals("sms") ? a.getString("phone") : a.getString("email");
            sendCode(key, to, state.getJSONObject("config").getInt("max_pin_length"), "Kode OTP ubah PIN");
            return ok().put("otp", true).put("message", "Kode OTP telah dikirim ke " + to + ".");
        } else if (!otp.equals(pendingOtp.get(key))) {
            return fail("Kode OTP salah.");
        }
        pendingOtp.remove(key);
        a.put("pin", pin);
        return ok().put("message", "PIN berhasil diubah.");
    }

    private JSONObject updateProfile(JSONObject a, Map<String, String> form) throws JSONException {
        String name = form.getOrDefault("nama", "").trim();
        String gender = form.getOrDefault("jenis_kelamin", "");
        String address = form.getOrDefault("alamat", "").trim();
        String phone = form.getOrDefault("nomor_hp", "").trim();
        if (name.length() < 3 || name.length() > 32) return fail("Nama harus 3 sampai 32 karakter.");
        if (!gender.equals("male") && !gender.equals("female")) return fail("Jenis kelamin tidak valid.");
        if (address.length() < 3) return fail("Alamat tidak boleh kosong.");
        if (!phone.matches("0[0-9]{8,14}")) return fail("Nomor HP tidak valid.");
        JSONObject other = findAccount(phone);
        if (other != null && other != a) return fail("Nomor HP " + phone + " sudah dipakai akun lain.");
        a.put("name", name).put("gender", gender).put("address", address).put("phone", phone);
        return ok().put("message", "Profil berhasil diperbarui.");
    }

    private JSONObject updateSecurity(JSONObject a, Map<String, String> form) throws JSONException {
        String otp = form.getOrDefault("otp", "");
        if (!otp.equals("email") && !otp.equals("sms") && !otp.equals("none")) return fail("Metode OTP tidak dikenal: " + otp);
        a.put("otp", otp.equals("none") ? "" : otp).put("login_notify", "1".equals(form.get("login_notify")))
                .put("order_verify_password", "yes".equals(form.get("password_verify")));
        return ok().put("message", "Pengaturan keamanan disimpan.");
    }

    /** The settings sections of state "settings", each item showing the account's saved value as its defaultValue. */
    private JSONObject settings(JSONObject a, Map<String, String> args) throws JSONException {
        if (!a.has("settings")) a.put("settings", new JSONObject());
        JSONObject values = a.getJSONObject("settings");
        JSONArray sections = new JSONArray(state.getJSONArray("settings").toString());
        JSONObject target = null;
        for (int i = 0; i < sections.length(); i++) {
            JSONArray items = sections.get(i) instanceof JSONObject ? sections.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (item.getString("key").equals(args.get("key"))) target = item;
                if (values.has(item.getString("key"))) {
                    Object v = values.get(item.getString("key"));
                    item.put("defaultValue", item.getString("type").matches("switch|checkbox") ? Boolean.valueOf(v.toString()) : v);
                }
            }
        }
        if (!"set".equals(args.get("action"))) return ok().put("results", sections);
        if (target == null || !target.getBoolean("enable")) return fail("Pengaturan tidak dikenal: " + args.get("key"));
        if (target.optBoolean("pinVerification") && !a.getString("pin").equals(args.get("pin"))) {
            return fail("PIN yang Anda masukkan salah.");
        }
        String value = args.getOrDefault("value", "");
        java.util.Set<String> allowed = new java.util.HashSet<>();
        JSONArray options = target.optJSONArray("items");
        for (int i = 0; options != null && i < options.length(); i++) allowed.add(options.getJSONObject(i).getString("value"));
        String type = target.getString("type");
        boolean valid = type.matches("switch|checkbox") ? value.matches("true|false")
                : type.equals("multiSelectList") ? value.isEmpty() || allowed.containsAll(java.util.Arrays.asList(value.split(",")))
                : !type.matches("dropDown|list") || allowed.contains(value);
        if (!valid) return fail("Nilai \"" + value + "\" tidak valid untuk " + target.getString("title") + ".");
        values.put(target.getString("key"), value);
        args.remove("action");
        return settings(a, args).put("message", target.getString("title") + " disimpan.");
    }

    /** The state's list of that name, made empty the first time. */
    public JSONArray list(String name) throws JSONException {
        if (!state.has(name)) state.put(name, new JSONArray());
        return state.getJSONArray(name);
    }

    /** Changes an account's balance and keeps the change as a mutation that the balance screens list. */
    public JSONObject mutate(JSONObject account, long delta, String note) throws JSONException {
        long balance = account.getLong("balance") + delta;
        account.put("balance", balance);
        JSONArray mutations = list("mutations");
        JSONObject m = new JSONObject().put("id", mutations.length() + 1).put("username", account.getString("username"))
                .put("type", delta < 0 ? "debit" : "credit").put("amount", Math.abs(delta)).put("balance", balance)
                .put("note", note).put("date", now());
        mutations.put(m);
        return m;
    }

    /** Records an order as a transaction of the account, in the shape the transaction screens read. */
    public JSONObject recordTransaction(JSONObject account, JSONObject voucher, String phone, String customerId,
                                        int quantity, String paymentId, long price, String status) throws JSONException {
        JSONArray all = list("transactions");
        JSONObject payment = find(state.getJSONArray("payments"), "id", paymentId);
        JSONObject product = find(state.getJSONArray("products"), "id", voucher.getString("product_id"));
        JSONObject t = new JSONObject().put("id", all.length() + 1).put("username", account.getString("username"))
                .put("payment", new JSONObject().put("id", paymentId).put("name", payment == null ? paymentId : payment.getString("name")).put("logo", ""))
                .put("product", new JSONObject().put("id", product.getString("id")).put("name", product.getString("name")))
                .put("provider", voucher.getJSONObject("provider"))
                .put("voucher", new JSONObject().put("id", voucher.getInt("id")).put("name", voucher.getString("name")).put("code", voucher.getString("code")))
                .put("price", price).put("income", 0).put("price_str", money(price)).put("phone", phone).put("customer_id", customerId)
                .put("quantity", quantity).put("status", status).put("sn", "").put("date", now());
        all.put(t);
        return t;
    }

    /** The transaction statuses the tabs ask for (ok, ip, wp, cl), with their label and the flag the app reads. */
    private static final String[][] STATUSES = {{"ok", "Sukses", "is_success"}, {"ip", "Dalam Proses", "is_in_process"},
            {"wp", "Menunggu Pembayaran", "is_waiting_payment"}, {"cl", "Dibatalkan", "is_cancelled"}};

    private JSONObject transactionView(JSONObject t) throws JSONException {
        String code = t.getString("status");
        JSONObject view = new JSONObject(t.toString());
        for (String[] s : STATUSES) {
            view.put(s[2], s[0].equals(code));
            if (s[0].equals(code)) view.put("status", s[1]);
        }
        if (t.has("content_details")) return view;
        JSONObject copy = new JSONObject().put("copy", true);
        JSONArray rows = new JSONArray().put(new JSONArray().put("Tanggal").put(t.getString("date")))
                .put(new JSONArray().put("ID Transaksi").put(String.valueOf(t.get("id"))).put(copy))
                .put(new JSONArray().put("Produk").put(t.getJSONObject("voucher").getString("name")))
                .put(new JSONArray().put("Nomor HP").put(t.getString("phone")).put(copy));
        if (!t.getString("customer_id").isEmpty()) rows.put(new JSONArray().put("ID Pelanggan").put(t.getString("customer_id")).put(copy));
        rows.put(new JSONArray().put("Pembayaran").put(t.getJSONObject("payment").getString("name"))).put(new JSONArray().put("Status").put(view.getString("status")));
        if (!t.getString("sn").isEmpty()) rows.put(new JSONArray().put("SN/Ref").put(t.getString("sn")).put(copy));
        return view.put("content_details", rows.put(new JSONArray().put("Harga").put("{HARGA}")));
    }

    private JSONObject ownTransaction(JSONObject account, String id) throws JSONException {
        JSONObject t = find(list("transactions"), "id", String.valueOf(id));
        return t != null && t.getString("username").equalsIgnoreCase(account.getString("username")) ? t : null;
    }

    /** The account's transactions, newest first, by product, status, number or id, and dates (dd-MM-yyyy). */
    private JSONObject transactions(JSONObject account, Map<String, String> args) throws JSONException {
        java.time.format.DateTimeFormatter dmy = java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy");
        String from = args.containsKey("dari_tanggal") ? java.time.LocalDate.parse(args.get("dari_tanggal"), dmy).toString() : "";
        String to = args.containsKey("ke_tanggal") ? java.time.LocalDate.parse(args.get("ke_tanggal"), dmy).toString() : "9999";
        String sid = args.getOrDefault("sid", "");
        JSONArray all = list("transactions");
        JSONArray out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            String day = t.getString("date").substring(0, 10);
            if (t.getString("username").equalsIgnoreCase(account.getString("username"))
                    && (!args.containsKey("produk") || t.getJSONObject("product").getString("id").equals(args.get("produk")))
                    && (!args.containsKey("status") || t.getString("status").equals(args.get("status")))
                    && (sid.isEmpty() || String.valueOf(t.get("id")).equals(sid) || t.getString("phone").contains(sid) || t.getString("customer_id").contains(sid))
                    && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                out.put(transactionView(t));
            }
        }
        return page(out, args.get("page"), 10);
    }

    /** Whether the transaction may still get a testimonial: once, and only after it succeeded. */
    private JSONObject testimonialFor(JSONObject account, String id) throws JSONException {
        JSONObject t = ownTransaction(account, id);
        if (t == null || !t.getString("status").equals("ok")) return fail("Testimoni hanya untuk transaksi sukses.");
        return t.has("testimonial") ? fail("Anda sudah memberi testimoni untuk transaksi ini.") : ok().put("results", new JSONObject().put("transaction_id", t.getInt("id")));
    }

    private JSONObject changeTransaction(JSONObject account, String name, Map<String, String> form) throws JSONException {
        JSONObject t = ownTransaction(account, form.get("id"));
        if (t == null) return fail("Transaksi tidak ditemukan.");
        switch (name) {
            case "update-selling-price": {
                String price = form.getOrDefault("harga_jual", "");
                if (!price.matches("[0-9]{1,12}")) return fail("Harga jual tidak valid.");
                t.put("harga_jual", Long.parseLong(price)).put("harga_jual_status", form.getOrDefault("harga_jual_status", ""));
                return ok().put("message", "Harga jual disimpan.");
            }
            case "send-testimonial": {
                JSONObject allowed = testimonialFor(account, form.get("id"));
                String message = form.getOrDefault("message", "").trim();
                if (!allowed.getBoolean("success")) return allowed;
                if (message.length() < 5) return fail("Testimoni minimal 5 karakter.");
                String phone = account.getString("phone");
                JSONObject testimonial = new JSONObject().put("is_user", true).put("name", account.getString("name"))
                        .put("phone", phone.substring(0, 4) + "****" + phone.substring(phone.length() - 4)).put("message", message).put("date", now().substring(0, 16));
                JSONArray all = state.getJSONArray("testimonials");
                for (int i = all.length(); i > 0; i--) all.put(i, all.get(i - 1));
                all.put(0, testimonial);
                t.put("testimonial", message);
                return ok().put("message", "Terima kasih atas testimoni Anda.");
            }
            default: {
                if (!t.getString("status").equals("wp")) return fail("Transaksi ini tidak menunggu pembayaran.");
                t.put("status", name.equals("cancel-transaction") ? "cl" : "ip");
                return ok().put("message", name.equals("cancel-transaction") ? "Transaksi dibatalkan." : "Konfirmasi pembayaran diterima, transaksi segera diproses.");
            }
        }
    }

    private JSONObject productDetails(String id) throws JSONException {
        JSONObject v = find(state.getJSONArray("vouchers"), "id", id);
        if (v == null) return fail("Produk tidak ditemukan.");
        JSONArray images = new JSONArray();
        for (String image : v.optString("images", v.getString("image_thumbnail")).split(",")) images.put(baseUrl() + image);
        int sold = 0;
        for (int i = 0; i < list("transactions").length(); i++) {
            if (list("transactions").getJSONObject(i).getJSONObject("voucher").getInt("id") == v.getInt("id")) sold++;
        }
        return ok().put("results", voucherView(v).put("shipping_from", v.optString("shipping_from", "")).put("images", images)
                .put("total_transactions", sold).put("total_reviews", reviewsOf(v.getInt("id")).length()));
    }

    private JSONArray reviewsOf(int voucherId) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list("voucher_reviews").length(); i++) {
            if (list("voucher_reviews").getJSONObject(i).getInt("voucher_id") == voucherId) out.put(list("voucher_reviews").getJSONObject(i));
        }
        return out;
    }

    private JSONObject voucherReviews(JSONObject account, Map<String, String> args) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray reviews = reviewsOf(Integer.parseInt(args.getOrDefault("id", "0")));
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject r = reviews.getJSONObject(i);
            out.put(new JSONObject().put("is_user", r.getString("username").equalsIgnoreCase(account.getString("username")))
                    .put("name", r.getString("name")).put("phone", masked(r.getString("phone"))).put("message", r.getString("message"))
                    .put("date", r.getString("date")));
        }
        return page(out, args.get("page"), 10);
    }

    /** The sales of a voucher, newest first, with the buyers' numbers masked. */
    private JSONObject voucherTransactions(JSONObject account, Map<String, String> args) throws JSONException {
        JSONArray all = list("transactions");
        JSONArray out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            if (!String.valueOf(t.getJSONObject("voucher").getInt("id")).equals(args.get("id"))) continue;
            JSONObject buyer = findAccount(t.getString("username"));
            out.put(new JSONObject().put("is_user", t.getString("username").equalsIgnoreCase(account.getString("username")))
                    .put("name", buyer == null ? t.getString("username") : buyer.getString("name")).put("phone", masked(t.getString("phone")))
                    .put("customer_id", masked(t.getString("customer_id"))).put("date", t.getString("date")));
        }
        return page(out, args.get("page"), 10);
    }

    static String masked(String number) {
        return number.length() < 8 ? number : number.substring(0, 4) + "****" + number.substring(number.length() - 4);
    }

    /** Each courier's cost to send quantity x the voucher's weight (per started kg) from its city to the address. */
    private JSONObject shippingCosts(Map<String, String> args) throws JSONException {
        JSONObject v = find(state.getJSONArray("vouchers"), "id", args.get("voucher_id"));
        if (v == null || v.getInt("shipping") == 0) return fail("Produk ini tidak dikirim.");
        JSONObject province = find(state.getJSONArray("regional"), "id", args.getOrDefault("province_id", ""));
        if (province == null || find(province.getJSONArray("cities"), "id", args.getOrDefault("city_id", "")) == null) {
            return fail("Alamat pengiriman tidak dikenal.");
        }
        int quantity = Integer.parseInt(args.getOrDefault("quantity", "1"));
        long price = v.getLong("price") * quantity;
        JSONArray out = new JSONArray();
        JSONArray couriers = state.getJSONArray("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject c = couriers.getJSONObject(i);
            long cost = courierCost(v, quantity, province, c);
            out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("cost", cost)
                    .put("cost_str", money(cost)).put("etd", c.getString("etd")).put("payment_amount", price + cost)
                    .put("payment_amount_str", money(price + cost)));
        }
        return ok().put("results", out);
    }

    private long courierCost(JSONObject v, int quantity, JSONObject province, JSONObject courier) throws JSONException {
        long kg = Math.max(1, (v.getLong("weight") * quantity + 999) / 1000);
        boolean local = find(province.getJSONArray("cities"), "name", v.optString("shipping_from")) != null;
        return (courier.getLong("base") + courier.getLong("per_kg") * (kg - 1)) * (local ? 1 : 2);
    }

    private boolean couponFits(JSONObject account, JSONObject c, JSONObject v, long price) throws JSONException {
        JSONArray used = c.optJSONArray("used_by");
        for (int i = 0; used != null && i < used.length(); i++) if (used.getString(i).equalsIgnoreCase(account.getString("username"))) return false;
        return c.getString("product").equals(v.getString("product_id")) && price >= c.getLong("min_price");
    }

    private JSONObject coupons(JSONObject account, Map<String, String> args) throws JSONException {
        JSONObject v = find(state.getJSONArray("vouchers"), "id", args.get("voucher_id"));
        if (v == null) return fail("Produk tidak ditemukan.");
        long price = v.getLong("price") * Integer.parseInt(args.getOrDefault("quantity", "1"));
        JSONArray out = new JSONArray();
        JSONArray all = state.getJSONArray("coupons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            out.put(new JSONObject().put("code", c.getString("code")).put("ref_id", c.getString("ref_id")).put("name", c.getString("name"))
                    .put("description", c.getString("description")).put("enabled", couponFits(account, c, v, price)));
        }
        return ok().put("results", out);
    }

    /** The registered owner of a meter or customer number, for the check in the order details. */
    private JSONObject customerInfo(Map<String, String> args) throws JSONException {
        if (!"check".equals(args.get("action"))) return fail("Permintaan cek tidak dikenal.");
        String number = args.getOrDefault("customer_id", "").isEmpty() ? args.getOrDefault("phone_number", "") : args.get("customer_id");
        JSONObject c = find(state.getJSONArray("customers"), "id", number);
        if (c == null) return fail("Nomor " + number + " tidak terdaftar.");
        return ok().put("results", new JSONArray().put(new JSONArray().put("Nama").put(c.getString("name")))
                .put(new JSONArray().put("Tarif/Daya").put(c.getString("tariff"))));
    }

    private JSONObject unpaidBill(String customerId) throws JSONException {
        JSONArray bills = state.getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            if (b.getString("customer_id").equals(customerId) && !b.getBoolean("paid")) return b;
        }
        return null;
    }

    /** Places an order: checks it, prices it (bill, courier, coupon), pays it from the balance or leaves it waiting. */
    private JSONObject order(JSONObject account, Map<String, String> form) throws JSONException {
        JSONObject v = find(state.getJSONArray("vouchers"), "id", form.getOrDefault("voucher_id", ""));
        if (v == null) return fail("Produk tidak ditemukan.");
        if (v.getInt("status") != 1) return fail(v.getString("name") + " sedang gangguan.");
        JSONObject product = find(state.getJSONArray("products"), "id", v.getString("product_id"));
        String customerId = form.getOrDefault("id_plgn", "");
        String phone = form.getOrDefault("phone", "");
        String amount = form.getOrDefault("quantity", "1");
        int quantity = amount.matches("[0-9]{1,4}") ? Integer.parseInt(amount) : 0;
        if (quantity < v.getInt("min_qty") || quantity > v.getInt("max_qty")) {
            return fail("Jumlah harus " + v.getInt("min_qty") + " sampai " + v.getInt("max_qty") + ".");
        }
        JSONObject labels = product.getJSONObject("labels");
        if (labels.has("customer_id") && v.getInt("shipping") == 0 && customerId.isEmpty()) return fail(labels.getString("customer_id") + " wajib diisi.");
        if (!phone.matches("0[0-9]{8,14}")) return fail("Nomor HP tidak valid.");
        long price = v.getLong("price") * quantity;
        JSONObject bill = null;
        if (v.optBoolean("bill")) {
            bill = unpaidBill(customerId);
            if (bill == null) return fail("Tidak ada tagihan untuk " + customerId + ".");
            price += bill.getLong("amount");
        }
        JSONObject shipping = null;
        if (v.getInt("shipping") != 0) {
            JSONObject province = find(state.getJSONArray("regional"), "id", form.getOrDefault("shipping[province_id]", ""));
            JSONObject city = province == null ? null : find(province.getJSONArray("cities"), "id", form.getOrDefault("shipping[city_id]", ""));
            JSONObject courier = find(state.getJSONArray("couriers"), "id", form.getOrDefault("shipping[courier_id]", ""));
            if (city == null || courier == null) return fail("Pilih alamat pengiriman dan kurir.");
            long cost = courierCost(v, quantity, province, courier);
            price += cost;
            JSONObject from = null;
            for (int i = 0; i < state.getJSONArray("regional").length() && from == null; i++) {
                JSONObject p = state.getJSONArray("regional").getJSONObject(i);
                JSONObject c = find(p.getJSONArray("cities"), "name", v.optString("shipping_from"));
                if (c != null) from = new JSONObject().put("province_id", p.getInt("id")).put("province", p.getString("name")).put("city_id", c.getInt("id")).put("city", c.getString("name"));
            }
            shipping = new JSONObject().put("from", from).put("to", new JSONObject().put("name", form.getOrDefault("shipping[name]", ""))
                    .put("phone", form.getOrDefault("shipping[phone]", "")).put("province_id", province.getInt("id")).put("province", province.getString("name"))
                    .put("city_id", city.getInt("id")).put("city", city.getString("name")).put("postal_code", form.getOrDefault("shipping[postal_code]", ""))
                    .put("address", form.getOrDefault("shipping[address]", "")))
                    .put("courier", new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name")).put("cost", money(cost)).put("etd", courier.getString("etd")))
                    .put("awb_number", "").put("delivery_status", "Menunggu pengiriman");
        }
        JSONObject coupon = null;
        if (!form.getOrDefault("coupon_code", "").isEmpty()) {
            coupon = find(state.getJSONArray("coupons"), "code", form.get("coupon_code").toUpperCase(Locale.ROOT));
            if (coupon == null || !couponFits(account, coupon, v, v.getLong("price") * quantity)) return fail("Kupon " + form.get("coupon_code") + " tidak berlaku.");
            price = Math.max(0, price - coupon.getLong("discount"));
        }
        String payment = form.getOrDefault("payment", "");
        if (find(state.getJSONArray("payments"), "id", payment) == null) return fail("Metode pembayaran tidak dikenal.");
        boolean byBalance = payment.equals("balance");
        if (byBalance && account.getLong("balance") < price) return fail("Saldo Anda tidak mencukupi untuk transaksi ini.");
        if (byBalance && price > 0) mutate(account, -price, "Pembelian " + v.getString("name") + " " + (customerId.isEmpty() ? phone : customerId));
        JSONObject t = recordTransaction(account, v, phone, customerId, quantity, payment, price, byBalance ? "ok" : "wp");
        if (coupon != null) {
            coupon.put("used_by", coupon.optJSONArray("used_by") == null ? new JSONArray() : coupon.getJSONArray("used_by"));
            coupon.getJSONArray("used_by").put(account.getString("username"));
            t.put("coupon_code", coupon.getString("code"));
        }
        if (shipping != null) t.put("shipping", shipping);
        if (bill != null && byBalance) bill.put("paid", true);
        if (byBalance && !v.has("inquiry")) t.put("sn", String.format(Locale.ROOT, "%s%06d", v.getString("code"), t.getInt("id")));
        if (v.has("inquiry")) inquire(t, v, customerId, phone);
        return ok().put("status", true).put("message", "Transaksi berhasil dibuat.").put("results", new JSONObject().put("id", t.getInt("id")));
    }

    /** An inquiry's answer kept on its transaction: the bill to pay next, or the products to choose from. */
    private void inquire(JSONObject t, JSONObject v, String customerId, String phone) throws JSONException {
        t.put("is_inquiry_product", true);
        JSONArray vouchers = state.getJSONArray("vouchers");
        if (v.getString("inquiry").equals("bill")) {
            JSONObject bill = unpaidBill(customerId);
            JSONObject pay = find(vouchers, "id", String.valueOf(v.getInt("bill_voucher")));
            t.put("is_ppob_cek", true);
            if (bill == null) {
                t.put("status_info", "Tidak ada tagihan untuk " + customerId + ".");
                return;
            }
            long total = bill.getLong("amount") + pay.getLong("price");
            t.put("ppob_product", voucherView(pay).put("price", total).put("price_str", money(total)))
                    .put("billing_details", new JSONArray().put(new JSONArray().put("Nama").put(bill.getString("name")))
                            .put(new JSONArray().put("Periode").put(bill.getString("period")))
                            .put(new JSONArray().put("Tagihan").put(money(bill.getLong("amount"))))
                            .put(new JSONArray().put("Admin").put(money(pay.getLong("price")))));
            return;
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject c = vouchers.getJSONObject(i);
            if (c.getJSONObject("provider").getInt("id") == v.getJSONObject("provider").getInt("id") && c.getString("product_id").equals(v.getString("product_id"))
                    && c.getInt("status") == 1 && c.getInt("shipping") == 0 && !c.has("inquiry")) {
                items.put(new JSONObject().put("id", String.valueOf(c.getInt("id"))).put("name", c.getString("name"))
                        .put("description", c.getString("description")).put("price", money(c.getLong("price"))));
            }
        }
        t.put("product_choices", new JSONObject().put("title", "Pilihan untuk " + phone).put("message", "Pilih produk yang tersedia untuk nomor ini.")
                .put("items", items).put("button", new JSONObject().put("order_positive", "Beli").put("order_negative", "Batal"))
                .put("url", baseUrl() + "/api/v2/product-choice"));
    }

    /** Buys the product chosen after an inquiry, for the inquiry's number, paid from the balance. */
    private JSONObject productChoice(JSONObject account, Map<String, String> form) throws JSONException {
        JSONObject inquiry = find(list("transactions"), "id", form.getOrDefault("transaction_id", ""));
        if (inquiry == null || !inquiry.getString("username").equalsIgnoreCase(account.getString("username")) || !inquiry.has("product_choices")) {
            return fail("Transaksi tidak ditemukan.");
        }
        JSONObject chosen = null;
        JSONArray items = inquiry.getJSONObject("product_choices").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(form.get("id"))) chosen = items.getJSONObject(i);
        if (chosen == null) return fail("Pilihan tidak tersedia.");
        Map<String, String> order = new HashMap<>();
        order.put("voucher_id", chosen.getString("id"));
        order.put("id_plgn", inquiry.getString("customer_id"));
        order.put("phone", inquiry.getString("phone"));
        order.put("payment", "balance");
        JSONObject placed = order(account, order);
        return placed.getBoolean("success") ? ok().put("transaction_id", placed.getJSONObject("results").getInt("id")) : placed;
    }

    public static String now() {
        return java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }
}
