package standin.backend;

import com.google.gson.Gson;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the backend's database: merchants, machines and documents from {@code seed.json},
 * and the users, wallets, recharges, mails and pushes the run creates. Also the test hook: tests
 * read and change this state through the static methods at the bottom (one lock: the class).
 */
public final class BackendState {

    // ---- seed (plain data file) ----
    public static class Location { public int code; public String name; }
    public static class Promo { public boolean enabled; public int amount, percentage, freePurchases, renewal, item, price, count, machine; }
    public static class Promotions { public Promo birthday = new Promo(), bonusCardRecharge = new Promo(), userPromotion = new Promo(), percentDiscount = new Promo(); }
    public static class Loyalty { public int collectionType, rechargeRule, collectionRule, currencyUnit, points, threshold, reward, status; }
    public static class Merchant {
        public int id, decimalPlaces, scaleFactor, maxCharge, offlineTransactions;
        public String companyName, currency, country, email, packetKey, nfcPwd, nfcAck;
        public List<Location> locations = new ArrayList<>();
        public List<String> paymentTypes = new ArrayList<>();
        public Map<String, int[]> rechargeSizes = new HashMap<>();
        public Promotions promotions = new Promotions();
        public Loyalty loyalty = new Loyalty();
    }
    public static class Machine { public int id, merchantId, locationCode, policy; public String name, info; }
    public static class Doc { public int id; public String path, title, html; }
    public static class Generic { public int id; public String message = ""; }
    public static class Seed {
        public List<Merchant> merchants = new ArrayList<>();
        public List<Machine> machines = new ArrayList<>();
        public int appVersion;
        public String supportEmail, publicHost;
        public Doc userAgreement, privacy;
        public Generic generic = new Generic();
    }

    // ---- run state ----
    public static class User {
        public long id;
        public String email, firstName, lastName, password, birthDate, gender;
        public boolean confirmed, enabled = true, pwdSystemGenerated, forceResetPassword;
        /** mobileUid of the device the account is logged in on; null = logged out. */
        public String boundDevice;
        public String pushToken, emailCode, pendingEmail;
        public int agreementAccepted, privacyAccepted, birthdayBonusYear;
    }
    public static class Wallet {
        public int id, merchantId, locationCode, policy, packetNumber, lastTransactionId, points;
        public long userId, createdAt, balance;
        public int promoCounter, percentLeft, recycleCounter;
        public long promoEnd;
        /** true: the server answers error packets (20 F) for this wallet. */
        public boolean blocked;
        public final Set<String> appliedPackets = new HashSet<>();
        /** {time ms, amount} each; amount < 0 expense, > 0 recharge. */
        public final List<long[]> ledger = new ArrayList<>();
        /** loyalty awards {amount, date ms}. */
        public final List<long[]> awards = new ArrayList<>();
        public final List<String> logoutPackets = new ArrayList<>();
    }
    /** A recharge waiting in a wallet's recharge list: 1 operator recharge, 2 refund, 3 P2P, 4 loyalty award. */
    public static class Recharge {
        public long id, userId, creationDate;
        public int walletId, merchantId, type, amount;
        public String emailSender, text;
        public boolean used, reported;
    }
    /** A payment at a provider: status pending, requires_action, paid, failed or canceled; amount in minor units. */
    public static class Payment {
        public String id, provider, status = "pending", method, secret;
        public int walletId;
        public long amount, lastModified;
        public boolean credited;
    }
    /** A recharge QR code issued by a merchant: usable once, before it expires, on a wallet of that merchant. */
    public static class QrRecharge { public String uuid; public int merchantId, amount, usedBy; public long expiresAt; }
    public static class Mail { public String to, subject, body; public long time; }
    public static class Push { public String token; public long userId; public String title, body; public Map<String, String> data; }
    public static class OperatorMessage { public long userId; public int walletId, merchantId, type; public String title, description, attachment, phone; public long time; }

    static final SecureRandom RANDOM = new SecureRandom();
    static BackendState current = new BackendState();

    final Seed seed;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Integer, Wallet> wallets = new LinkedHashMap<>();
    final Map<Long, Recharge> recharges = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** login sessions by cookie: {csrf, redirect_uri, userId or null}. */
    final Map<String, String[]> sessions = new HashMap<>();
    /** mail-link tokens: {"confirm"|"email", userId}. */
    final Map<String, String[]> links = new HashMap<>();
    final List<Mail> mails = new ArrayList<>();
    final List<Push> pushes = new ArrayList<>();
    final List<OperatorMessage> messages = new ArrayList<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, QrRecharge> qrCodes = new LinkedHashMap<>();
    long nextUserId = 1, nextRechargeId = 5001;
    int nextWalletId = 101;

