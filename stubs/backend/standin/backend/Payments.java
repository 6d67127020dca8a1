/*
 * Serves the payment routes of an in-memory backend: each route authenticates the user, vets the
 * wallet with check (owner, bound device, enabled provider, max charge) and records a Payment in
 * the shared state through newPayment. Payments reach the wallet only through credit, which marks
 * them credited, so a repeated balance or execute call is refused instead of crediting twice. The
 * first checkout credits at once. The other providers leave the payment pending or requiring
 * action until BackendState.pay or the app's reported outcome marks it paid, and a later balance
 * or execute call then credits it.
 */
package standin.backend;

import static standin.backend.BackendStandIn.auth;
import static standin.backend.BackendStandIn.html;
import static standin.backend.BackendStandIn.map;
import static standin.backend.BackendStandIn.num;
import static standin.backend.BackendStandIn.ok;
import static standin.backend.BackendStandIn.route;
import static standin.backend.BackendStandIn.st;
import static standin.backend.BackendStandIn.str;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.backend.BackendState.Merchant;
import standin.backend.BackendState.Payment;
import standin.backend.BackendState.User;
import standin.backend.BackendState.Wallet;

/**
 * Stands in for the backend's payment side (Braintree, Stripe, PayPal, Satispay, Zeta): recharge
 * sizes and payment types of a merchant, and payments that credit the wallet once the provider
 * says paid. Outcomes at the provider: Braintree nonces and Stripe payment-method ids follow the
 * providers' test conventions ("declined" in the id: refused; Stripe "threeDSecure"/"3ds": needs
 * the 3-D Secure step, whose outcome the app reports); PayPal and Zeta have their pages here;
 * Satispay charges are paid by {@link BackendState#pay} (the user in the Satispay app).
 * Errors in the body: 103 above the max charge, 105 provider not enabled, 106 wallet not found,
 * 108 the account is logged in on another device.
 */
final class Payments {
    private Payments() { }

    static final String[] BRAINTREE_METHODS = {"VISA", "MASTERCARD", "AMEX", "MAESTRO", "PAYPAL"};

    static Map<String, Object> ko(int error) { return map("status", "KO", "error", error); }

    /** The error code that stops a payment of amount (minor units) to a wallet, or 0. */
    static int check(User u, Wallet w, String provider, long amount, String mobileUid) {
        if (w == null || w.userId != u.id) return 106;
        if (u.boundDevice == null || !u.boundDevice.equals(mobileUid)) return 108;
        if (!st().merchant(w.merchantId).paymentTypes.contains(provider)) return 105;
        return w.balance + amount > st().merchant(w.merchantId).maxCharge ? 103 : 0;
    }

    static Wallet wallet(JsonObject b) {
        try { return st().wallets.get((int) num(b, "accountId")); } catch (BackendStandIn.Fail e) { return null; }
    }

    static long minor(Wallet w, long whole) {
        return whole * (long) Math.pow(10, st().merchant(w.merchantId).decimalPlaces);
    }

    static Payment newPayment(String provider, String prefix, Wallet w, long amount) {
        Payment p = new Payment();
        p.id = prefix + BackendState.random(12);
        p.provider = provider;
        p.walletId = w.id;
        p.amount = amount;
        p.lastModified = System.currentTimeMillis();
        st().payments.put(p.id, p);
        return p;
    }

    /** Credits a paid payment once (plus the merchant's card-recharge bonus for cards); 103 when it no longer fits. */
    static int credit(Payment p, Wallet w) {
        long bonus = 0;
        BackendState.Promo b = st().merchant(w.merchantId).promotions.bonusCardRecharge;
        if ((p.provider.equals("BRAINTREE") || p.provider.equals("STRIPE")) && b.enabled && p.amount >= b.amount)
            bonus = Math.max(0, Math.min(p.amount * b.percentage / 100, st().merchant(w.merchantId).maxCharge - w.balance - p.amount));
        if (!BackendStandIn.credit(w, p.amount + bonus)) return 103;
        p.credited = true;
        return 0;
    }

