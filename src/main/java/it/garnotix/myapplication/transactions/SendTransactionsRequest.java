package it.garnotix.myapplication.transactions;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that sends a JSON body with the user's Bearer token and hands back the
 * response body as text (an empty body gives "").
 */
public class SendTransactionsRequest extends Request<String> {

    private final String accessToken;
    private final Response.Listener<String> onSuccess;
    private final String jsonBody;

    public SendTransactionsRequest(int method, String url, String accessToken, Response.Listener<String> onSuccess,
                                   Response.ErrorListener onError, String jsonBody) {
        super(method, url, onError);
        this.accessToken = accessToken;
        this.onSuccess = onSuccess;
        this.jsonBody = jsonBody;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        onSuccess.onResponse(response);
    }
}