    BackendState() {
        try (InputStream in = BackendState.class.getResourceAsStream("/seed.json")) {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not on the class path", e);
        }
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    Merchant merchant(int id) {
        for (Merchant m : seed.merchants) if (m.id == id) return m;
        return null;
    }

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    List<Wallet> walletsOf(long userId) {
        List<Wallet> out = new ArrayList<>();
        for (Wallet w : wallets.values()) if (w.userId == userId) out.add(w);
        return out;
    }

    void mail(String to, String subject, String body) {
        Mail m = new Mail();
        m.to = to; m.subject = subject; m.body = body; m.time = System.currentTimeMillis();
        mails.add(m);
    }

    void push(User u, String title, String body, Map<String, String> data) {
        Push p = new Push();
        p.token = u.pushToken; p.userId = u.id; p.title = title; p.body = body; p.data = data;
        pushes.add(p);
    }

    /** Moves the balance and books it for the monthly totals; credits count as loyalty recharges. */
    void book(Wallet w, long amount, boolean loyalty) {
        w.balance += amount;
        w.ledger.add(new long[]{System.currentTimeMillis(), amount});
        Loyalty l = merchant(w.merchantId).loyalty;
        if (!loyalty || l.status != 1 || l.currencyUnit <= 0) return;
        long a = Math.abs(amount);
        boolean onPurchase = amount < 0 && (l.collectionType & 1) != 0 && a >= l.collectionRule;
        boolean onRecharge = amount > 0 && (l.collectionType & 2) != 0 && a >= l.rechargeRule;
        if (onPurchase || onRecharge) w.points += (int) (a / l.currencyUnit) * l.points;
    }

    /** End of the free-drinks period that holds now (renewal 1 day, 2 week, 3 month). */
    static long periodEnd(int renewal, long now) {
        ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now), ZoneId.systemDefault());
        LocalDate d = t.toLocalDate();
        LocalDate end = renewal == 3 ? d.with(TemporalAdjusters.firstDayOfNextMonth())
                : renewal == 2 ? d.with(TemporalAdjusters.next(DayOfWeek.MONDAY)) : d.plusDays(1);
        return end.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Starts a new free-drinks period when the last one is over; returns its end in ms, or 0 if none. */
    long freeDrinksEnd(Wallet w) {
        Promo p = merchant(w.merchantId).promotions.userPromotion;
        if (p == null || !p.enabled) return 0;
        long now = System.currentTimeMillis();
        if (now >= w.promoEnd) {
            w.promoEnd = periodEnd(p.renewal, now);
            w.promoCounter = p.freePurchases;
        }
        return w.promoEnd;
    }

    /**
     * Applies one machine reply synced by the app: type and price from the packet (price less the
     * per-cent discount, times the merchant's scale factor). Packets already applied, packets of
     * another wallet and server packets (type 0) change nothing. Returns true when applied.
     */
    boolean applyPacket(Wallet w, String packet) {
        if (packet == null) return false;
        packet = packet.trim().toUpperCase();
        int[] p = Packets.parse(packet);
        if (p == null || w.appliedPackets.contains(packet)) return false;
        if (p[Packets.ACCOUNT] != w.id || p[Packets.MERCHANT] != w.merchantId || p[Packets.LOCATION] != w.locationCode) return false;
        int type = p[Packets.TYPE];
        if (type != 1 && type != 2 && type != 3 && type != 4 && type != 6) return false;
        long price = (long) p[Packets.CORRECTED_PRICE] * merchant(w.merchantId).scaleFactor;
        w.appliedPackets.add(packet);
        book(w, type == 1 ? -price : price, type == 1 || type == 2);
        w.lastTransactionId = Math.max(w.lastTransactionId, p[Packets.TRANSACTION]);
        if (packet.length() == 126) {
            if (p[Packets.PROMO_TYPE] == Packets.FREE_DRINKS) w.promoCounter = p[Packets.PROMO_COUNTER];
            if (p[Packets.PROMO_TYPE] == Packets.PER_CENT) w.percentLeft = p[Packets.PROMO_COUNTER];
            w.recycleCounter = p[Packets.RECYCLE];
        }
        return true;
    }