    static Map<String, Object> walletReply(Wallet w) {
        Map<String, Object> out = map("status", "OK", "error", 0, "walletInfo", BackendStandIn.walletInfo(w));
        BackendStandIn.packets(w, out);
        out.put("maxCharge", st().merchant(w.merchantId).maxCharge);
        return out;
    }

    /** Payments of a wallet paid at the provider and not yet credited (the app's recovery lists). */
    static List<Object> uncredited(int walletId, String provider, boolean wholeUnits) {
        List<Object> out = new ArrayList<>();
        for (Payment p : st().payments.values())
            if (p.walletId == walletId && p.provider.equals(provider) && p.status.equals("paid") && !p.credited) {
                Wallet w = st().wallets.get(walletId);
                long amount = wholeUnits ? p.amount / (long) Math.pow(10, st().merchant(w.merchantId).decimalPlaces) : p.amount;
                out.add(map("accountId", walletId, "paymentId", p.id, "amount", amount, "lastModified", String.valueOf(p.lastModified)));
            }
        return out;
    }

    static Payment payment(String id, String provider, Wallet w) {
        Payment p = id == null ? null : st().payments.get(id);
        return p != null && p.provider.equals(provider) && w != null && p.walletId == w.id ? p : null;
    }

    static void routes() {
        // recharge sizes (whole units): the Braintree path serves the Braintree, Stripe and Zeta screens
        route("GET", "/braintree/v1/(paypal/|satispay/)?recharges/merchant/(\\d+)", r -> {
            auth(r);
            Merchant m = st().merchant(r.id(2));
            String key = r.g(1) == null ? "BRAINTREE" : r.g(1).equals("paypal/") ? "PAYPAL" : "SATISPAY";
            int[] sizes = m == null ? null : m.rechargeSizes.get(key);
            return ok(sizes == null ? map("recharges", new int[0], "error", 105, "status", "KO") : map("recharges", sizes, "error", 0, "status", "OK"));
        });
        route("GET", "/braintree/v2/payment/type/(\\d+)", r -> ok(map("paymentMethods",
                st().merchant(BackendStandIn.own(auth(r), r.id(1)).merchantId).paymentTypes)));

        // ---- Braintree ----
        route("GET", "/braintree/v1/token/(\\d+)", r -> {
            User u = auth(r);
            Wallet w = st().wallets.get(r.id(1));
            int e = check(u, w, "BRAINTREE", 0, u.boundDevice);
            return ok(e != 0 ? ko(e) : map("status", "OK", "error", 0, "token", "sandbox_" + BackendState.random(8) + "_" + w.merchantId));
        });
        route("GET", "/braintree/v1/paymentMethods/(\\d+)", r -> {
            User u = auth(r);
            int e = check(u, st().wallets.get(r.id(1)), "BRAINTREE", 0, u.boundDevice);
            List<Object> methods = new ArrayList<>();
            for (String t : BRAINTREE_METHODS) methods.add(map("paymentMethodType", t));
            return ok(e != 0 ? ko(e) : map("status", "OK", "error", 0, "payments", methods));
        });
        route("POST", "/braintree/v3/checkout", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            long amount = num(b, "amount");
            String nonce = str(b, "paymentMethodNonce");
            int e = check(u, w, "BRAINTREE", amount, str(b, "mobileUid"));
            if (e == 0 && !List.of(BRAINTREE_METHODS).contains(str(b, "paymentType"))) e = 101;
            boolean used = st().payments.values().stream().anyMatch(p -> p.provider.equals("BRAINTREE") && p.method.equals(nonce));
            if (e == 0 && (amount <= 0 || nonce == null || nonce.isBlank() || used || nonce.contains("declined") || nonce.contains("consumed"))) e = 102;
            if (e == 0 && nonce.contains("gateway-rejected")) e = 107;
            if (e != 0) return ok(map("status", "KO", "error", e, "errorMessage", "Payment refused (" + e + ")"));
            Payment p = newPayment("BRAINTREE", "bt_", w, amount);
            p.method = nonce;
            p.status = "paid";
            e = credit(p, w);
            return ok(e != 0 ? ko(e) : walletReply(w));
        });

