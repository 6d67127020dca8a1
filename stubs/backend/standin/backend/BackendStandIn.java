package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import standin.backend.BackendState.Merchant;
import standin.backend.BackendState.Recharge;
import standin.backend.BackendState.User;
import standin.backend.BackendState.Wallet;

/**
 * Stands in for the app's backend (accounts, wallets, sync, P2P, payments, QR codes): an https
 * server on 127.0.0.1 that answers the app's URLs as its code writes them, on every host (the path
 * decides), from the state in {@link BackendState}. Tests call {@link #ensureStarted()}; manual
 * runs: {@code java -cp <test-classes>:<gson.jar> standin.backend.BackendStandIn <keystore.p12> [port]}.
 */
public final class BackendStandIn {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    static final String ELSEWHERE = "You must be logged out by your previous App installation";

    interface Route { Reply handle(Req r) throws Exception; }
    private static final List<Object[]> ROUTES = new ArrayList<>();
    private static HttpServer server;
    private static Owner owner;
    private static final Logger REGISTRY = Logger.getLogger("standin.backend.server");

    // ================= start =================

    /**
     * Starts the stand-in on 127.0.0.1:443 once per JVM (system property standin.keystore names
     * the key store; standin.external=true: a server started by hand is used). Each Robolectric
     * sandbox loads its own copy of these classes, with its own state: the copy that calls this
     * stops another copy's server and serves its own state.
     */
    public static synchronized void ensureStarted() {
        registerCallbackSchemes();
        if (Boolean.getBoolean("standin.external")) return;
        for (Handler h : REGISTRY.getHandlers()) {
            if (h == owner) return;
            h.close();
            REGISTRY.removeHandler(h);
        }
        try {
            server = start(System.getProperty("standin.keystore"), 443);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
        owner = new Owner(server);
        REGISTRY.addHandler(owner);
    }

    /**
     * The login answers 302 to the app's callback URI (appservercallback://..., a custom scheme).
     * Android's HttpURLConnection hands such a redirect back to the caller, and the app reads the
     * token from its Location; the JDK's throws MalformedURLException on the unknown scheme instead.
     * Knowing the schemes (nothing to open) makes the JDK hand the 302 back as Android does.
     */
    private static void registerCallbackSchemes() {
        try {
            java.net.URL.setURLStreamHandlerFactory(protocol -> !protocol.endsWith("callback") ? null : new java.net.URLStreamHandler() {
                @Override protected java.net.URLConnection openConnection(java.net.URL u) throws java.io.IOException {
                    throw new java.io.IOException("app callback, nothing to open: " + u);
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM (by an earlier sandbox's copy of this class)
        }
    }

    /** Holds the running server where every class loader of the JVM finds it (a JDK logger). */
    private static final class Owner extends Handler {
        final HttpServer s;
        Owner(HttpServer s) { this.s = s; }
        @Override public void publish(LogRecord r) { }
        @Override public void flush() { }
        @Override public void close() { s.stop(0); }
    }

    public static HttpServer start(String keystore, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE"); // not Robolectric's Conscrypt
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-standin"); t.setDaemon(true); return t; }));
        s.createContext("/", BackendStandIn::handle);
        Thread t = new Thread(s::start); // the dispatcher inherits daemon: it must not keep a test JVM alive
        t.setDaemon(true);
        t.start();
        t.join();
        return s;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(args[0], port);
        System.out.println("backend stand-in listening on https://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    // ================= plumbing =================

    static final class Req {
        final String method, path, body;
        final Map<String, String> query = new HashMap<>();
        final com.sun.net.httpserver.Headers headers;
        Matcher m;

        Req(HttpExchange ex) throws java.io.IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            headers = ex.getRequestHeaders();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            decodePairs(ex.getRequestURI().getRawQuery(), "&", query);
        }
        String g(int i) { return m.group(i); }
        int id(int i) { return Integer.parseInt(m.group(i)); }
        String q(String k) { return query.get(k); }
        String header(String k) { return headers.getFirst(k); }
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) { }
            throw new Fail(400, msg("JSON object expected"));
        }
        String cookie(String name) {
            for (String h : headers.getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            return null;
        }
        /** multipart/form-data (values trimmed) or x-www-form-urlencoded. */
        Map<String, String> form() {
            Map<String, String> f = new HashMap<>();
            String type = String.valueOf(header("Content-Type"));
            int b = type.indexOf("boundary=");
            if (b < 0) { decodePairs(body, "&", f); return f; }
            String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split > 0 && n.find() && n.start() < split) f.put(n.group(1), part.substring(split + 4).trim());
            }
            return f;
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8", body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
    }

    static final class Fail extends RuntimeException {
        final Reply reply;
        Fail(int status, Object body) { super(null, null, false, false); reply = json(status, body); }
    }

    static void decodePairs(String s, String sep, Map<String, String> into) {
        if (s == null) return;
        for (String p : s.split(sep)) {
            String[] kv = p.split("=", 2);
            // '+' stays '+' (as in an e-mail address), never a space
            if (kv[0].length() > 0) into.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), StandardCharsets.UTF_8) : "");
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> msg(String message) { return map("message", message); }
    static Reply json(int status, Object o) { return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o)); }
    static Reply ok(Object o) { return json(200, o); }
    static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s); }
    static Reply html(int status, String title, String body) {
        return new Reply(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>");
    }
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    static long num(JsonObject o, String k) {
        try { return Long.parseLong(str(o, k).trim()); } catch (RuntimeException e) { throw new Fail(400, msg(k + " missing or not a number")); }
    }
    static int hexField(JsonObject o, String k) {
        try { return Integer.parseInt(str(o, k).trim(), 16); } catch (RuntimeException e) { throw new Fail(400, msg(k + " missing or not hex")); }
    }

    static void route(String method, String regex, Route r) { ROUTES.add(new Object[]{method, Pattern.compile(regex), r}); }

    private static void handle(HttpExchange ex) {
        Reply out;
        try {
            Req r = new Req(ex);
            Route found = null;
            for (Object[] rt : ROUTES) {
                Matcher m = ((Pattern) rt[1]).matcher(r.path);
                if (rt[0].equals(r.method) && m.matches()) { r.m = m; found = (Route) rt[2]; break; }
            }
            synchronized (BackendState.class) {
                out = found != null ? found.handle(r) : page(r);
            }
        } catch (Fail f) {
            out = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            out = json(500, msg(String.valueOf(e)));
        }
        try {
            byte[] b = out.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out.type);
            out.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(out.status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    static BackendState st() { return BackendState.current; }

    /** The user of the bearer token in Authorization (or XAuth, as the password change sends it). */
    static User auth(Req r) {
        String h = r.header("Authorization") != null ? r.header("Authorization") : r.header("XAuth");
        Long id = h != null && h.startsWith("Bearer ") ? st().tokens.get(h.substring(7).trim()) : null;
        User u = id == null ? null : st().users.get(id);
        if (u == null) throw new Fail(401, map("error", "invalid_token", "message", "Full authentication is required"));
        return u;
    }

    static String mobileUid(JsonObject b) {
        JsonElement d = b.get("mobileDetails");
        String uid = d != null && d.isJsonObject() ? str(d.getAsJsonObject(), "mobileUid") : str(b, "mobileUid");
        return uid == null ? "" : uid;
    }

    /** Device binding: the account works on the one device it logged in on (409 elsewhere), 403 when disabled. */
    static void device(User u, JsonObject body) {
        if (!u.enabled) throw new Fail(403, msg("User is disabled"));
        if (u.boundDevice == null) throw new Fail(409, msg("Your wallet is logged out."));
        if (!u.boundDevice.equals(mobileUid(body))) throw new Fail(409, msg(ELSEWHERE));
    }

    static Wallet own(User u, int walletId) {
        Wallet w = st().wallets.get(walletId);
        if (w == null || w.userId != u.id) throw new Fail(404, msg("Wallet " + walletId + " not found"));
        return w;
    }

    // ================= JSON of the state =================

    static Map<String, Object> merchantInfo(Merchant m) {
        return map("companyName", m.companyName, "currency", m.currency, "decimalPlaces", m.decimalPlaces, "country", m.country,
                "scaleFactor", m.scaleFactor, "maxCharge", m.maxCharge);
    }

    static Map<String, Object> walletInfo(Wallet w) {
        return map("accountNumber", w.id, "merchantId", w.merchantId, "locationCode", w.locationCode, "balance", w.balance);
    }

    static Map<String, Object> card(Wallet w) {
        BackendState.Loyalty l = st().merchant(w.merchantId).loyalty;
        return map("collectionType", l.collectionType, "rechargeRule", l.rechargeRule, "collectionRule", l.collectionRule,
                "currencyUnit", l.currencyUnit, "points", l.points, "threshold", l.threshold, "reward", l.reward,
                "status", l.status, "walletPoints", w.points);
    }

    static List<Object> rechargeJson(List<Recharge> list) {
        List<Object> out = new ArrayList<>();
        for (Recharge r : list)
            out.add(map("rechargeId", r.id, "amount", r.amount, "type", r.type, "used", r.used, "creationDate", r.creationDate,
                    "emailSender", r.emailSender == null ? "" : r.emailSender));
        return out;
    }

    /** Packets (V1, V2) and the free-drinks end in seconds (null: no such promotion) of a wallet now. */
    static Map<String, Object> packets(Wallet w, Map<String, Object> into) {
        into.put("devicePacketV1", Packets.issue(st(), w, false));
        into.put("devicePacketV2", Packets.issue(st(), w, true));
        long end = st().freeDrinksEnd(w);
        into.put("endPromotion", end > 0 ? end / 1000 : null);
        return into;
    }

    static String created(Wallet w) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(w.createdAt), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static Map<String, Object> userWallet(Wallet w) {
        Merchant m = st().merchant(w.merchantId);
        return packets(w, map("accountId", w.id, "balance", w.balance, "merchantId", w.merchantId, "locationCode", w.locationCode,
                "createdAt", created(w), "merchantInfo", merchantInfo(m), "maxCharge", m.maxCharge,
                "nfcPwd", m.nfcPwd, "nfcAck", m.nfcAck));
    }

    /** The fields of TransactionsResponseWithRechargeListDTO for a wallet. */
    static Map<String, Object> syncReply(User u, Wallet w, List<Recharge> list) {
        BackendState.Seed s = st().seed;
        Map<String, Object> out = map("rechargeResponseList", rechargeJson(list), "walletInfo", walletInfo(w));
        packets(w, out);
        out.put("appVersion", map("version", s.appVersion));
        out.put("userCondition", map("id", s.userAgreement.id, "accepted", u.agreementAccepted == s.userAgreement.id, "url", s.publicHost + s.userAgreement.path));
        out.put("privacy", map("id", s.privacy.id, "accepted", u.privacyAccepted == s.privacy.id, "url", s.publicHost + s.privacy.path));
        out.put("generic", map("id", s.generic.id, "message", s.generic.message));
        out.put("fidelityCard", card(w));
        out.put("maxCharge", st().merchant(w.merchantId).maxCharge);
        return out;
    }

    /** A credit from outside the machines (payments, QR, P2P): refused above the max charge. */
    static boolean credit(Wallet w, long amount) {
        if (w.balance + amount > st().merchant(w.merchantId).maxCharge) return false;
        st().book(w, amount, true);
        w.packetNumber++;
        return true;
    }

    // ================= accounts =================

    static Reply loginPage(String csrf, String error) {
        return html(200, "Accesso", (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/uaa/login\" enctype=\"multipart/form-data\">"
                + "<input type=\"hidden\" id=\"csrf_token\" name=\"_csrf\" value=\"" + csrf + "\"/>"
                + "<input type=\"email\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"hidden\" name=\"sender\" value=\"mobile\"/><button type=\"submit\">Accedi</button></form>");
    }

    /** Implicit grant: the token travels in the fragment of the redirect_uri, the app reads it from Location. */
    static Reply tokenRedirect(User u, String redirectUri) {
        String token = BackendState.random(24);
        st().tokens.put(token, u.id);
        Reply r = html(302, "Redirect", "");
        r.headers.put("Location", redirectUri + "#access_token=" + token + "&token_type=bearer&expires_in=43199&scope=UAPP&userName="
                + u.email + "&userRole=USER&jti=" + BackendState.random(8));
        return r;
    }

    static void sendLink(User u, String kind, String to, String subject, String text) {
        String t = BackendState.random(16);
        st().links.put(t, new String[]{kind, String.valueOf(u.id)});
        st().mail(to, subject, text + " " + st().seed.publicHost + "/uaa/user/confirm?token=" + t);
    }

    static Map<String, Object> profile(User u) {
        return map("userId", u.id, "userName", u.email, "email", u.email, "firstName", u.firstName, "lastName", u.lastName,
                "gender", u.gender, "birthDate", u.birthDate, "isPwdSystemGenerated", u.pwdSystemGenerated,
                "forceResetPassword", u.forceResetPassword);
    }

    static {
        route("GET", "/uaa/oauth/authorize", r -> {
            String redirect = r.q("redirect_uri");
            if (redirect == null) throw new Fail(400, msg("redirect_uri missing"));
            String sid = r.cookie("JSESSIONID");
            String[] s = sid == null ? null : st().sessions.get(sid);
            if (s != null && s[2] != null && st().users.containsKey(Long.valueOf(s[2])))
                return tokenRedirect(st().users.get(Long.valueOf(s[2])), redirect); // session already logged in
            if (s == null) st().sessions.put(sid = BackendState.random(16), s = new String[3]);
            s[0] = BackendState.random(16);
            s[1] = redirect;
            Reply page = loginPage(s[0], null);
            page.headers.put("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; Secure; HttpOnly");
            return page;
        });
        route("POST", "/uaa/login", r -> {
            Map<String, String> f = r.form();
            String sid = r.cookie("JSESSIONID");
            String[] s = sid == null ? null : st().sessions.get(sid);
            if (s == null || !s[0].equals(f.get("_csrf"))) throw new Fail(400, msg("Invalid CSRF token"));
            User u = st().userByEmail(f.get("username"));
            if (u == null || !u.password.equals(f.get("password")) || !u.confirmed || !u.enabled) return loginPage(s[0], "Credenziali non valide");
            s[2] = String.valueOf(u.id);
            return tokenRedirect(u, s[1]);
        });
        route("GET", "/uaa/user/resetToken.*", r -> {
            User u = st().userByEmail(r.q("userName"));
            String error = u == null ? "USER_NOT_FOUND" : !u.enabled ? "USER_NOT_ENABLED" : !u.confirmed ? "USER_NOT_CONFIRMED" : "USER_ALREADY_CONFIRMED";
            if (u != null && u.enabled && !u.confirmed) sendLink(u, "confirm", u.email, "Conferma la registrazione", "Apri il link per attivare l'account:");
            return ok(map("message", "KO", "error", error));
        });
        route("POST", "/uaa/user/registration.*", r -> {
            JsonObject b = r.json();
            String email = str(b, "email"), password = str(b, "password");
            if (email == null || password == null || str(b, "firstName") == null || str(b, "lastName") == null)
                throw new Fail(400, msg("firstName, lastName, email and password are required"));
            if (!password.equals(str(b, "matchingPassword"))) throw new Fail(400, msg("Passwords do not match"));
            if (!EMAIL.matcher(email.trim()).matches()) return ok(map("message", "KO", "error", "101"));
            if (st().userByEmail(email) != null) return ok(map("message", "KO", "error", "100"));
            User u = new User();
            u.id = st().nextUserId++;
            u.email = email.trim();
            u.password = password;
            u.firstName = str(b, "firstName");
            u.lastName = str(b, "lastName");
            u.birthDate = str(b, "birthDate");
            u.gender = str(b, "gender") == null ? "0" : str(b, "gender");
            u.agreementAccepted = st().seed.userAgreement.id;
            u.privacyAccepted = st().seed.privacy.id;
            st().users.put(u.id, u);
            sendLink(u, "confirm", u.email, "Conferma la registrazione", "Apri il link per attivare l'account:");
            return ok(map("message", "success"));
        });
        route("GET", "/uaa/user/confirm", r -> {
            String[] l = r.q("token") == null ? null : st().links.remove(r.q("token"));
            User u = l == null ? null : st().users.get(Long.valueOf(l[1]));
            if (u == null) return html(404, "Link", "<p>Link non valido o gi&agrave; usato.</p>");
            if (l[0].equals("confirm")) {
                u.confirmed = true;
                return html(200, "Account attivo", "<p>Account " + u.email + " attivato.</p>");
            }
            if (st().userByEmail(u.pendingEmail) != null) return html(409, "E-mail", "<p>Indirizzo gi&agrave; in uso.</p>");
            u.email = u.pendingEmail;
            u.pendingEmail = null;
            return html(200, "E-mail cambiata", "<p>Il nuovo indirizzo " + u.email + " &egrave; attivo.</p>");
        });
        route("POST", "/uaa/user/passwordRecovery.*", r -> {
            String name = r.q("userName") != null ? r.q("userName") : r.body.isBlank() ? null : str(r.json(), "userName");
            User u = st().userByEmail(name);
            if (u == null) throw new Fail(500, msg("User not found"));
            u.password = BackendState.random(4);
            u.pwdSystemGenerated = true;
            st().mail(u.email, "Password temporanea", "La tua password temporanea: " + u.password);
            return ok(map("message", "OK"));
        });
        route("PUT", "/uaa/user/password", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            if (num(b, "userId") != u.id) return ok(map("message", "KO", "error", "102"));
            String next = str(b, "newPassword");
            if (next == null || !next.equals(str(b, "confirmPassword"))) return ok(map("message", "KO", "error", "100"));
            if (!u.password.equals(str(b, "oldPassword"))) return ok(map("message", "KO", "error", "101"));
            u.password = next;
            u.pwdSystemGenerated = false;
            u.forceResetPassword = false;
            return ok(map("message", "OK"));
        });
        route("POST", "/wallet/v1/user/email/change/confirm/.*", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            String next = str(b, "newEmail");
            if (num(b, "userId") != u.id || next == null || !EMAIL.matcher(next.trim()).matches()) throw new Fail(400, msg("userId and a valid newEmail are required"));
            int status;
            if (st().userByEmail(next) != null) status = -2;
            else if (u.emailCode == null || !u.emailCode.equals(str(b, "verificationCode"))) status = -1;
            else {
                status = 1;
                u.emailCode = null;
                u.pendingEmail = next.trim();
                sendLink(u, "email", u.pendingEmail, "Conferma il nuovo indirizzo", "Apri il link per usare questo indirizzo:");
            }
            return ok(map("userId", u.id, "newEmail", next, "status", status));
        });
        route("GET", "/wallet/v1/user/email/change/.*", r -> {
            User u = auth(r);
            int status = u.emailCode == null ? 0 : 2;
            if (u.emailCode == null) u.emailCode = String.format("%06d", BackendState.RANDOM.nextInt(1_000_000));
            st().mail(u.email, "Codice per cambiare e-mail", "Il tuo codice: " + u.emailCode);
            return ok(map("userId", u.id, "status", status));
        });
        route("DELETE", "/wallet/v1/user/(\\d+)", r -> {
            User u = auth(r);
            if (Long.parseLong(r.g(1)) != u.id) return ok(map("status", "KO"));
            st().users.remove(u.id);
            st().wallets.values().removeIf(w -> w.userId == u.id);
            st().tokens.values().removeIf(id -> id == u.id);
            st().recharges.values().removeIf(x -> x.userId == u.id && !x.used);
            return ok(map("status", "OK"));
        });
        route("PUT", "/wallet/v4/users/(\\d+)/(user-conditions-and-privacy|user-conditions|privacy)/(true|false)", r -> {
            User u = auth(r);
            if (Long.parseLong(r.g(1)) != u.id) return text("KO");
            boolean accept = Boolean.parseBoolean(r.g(3));
            if (!r.g(2).equals("privacy")) u.agreementAccepted = accept ? st().seed.userAgreement.id : 0;
            if (!r.g(2).equals("user-conditions")) u.privacyAccepted = accept ? st().seed.privacy.id : 0;
            return text("OK");
        });
        route("GET", "/wallet/v3/merchant/email", r -> {
            List<Wallet> ws = st().walletsOf(auth(r).id);
            return ok(map("email", ws.isEmpty() ? st().seed.supportEmail : st().merchant(ws.get(0).merchantId).email));
        });
        route("POST", "/wallet/v1/accounts/notification/token", r -> {
            User u = auth(r);
            u.pushToken = str(r.json(), "registrationToken");
            return ok(map("status", "OK"));
        });
        route("POST", "/wallet/v3/accounts/(\\d+)/walletsLogout", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            if (Long.parseLong(r.g(1)) != u.id) throw new Fail(401, msg("Not your account"));
            device(u, b);
            JsonArray packets = b.has("walletLogOutPackets") ? b.getAsJsonArray("walletLogOutPackets") : new JsonArray();
            for (JsonElement e : packets) {
                Wallet w = st().wallets.get((int) num(e.getAsJsonObject(), "accountId"));
                if (w != null && w.userId == u.id) w.logoutPackets.add(str(e.getAsJsonObject(), "devicePacket"));
            }
            u.boundDevice = null;
            st().tokens.values().removeIf(id -> id == u.id);
            return ok(map("result", "OK"));
        });
        route("POST", "/wallet/v8/userInfoWithWallets", r -> {
            User u = auth(r);
            String uid = mobileUid(r.json());
            if (!u.enabled) throw new Fail(403, msg("User is disabled"));
            if (u.boundDevice != null && !u.boundDevice.equals(uid)) throw new Fail(409, msg(ELSEWHERE));
            u.boundDevice = uid;
            List<Object> ws = new ArrayList<>();
            for (Wallet w : st().walletsOf(u.id)) ws.add(userWallet(w));
            return ok(map("userInfo", map("userProfile", profile(u)), "wallets", ws));
        });

        // ================= wallets =================

        route("POST", "/wallet/v7/accounts", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            device(u, b);
            int merchantId = hexField(b, "merchantId"), location = hexField(b, "locationCode"), policy = hexField(b, "policyMask");
            hexField(b, "machineId");
            Merchant m = st().merchant(merchantId);
            if (m == null || m.locations.stream().noneMatch(l -> l.code == location))
                throw new Fail(404, msg("No merchant " + merchantId + " with location " + location));
            Wallet w = null;
            for (Wallet x : st().walletsOf(u.id)) if (x.merchantId == merchantId && x.locationCode == location) w = x;
            if (w == null) {
                if (st().walletsOf(u.id).size() >= 2) throw new Fail(409, msg("Max number of allowed wallets is: 2"));
                w = new Wallet();
                w.id = st().nextWalletId++;
                w.userId = u.id;
                w.merchantId = merchantId;
                w.locationCode = location;
                w.policy = policy & 3;
                w.createdAt = System.currentTimeMillis();
                if (m.promotions.percentDiscount.enabled) w.percentLeft = m.promotions.percentDiscount.count;
                st().wallets.put(w.id, w);
            }
            Map<String, Object> out = map("account", map("id", w.id, "balance", w.balance, "merchantId", w.merchantId, "locationCode",
                    w.locationCode, "createdAt", created(w), "userProfile", map("userId", u.id)), "merchantInfo", merchantInfo(m));
            packets(w, out);
            out.put("fidelityCard", card(w));
            out.put("fidelityCardActive", m.loyalty.status == 1);
            out.put("maxCharge", m.maxCharge);
            out.put("rechargeResponseList", rechargeJson(st().rechargeList(w, false)));
            return json(201, out);
        });
        Route sync = r -> {
            User u = auth(r);
            Wallet w = own(u, r.id(1));
            JsonObject b = r.json();
            device(u, b);
            JsonArray requests = b.has("selfBlueRequests") && b.get("selfBlueRequests").isJsonArray() ? b.getAsJsonArray("selfBlueRequests") : new JsonArray();
            for (JsonElement e : requests) if (e.isJsonObject()) st().applyPacket(w, str(e.getAsJsonObject(), "devicePacket"));
            List<Recharge> list = st().rechargeList(w, true);
            w.packetNumber++;
            return ok(syncReply(u, w, list));
        };
        route("POST", "/wallet/v8/accounts/(\\d+)/requests", sync);
        route("POST", "/wallet/v3/accounts/transactions/recovery/(\\d+)", sync);
        route("GET", "/wallet/v1/accounts/activity/(\\d+)", r -> {
            Wallet w = own(auth(r), r.id(1));
            long from = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long expenses = 0, recharges = 0;
            for (long[] e : w.ledger) if (e[0] >= from) { if (e[1] < 0) expenses -= e[1]; else recharges += e[1]; }
            return ok(map("expenses", expenses, "recharges", recharges));
        });

        // ================= the rest =================

        route("GET", "/wallet/v7/promotions/merchant/(\\d+)", r -> {
            auth(r);
            Merchant m = st().merchant(r.id(1));
            if (m == null) throw new Fail(404, msg("No merchant " + r.g(1)));
            BackendState.Promotions p = m.promotions;
            return ok(map("birthday", map("enabled", p.birthday.enabled, "amount", p.birthday.amount),
                    "bonusCardRecharge", map("enabled", p.bonusCardRecharge.enabled, "amount", p.bonusCardRecharge.amount, "percentage", p.bonusCardRecharge.percentage),
                    "userPromotion", map("enabled", p.userPromotion.enabled, "freePurchases", p.userPromotion.freePurchases,
                            "renewal", p.userPromotion.renewal, "item", p.userPromotion.item, "price", p.userPromotion.price)));
        });
        route("GET", "/wallet/v5/accounts/(\\d+)/fidelity-card", r -> ok(card(own(auth(r), r.id(1)))));
        route("GET", "/wallet/v5/accounts/(\\d+)/fidelity-card/recharges", r -> {
            List<Object> out = new ArrayList<>();
            for (long[] a : own(auth(r), r.id(1)).awards) out.add(map("amount", a[0], "date", a[1]));
            return ok(map("recharges", out));
        });
        route("POST", "/wallet/v3/accounts/p2p/send/(\\d+)", r -> {
            User u = auth(r);
            Wallet w = own(u, r.id(1));
            JsonObject b = r.json();
            long amount = num(b, "amount");
            String email = str(b, "email"), message = str(b, "text");
            if (amount <= 0) throw new Fail(400, msg("amount must be positive"));
            User to = st().userByEmail(email);
            String status = amount > w.balance ? "INSUFFICIENT_CREDIT"
                    : to == null || !to.confirmed ? "RECEIVER_NOT_FOUND"
                    : !to.enabled ? "USER_DISABLED"
                    : st().walletsOf(to.id).stream().noneMatch(x -> x.merchantId == w.merchantId) ? "RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT"
                    : message == null || message.isBlank() || message.length() > 140 ? "MESSAGE_TEXT_NOT_VALID" : "OK";
            if (!status.equals("OK")) return ok(map("status", status));
            st().book(w, -amount, false);
            w.packetNumber++;
            Merchant m = st().merchant(w.merchantId);
            Recharge p2p = st().newRecharge(to.id, 0, w.merchantId, 3, (int) amount);
            p2p.emailSender = u.email;
            p2p.text = message;
            String text = u.firstName + " " + u.lastName + " ti ha inviato " + Packets.money(amount, m) + ": " + message;
            st().push(to, m.companyName, text, new LinkedHashMap<>(Map.of("type", "3", "message", text, "rechargeId", String.valueOf(p2p.id),
                    "amount", String.valueOf(amount), "senderEmail", u.email, "merchant", m.companyName, "merchantId", String.valueOf(m.id),
                    "creationDate", String.valueOf(p2p.creationDate))));
            return ok(packets(w, map("status", "OK", "id", p2p.id, "amount", amount, "creationDate", p2p.creationDate, "email", to.email,
                    "senderEmail", u.email, "walletInfo", walletInfo(w))));
        });
        route("POST", "/wallet/v3/accounts/p2p/receive/(\\d+)/recharge/(\\d+)", r -> {
            User u = auth(r);
            Wallet w = st().wallets.get(r.id(1));
            Recharge p2p = st().recharges.get(Long.valueOf(r.g(2)));
            String status = p2p == null || p2p.type != 3 || p2p.userId != u.id || p2p.used ? "PENDING_RECHARGE_NOT_FOUND"
                    : w == null || w.userId != u.id ? "WALLET_NOT_FOUND"
                    : w.merchantId != p2p.merchantId ? "RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT"
                    : !credit(w, p2p.amount) ? "RECEIVER_WALLET_CANNOT_BE_RECHARGED" : "OK";
            if (!status.equals("OK")) return ok(map("status", status, "id", r.g(2)));
            p2p.used = p2p.reported = true;
            p2p.walletId = w.id;
            return ok(packets(w, map("status", "OK", "id", p2p.id, "amount", p2p.amount, "creationDate", p2p.creationDate,
                    "senderEmail", p2p.emailSender, "walletInfo", walletInfo(w))));
        });
        route("POST", "/wallet/v2/accounts/(\\d+)/notification", r -> {
            User u = auth(r);
            Wallet w = own(u, r.id(1));
            JsonObject b = r.json();
            BackendState.OperatorMessage m = new BackendState.OperatorMessage();
            m.userId = u.id;
            m.walletId = w.id;
            m.merchantId = w.merchantId;
            m.type = (int) num(b, "type");
            m.title = str(b, "title");
            m.description = str(b, "description");
            m.attachment = str(b, "attachment");
            m.phone = str(b, "phone");
            m.time = System.currentTimeMillis();
            if (m.title == null || m.description == null) throw new Fail(400, msg("title and description are required"));
            try {
                if (m.attachment != null && !m.attachment.isEmpty()) Base64.getMimeDecoder().decode(m.attachment);
            } catch (IllegalArgumentException e) {
                throw new Fail(400, msg("attachment is not base64"));
            }
            st().messages.add(m);
            return ok(map("status", "OK"));
        });
        route("GET", "/v1/info", r -> {
            for (BackendState.Machine m : st().seed.machines)
                if (String.valueOf(m.id).equals(r.q("tag"))) {
                    Merchant mm = st().merchant(m.merchantId);
                    return html(200, m.name, "<h1>" + m.name + "</h1><p>" + mm.companyName + "</p><p>" + m.info + "</p><p>" + mm.email + "</p>");
                }
            return html(404, "Distributore", "<p>Distributore sconosciuto.</p>");
        });
        route("GET", "/standin/mail", r -> ok(BackendState.mails(String.valueOf(r.q("to")))));
        Payments.routes();
    }

    /** Documents of the seed (user agreement, privacy) on their paths; 404 for anything else. */
    static Reply page(Req r) {
        for (BackendState.Doc d : new BackendState.Doc[]{st().seed.userAgreement, st().seed.privacy})
            if (r.method.equals("GET") && r.path.equals(d.path)) return html(200, d.title, d.html);
        return json(404, msg("No route for " + r.method + " " + r.path));
    }
}