    Recharge newRecharge(long userId, int walletId, int merchantId, int type, int amount) {
        Recharge r = new Recharge();
        r.id = nextRechargeId++;
        r.userId = userId; r.walletId = walletId; r.merchantId = merchantId; r.type = type; r.amount = amount;
        r.creationDate = System.currentTimeMillis();
        recharges.put(r.id, r);
        return r;
    }

    /**
     * The recharge list of a wallet at a sync: waiting operator recharges and refunds are credited
     * when they fit under the max charge (listed once as used, else listed unused), a loyalty award
     * is credited when the points reach the threshold, P2P transfers of the wallet's merchant wait
     * for a redeem. With apply false (activation) nothing is credited.
     */
    List<Recharge> rechargeList(Wallet w, boolean apply) {
        Merchant m = merchant(w.merchantId);
        List<Recharge> out = new ArrayList<>();
        if (apply) {
            User u = users.get(w.userId);
            Promo b = m.promotions.birthday;
            LocalDate today = LocalDate.now();
            if (b != null && b.enabled && u.birthDate != null && u.birthdayBonusYear != today.getYear()) {
                String[] d = u.birthDate.split("/");
                if (d.length == 3 && Integer.parseInt(d[0]) == today.getDayOfMonth() && Integer.parseInt(d[1]) == today.getMonthValue()) {
                    u.birthdayBonusYear = today.getYear();
                    newRecharge(u.id, w.id, w.merchantId, 1, b.amount).emailSender = "";
                }
            }
            Loyalty l = m.loyalty;
            while (l.status == 1 && l.threshold > 0 && w.points >= l.threshold) {
                w.points -= l.threshold;
                Recharge r = newRecharge(w.userId, w.id, w.merchantId, 4, l.reward);
                r.emailSender = "";
                book(w, l.reward, false);
                w.awards.add(new long[]{l.reward, r.creationDate});
                r.used = true;
            }
        }
        for (Recharge r : recharges.values()) {
            if (r.reported) continue;
            if (r.type == 3 && r.userId == w.userId && r.merchantId == w.merchantId && !r.used) { out.add(r); continue; }
            if (r.walletId != w.id || !apply) continue;
            if (!r.used && (r.type == 1 || r.type == 2) && (r.type == 2 || w.balance + r.amount <= m.maxCharge)) {
                book(w, r.amount, false);
                r.used = true;
            }
            out.add(r);
            if (r.used) r.reported = true;
        }
        return out;
    }

    // ================= test hooks =================

    /** The state of the running stand-in (the same object the server works on). */
    public static BackendState get() { return current; }

    /** Drops every user, wallet, mail and push: back to the seed. */
    public static synchronized void reset() { current = new BackendState(); }

    public static synchronized User user(String email) { return current.userByEmail(email); }

    public static synchronized Wallet wallet(int walletId) { return current.wallets.get(walletId); }

    public static synchronized List<Wallet> wallets(String email) {
        User u = current.userByEmail(email);
        return u == null ? new ArrayList<>() : current.walletsOf(u.id);
    }

    public static Seed seed() { return current.seed; }

    /** Mails sent to an address (registration link, temporary password, e-mail code), oldest first. */
    public static synchronized List<Mail> mails(String to) {
        List<Mail> out = new ArrayList<>();
        for (Mail m : current.mails) if (m.to.equalsIgnoreCase(to)) out.add(m);
        return out;
    }

    /** Pushes sent so far (operator recharges, P2P): a test hands them to the app's messaging service. */
    public static synchronized List<Push> pushes() { return new ArrayList<>(current.pushes); }

    /** Messages the app sent to the operators. */
    public static synchronized List<OperatorMessage> operatorMessages() { return new ArrayList<>(current.messages); }

    /** Payments made so far at the providers (Braintree, Stripe, PayPal, Satispay, Zeta), oldest first. */
    public static synchronized List<Payment> payments() { return new ArrayList<>(current.payments.values()); }

    /**
     * The user pays (true) or refuses (false) on the provider's side: accepts the Satispay charge in
     * the Satispay app, approves the PayPal payment, passes the Zeta or Stripe 3-D Secure page. The
     * app learns it at its next balance request.
     */
    public static synchronized void pay(String paymentId, boolean paid) {
        Payment p = current.payments.get(paymentId);
        p.status = paid ? "paid" : "canceled";
        p.lastModified = System.currentTimeMillis();
    }

