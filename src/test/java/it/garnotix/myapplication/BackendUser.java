package it.garnotix.myapplication;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendStandIn;
import standin.backend.BackendState;

/**
 * Test support: a user registered, confirmed and logged in at the backend stand-in, with the
 * preferences the login leaves on the phone; wallets are activated at the stand-in and stored as
 * the app stores them.
 */
public final class BackendUser {

    public static final String UID = "phone-1";
    public final String email = "user" + System.nanoTime() + "@example.org";
    public final String password = "segreta12";
    public final String token;
    public final long id;
    private final Context context;

    public BackendUser(Context context) throws Exception {
        this.context = context;
        BackendStandIn.ensureStarted();
        http("POST", "/uaa/user/registration", "{\"firstName\":\"Ada\",\"lastName\":\"Rossi\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"matchingPassword\":\"" + password + "\",\"birthDate\":\"3/7/1990\",\"gender\":1}", null);
        Matcher link = Pattern.compile("https://\\S*confirm\\?token=[0-9a-f]+").matcher(BackendState.mails(email).get(0).body);
        assertTrue(link.find());
        http("GET", link.group().replaceFirst("https://[^/]+", ""), null, null);
        token = login(email, password);
        id = BackendState.user(email).id;
        prefs().edit().putString("access_token", token).putString("PREF_MOBILE_ID", UID).putLong("id", id)
                .putString("email", email).putString("firstName", "Ada").putString("lastName", "Rossi").commit();
        http("POST", "/wallet/v8/userInfoWithWallets", "{\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}", token);
    }

    public SharedPreferences prefs() {
        return context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    /** Activates a wallet at a machine of the seed and stores it on the phone; returns its id. */
    public int activate(int merchantId, int location, int machine) throws Exception {
        JsonObject r = JsonParser.parseString(http("POST", "/wallet/v7/accounts", String.format("{\"merchantId\":\"%04X\",\"locationCode\":\"%02X\","
                + "\"policyMask\":\"00\",\"machineId\":\"%04X\",\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}", merchantId, location, machine), token)).getAsJsonObject();
        JsonObject merchant = r.getAsJsonObject("merchantInfo");
        int walletId = r.getAsJsonObject("account").get("id").getAsInt();
        DBManager.getInstance(context).insertWallet(new Wallet(walletId, merchant.get("companyName").getAsString(), 0, merchantId, location, "",
                r.get("devicePacketV1").getAsString(), null, merchant.get("currency").getAsString(), 2L, "IT", id, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
        return walletId;
    }

    public static String http(String method, String path, String body, String token) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://vending.service.example" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The OAuth page: CSRF field and session cookie, then the form post whose 302 carries the token. */
    private static String login(String user, String password) throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL("https://wallet.host.example/uaa/oauth/authorize?client_id=c"
                + "&redirect_uri=appservercallback://walletapp&scope=UAPP&response_type=token").openConnection();
        String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        Matcher csrf = Pattern.compile("value=\"([0-9a-f]+)\"").matcher(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(csrf.find());
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://wallet.host.example/uaa/login").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setRequestProperty("Cookie", cookie);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password + "&_csrf=" + csrf.group(1)
                    + "&client_id=c&sender=mobile").getBytes(StandardCharsets.UTF_8));
        }
        Matcher token = Pattern.compile("access_token=([^&]+)").matcher(post.getHeaderField("Location"));
        assertTrue(token.find());
        return token.group(1);
    }
}
