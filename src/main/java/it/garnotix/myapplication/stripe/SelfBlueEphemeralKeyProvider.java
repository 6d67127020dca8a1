/*
 * Gives the Stripe SDK a key for the wallet's customer. Each createEphemeralKey call is queued on
 * a single worker thread, so requests run one at a time, in order. The worker posts the wallet id
 * and API version, then reads the body from the input or error stream according to the status. It
 * reports to the listener on that worker thread: onKeyUpdate for 200, onKeyUpdateFailure with the
 * status and body otherwise, or with 0 and the exception message on an I/O failure. After
 * destroy() new calls are dropped without any callback.
 */
package it.garnotix.myapplication.stripe;

import android.util.Log;

import com.google.gson.JsonObject;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Gives the Stripe SDK the ephemeral key of the wallet's Stripe customer. The key is created by the
 * backend: POST .../ephemeral-key/{walletId} with {"accountId", "apiVersion"} and the user's bearer
 * token; a 200 answer is the raw ephemeral key JSON, handed to the SDK as it is. Requests run on a
 * worker thread, which destroy() stops.
 */
public class SelfBlueEphemeralKeyProvider implements EphemeralKeyProvider {

    private static final String LOG_TAG = "SelfBlueEphemeralKeyProvider";
    private static final String EPHEMERAL_KEY_URL = "https://backend.example/braintree/v1/stripe/ephemeral-key/%s";

    private final int walletId;
    private final String accessToken;
    /**
     * A single thread serializes the key requests the SDK makes. It lives from construction until
     * destroy().
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SelfBlueEphemeralKeyProvider(int walletId, String accessToken) {
        this.walletId = walletId;
        this.accessToken = accessToken;
    }

    @Override
    public void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener) {
        // After destroy() the call returns silently, and the listener gets neither success nor
        // failure.
        if (executor.isShutdown())
            return;
        executor.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("accountId", walletId);
                jsonObject.addProperty("apiVersion", apiVersion);

                // walletId appears both in the path and as "accountId" in the body.
                connection = (HttpsURLConnection) new URL(String.format(EPHEMERAL_KEY_URL, walletId)).openConnection();
                // Connecting and reading each wait up to 40 seconds. A stall in either phase ends
                // in the IOException branch, which reports failure with code 0.
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is written in full and the stream closed before getResponseCode, which
                // sends the request and waits for the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }

                int statusCode = connection.getResponseCode();
                // For 4xx and 5xx, getInputStream throws, so error bodies come from
                // getErrorStream. That stream may be null when there is no body, and then body is
                // "".
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : readAll(in);
                // Only exactly 200 counts as success. Any other status, including 201, goes to
                // onKeyUpdateFailure with its own code.
                if (statusCode == 200) {
                    keyUpdateListener.onKeyUpdate(body);
                } else {
                    Log.e(LOG_TAG, "Errore: ephemeral key ritorna http status code " + statusCode);
                    keyUpdateListener.onKeyUpdateFailure(statusCode, body);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Errore: ephemeral key fallito con eccezione: " + e.getMessage());
                // Code 0 marks a failure with no HTTP status. String.valueOf turns a null message
                // into the text "null".
                keyUpdateListener.onKeyUpdateFailure(0, String.valueOf(e.getMessage()));
            } finally {
                // Runs after both outcomes, including when a listener callback throws.
                if (connection != null)
                    connection.disconnect();
            }
        });
    }

    /**
     * Stops the worker: a request under way is interrupted and no new one starts.
     */
    public void destroy() {
        // Queued requests that have not started yet are discarded and never reach their listener.
        executor.shutdownNow();
    }

    private static String readAll(InputStream in) throws IOException {
        // Closes the stream the caller passed in, whichever way the read ends.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // The body is decoded as UTF-8 only after all bytes are read, so a multi-byte
            // character split across two 4096-byte reads stays intact.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