    /**
     * A merchant issues a recharge QR code of amount (minor units) valid for validMillis (negative:
     * already expired). Returns the code's text: {"type":"RECHARGE","uuid":"...","amount":500}.
     */
    public static synchronized String rechargeQr(int merchantId, int amount, long validMillis) {
        QrRecharge q = new QrRecharge();
        q.uuid = java.util.UUID.randomUUID().toString();
        q.merchantId = merchantId;
        q.amount = amount;
        q.expiresAt = System.currentTimeMillis() + validMillis;
        current.qrCodes.put(q.uuid, q);
        return new Gson().toJson(BackendStandIn.map("type", "RECHARGE", "uuid", q.uuid, "amount", amount));
    }

    /**
     * A merchant issues a QR code that moves a wallet to a policy (0-3, the machine group in the
     * packets). Returns the code's text: {"type":"POLICY","policyMask":"...","friendlyName":"..."};
     * policyMask is base64url("merchantId:policy:expiry seconds") + "." + 16 hex of
     * HMAC-SHA256(merchant packetKey), read back only by the stand-in.
     */
    public static synchronized String policyQr(int merchantId, int policy, String friendlyName, long validMillis) {
        String plain = merchantId + ":" + policy + ":" + (System.currentTimeMillis() + validMillis) / 1000;
        String mask = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8))
                + "." + Packets.mac(current.merchant(merchantId).packetKey, plain).substring(0, 16);
        return new Gson().toJson(BackendStandIn.map("type", "POLICY", "policyMask", mask, "friendlyName", friendlyName));
    }

    /**
     * The operator puts a recharge (refund false) or a refund (true) on a wallet: it waits in the
     * wallet's recharge list until the next sync credits it, and a push (type 1 or 2) goes out.
     */
    public static synchronized long operatorRecharge(int walletId, int amount, boolean refund, String merchantMessage) {
        BackendState s = current;
        Wallet w = s.wallets.get(walletId);
        Merchant m = s.merchant(w.merchantId);
        int type = refund ? 2 : 1;
        Recharge r = s.newRecharge(w.userId, w.id, w.merchantId, type, amount);
        r.emailSender = m.email;
        r.text = merchantMessage;
        String text = (refund ? "Rimborso di " : "Ricarica di ") + Packets.money(amount, m) + " dal gestore " + m.companyName;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", String.valueOf(type));
        data.put("walletId", String.valueOf(w.id));
        data.put("rechargeId", String.valueOf(r.id));
        data.put("amount", String.valueOf(amount));
        data.put("merchant", m.companyName);
        data.put("defaultMessage", text);
        data.put("merchantMessage", merchantMessage == null ? text : merchantMessage);
        s.push(s.users.get(w.userId), m.companyName, text, data);
        return r.id;
    }

    /**
     * Another user sends the wallet's owner a P2P credit on the wallet's merchant (as the P2P send
     * endpoint does): it waits in the owner's recharge list until redeemed on one of their wallets
     * of that merchant, and a push (type 3) goes out.
     */
    public static synchronized long p2pCredit(int walletId, int amount, String senderEmail, String message) {
        BackendState s = current;
        Wallet w = s.wallets.get(walletId);
        Merchant m = s.merchant(w.merchantId);
        Recharge r = s.newRecharge(w.userId, 0, w.merchantId, 3, amount);
        r.emailSender = senderEmail;
        r.text = message;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "3");
        data.put("message", senderEmail + " ti ha inviato " + Packets.money(amount, m) + ": " + message);
        data.put("rechargeId", String.valueOf(r.id));
        data.put("amount", String.valueOf(amount));
        data.put("senderEmail", senderEmail);
        data.put("merchant", m.companyName);
        data.put("merchantId", String.valueOf(m.id));
        data.put("creationDate", String.valueOf(r.creationDate));
        s.push(s.users.get(w.userId), m.companyName, data.get("message"), data);
        return r.id;
    }

    /**
     * The operator announces the free drinks of the wallet's merchant (its drinks promotion must be
     * on): a push (type 4) with the end of the current period in ms, the period the next sync of
     * the wallet reports. Returns that end.
     */
    public static synchronized long freeDrinksPush(int walletId) {
        BackendState s = current;
        Wallet w = s.wallets.get(walletId);
        Merchant m = s.merchant(w.merchantId);
        long end = s.freeDrinksEnd(w);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "4");
        data.put("walletId", String.valueOf(w.id));
        data.put("message", m.companyName + ": " + w.promoCounter + " consumazioni gratuite");
        data.put("endPromotion", String.valueOf(end));
        s.push(s.users.get(w.userId), m.companyName, data.get("message"), data);
        return end;
    }
}