        // ---- Stripe ----
        route("GET", "/braintree/v1/stripe/public-key/(\\d+)", r -> {
            User u = auth(r);
            Wallet w = st().wallets.get(r.id(1));
            int e = check(u, w, "STRIPE", 0, u.boundDevice);
            return ok(e != 0 ? ko(e) : map("status", "OK", "error", 0, "pk", "pk_test_standin_" + w.merchantId));
        });
        route("POST", "/braintree/v1/stripe/ephemeral-key/(\\d+)", r -> {
            User u = auth(r);
            Wallet w = BackendStandIn.own(u, r.id(1));
            long now = System.currentTimeMillis() / 1000;
            return ok(map("id", "ephkey_" + BackendState.random(8), "object", "ephemeral_key",
                    "associated_objects", List.of(map("id", "cus_standin_" + u.id, "type", "customer")),
                    "created", now, "expires", now + 3600, "livemode", false, "secret", "ek_test_" + BackendState.random(12) + "_" + w.id));
        });
        route("POST", "/braintree/v1/stripe/payment", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            long whole = num(b, "amount");
            String method = str(b, "paymentMethodId");
            int e = check(u, w, "STRIPE", w == null ? 0 : minor(w, whole), str(b, "mobileUid"));
            if (e == 0 && (whole <= 0 || method == null || method.isBlank())) e = 133;
            if (e == 0 && method.toLowerCase().contains("declined")) e = 127;
            if (e != 0) return ok(ko(e));
            Payment p = newPayment("STRIPE", "pi_", w, minor(w, whole));
            p.method = method;
            p.secret = p.id + "_secret_" + BackendState.random(8);
            boolean action = method.toLowerCase().contains("threedsecure") || method.toLowerCase().contains("3ds");
            p.status = action ? "requires_action" : "paid";
            return ok(map("status", "OK", "error", 0, "requiresAction", action, "paymentId", p.id, "clientSecret", p.secret));
        });
        route("POST", "/braintree/v1/stripe/balance", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            int e = check(u, w, "STRIPE", 0, str(b, "mobileUid"));
            if (e != 0 && e != 103) return ok(ko(e));
            Payment p = payment(str(b, "paymentId"), "STRIPE", w);
            if (p == null) return ok(ko(129));
            String reported = String.valueOf(str(b, "paymentStatus"));
            if (p.status.equals("requires_action") && List.of("succeeded", "failed", "canceled").contains(reported))
                p.status = reported.equals("succeeded") ? "paid" : reported; // the outcome of the 3-D Secure step
            if (p.credited) return ok(ko(131));
            switch (p.status) {
                case "paid": e = credit(p, w); return ok(e != 0 ? ko(e) : walletReply(w));
                case "failed": return ok(ko(128));
                case "canceled": return ok(ko(130));
                default: return ok(ko(132));
            }
        });
        route("GET", "/braintree/v1/stripe/transactions/succeeded/(\\d+)", r -> ok(map("status", "succeeded",
                "transactions", uncredited(BackendStandIn.own(auth(r), r.id(1)).id, "STRIPE", true))));

        // ---- PayPal: the checkout page, create, approval page, execute ----
        route("GET", "/uaa/paypal/checkout", r -> html(200, "PayPal",
                "<h1>PayPal</h1><div id=\"paypal-button-container\"></div><p id=\"result\"></p>"));
        route("POST", "/braintree/v1/paypal/payment/create", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            long amount = num(b, "amount");
            int e = check(u, w, "PAYPAL", amount, str(b, "mobileUid"));
            if (e != 0) return ok(map("status", String.valueOf(e)));
            if (amount <= 0) throw new BackendStandIn.Fail(400, BackendStandIn.msg("amount must be positive"));
            Payment p = newPayment("PAYPAL", "PAYID-", w, amount);
            return ok(map("status", "OK", "paymentId", p.id, "approvalUrl", st().seed.publicHost + "/uaa/paypal/approve?paymentId=" + p.id));
        });
        route("GET", "/uaa/paypal/approve", r -> {
            Payment p = st().payments.get(String.valueOf(r.q("paymentId")));
            if (p == null || !p.provider.equals("PAYPAL")) return html(404, "PayPal", "<p>Pagamento sconosciuto.</p>");
            if (p.status.equals("pending")) BackendState.pay(p.id, !"cancel".equals(r.q("outcome")));
            if (p.status.equals("paid")) p.method = "PAYER" + BackendState.random(5).toUpperCase();
            return html(200, "PayPal", "<p id=\"status\">" + p.status + "</p><p id=\"payerId\">" + p.method + "</p>");
        });
        route("POST", "/braintree/v3/paypal/payment/execute", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            int e = check(u, w, "PAYPAL", 0, str(b, "mobileUid"));
            if (e != 0 && e != 103) return ok(map("status", String.valueOf(e)));
            Payment p = payment(str(b, "paymentId"), "PAYPAL", w);
            if (p == null || p.credited || !p.status.equals("paid") || !p.method.equals(str(b, "payerId")))
                return ok(map("status", "KO", "error", p == null ? "PAYMENT_NOT_FOUND" : p.credited ? "PAYMENT_ALREADY_EXECUTED" : "PAYMENT_NOT_APPROVED"));
            e = credit(p, w);
            Map<String, Object> out = walletReply(w);
            out.put("paymentId", p.id);
            if (e != 0) out.put("status", String.valueOf(e));
            return ok(out);
        });

        // ---- Satispay ----
        route("POST", "/braintree/v1/satispay/checkout", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            long amount = num(b, "amount");
            int e = check(u, w, "SATISPAY", amount, str(b, "mobileUid"));
            if (e == 0 && amount <= 0) e = 111;
            if (e == 0 && !String.valueOf(str(b, "phoneNumber")).matches("\\+[1-9][0-9]{7,14}")) e = 114;
            if (e != 0) return ok(ko(e));
            return ok(map("status", "OK", "error", 0, "chargeId", newPayment("SATISPAY", "ch-", w, amount).id));
        });
        route("POST", "/braintree/v3/satispay/balance", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            int e = check(u, w, "SATISPAY", 0, str(b, "mobileUid"));
            if (e != 0 && e != 103) return ok(ko(e));
            String annotated = String.valueOf(str(b, "chargeId"));
            Payment p = null;
            for (Payment x : st().payments.values()) if (annotated.contains(x.id)) p = payment(x.id, "SATISPAY", w);
            if (p == null) return ok(ko(113));
            if (p.credited) return ok(ko(116));
            switch (p.status) {
                case "paid": e = credit(p, w); return ok(e != 0 ? ko(e) : walletReply(w));
                case "canceled": return ok(ko(117));
                case "failed": return ok(ko(112));
                default: return ok(ko(115));
            }
        });
        route("GET", "/braintree/v1/satispay/transactions/approved/(\\d+)", r -> ok(map("status", "OK",
                "transactions", uncredited(BackendStandIn.own(auth(r), r.id(1)).id, "SATISPAY", false))));

        // ---- Zeta: checkout, the payment page, success/failure pages, balance ----
        route("POST", "/braintree/v1/zeta/checkout", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            long whole = num(b, "amount");
            int e = check(u, w, "ZETA", w == null ? 0 : minor(w, whole), str(b, "mobileUid"));
            if (e == 0 && whole <= 0) e = 118;
            if (e != 0) return ok(ko(e));
            Payment p = newPayment("ZETA", "zt", w, minor(w, whole));
            return ok(map("status", "OK", "error", 0, "transactionId", p.id,
                    "redirectUserTo", "https://api.example/uaa/zeta/pay?transactionId=" + p.id));
        });
        route("GET", "/uaa/zeta/pay", r -> {
            Payment p = st().payments.get(String.valueOf(r.q("transactionId")));
            if (p == null || !p.provider.equals("ZETA")) return html(404, "Zeta", "<p>Transazione sconosciuta.</p>");
            if (r.q("outcome") == null)
                return html(200, "Zeta", "<p>" + Packets.money(p.amount, st().merchant(st().wallets.get(p.walletId).merchantId)) + "</p>"
                        + "<a id=\"pay\" href=\"/uaa/zeta/pay?transactionId=" + p.id + "&outcome=success\">Paga</a> "
                        + "<a id=\"cancel\" href=\"/uaa/zeta/pay?transactionId=" + p.id + "&outcome=failure\">Annulla</a>");
            if (p.status.equals("pending")) BackendState.pay(p.id, r.q("outcome").equals("success"));
            BackendStandIn.Reply back = html(302, "Zeta", "");
            back.headers.put("Location", "https://api.example/uaa/zeta/" + (p.status.equals("paid") ? "success" : "failure") + "?transactionId=" + p.id);
            return back;
        });
        route("GET", "/uaa/zeta/(success|failure)", r -> html(200, "Zeta", "<p>" + r.g(1) + "</p>"));
        route("POST", "/braintree/v3/zeta/balance", r -> {
            User u = auth(r);
            JsonObject b = r.json();
            Wallet w = wallet(b);
            int e = check(u, w, "ZETA", 0, str(b, "mobileUid"));
            if (e != 0 && e != 103) return ok(ko(e));
            Payment p = payment(str(b, "transactionId"), "ZETA", w);
            if (p == null) return ok(ko(123));
            if (p.credited) return ok(ko(124));
            if (!p.status.equals("paid")) return ok(ko(p.status.equals("pending") ? 122 : 121));
            e = credit(p, w);
            return ok(e != 0 ? ko(e) : walletReply(w));
        });

        // ---- QR codes (issued by BackendState.rechargeQr / policyQr) ----
        route("POST", "/wallet/v3/accounts/(\\d+)/qrCode", r -> {
            User u = auth(r);
            Wallet w = BackendStandIn.own(u, r.id(1));
            JsonObject b = r.json();
            BackendState.QrRecharge q = st().qrCodes.get(String.valueOf(str(b, "uuid")));
            int e = u.boundDevice == null || !u.boundDevice.equals(str(b, "mobileUid")) ? 206
                    : q == null ? 204 : q.usedBy != 0 ? 201 : q.expiresAt < System.currentTimeMillis() ? 203
                    : q.merchantId != w.merchantId ? 205 : !BackendStandIn.credit(w, q.amount) ? 202 : 0;
            if (e != 0) return ok(map("error", "QR code refused (" + e + ")", "errorCode", e));
            q.usedBy = w.id;
            Map<String, Object> out = map("error", "", "errorCode", 0, "amount", q.amount, "walletInfo", BackendStandIn.walletInfo(w));
            return ok(BackendStandIn.packets(w, out));
        });
        route("POST", "/wallet/v3/accounts/(\\d+)/policy/qrcode", r -> {
            User u = auth(r);
            Wallet w = BackendStandIn.own(u, r.id(1));
            JsonObject b = r.json();
            BackendStandIn.device(u, b);
            String[] mask = String.valueOf(str(b, "encryptedPolicy")).split("\\.");
            String[] f;
            try {
                f = new String(java.util.Base64.getUrlDecoder().decode(mask[0]), java.nio.charset.StandardCharsets.UTF_8).split(":");
            } catch (IllegalArgumentException ex) {
                f = new String[0];
            }
            Merchant m = f.length == 3 && f[0].matches("\\d+") ? st().merchant(Integer.parseInt(f[0])) : null;
            String plain = String.join(":", f);
            if (m == null || mask.length != 2 || !Packets.mac(m.packetKey, plain).startsWith(mask[1]) || mask[1].length() != 16)
                return ok(map("status", "INVALID_CODE", "devicePacketV1", null, "devicePacketV2", null));
            if (m.id != w.merchantId) return ok(map("status", "INVALID_MERCHANT", "devicePacketV1", null, "devicePacketV2", null));
            if (Long.parseLong(f[2]) * 1000 < System.currentTimeMillis()) return ok(map("status", "EXPIRED_CODE", "devicePacketV1", null, "devicePacketV2", null));
            w.policy = Integer.parseInt(f[1]) & 3;
            w.packetNumber++;
            return ok(BackendStandIn.packets(w, map("status", "OK")));
        });
    }
}
