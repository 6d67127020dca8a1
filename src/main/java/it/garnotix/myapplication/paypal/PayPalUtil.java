package it.garnotix.myapplication.paypal;

import com.google.gson.Gson;

/**
 * Builds the script PayPalActivity runs in the PayPal checkout page once it has loaded. The page
 * carries PayPal's checkout.js (object "paypal") and an element "paypal-button-container"; the
 * script renders the PayPal button there and drives the payment through the backend, reporting
 * each step to the app's JavaScript interface:
 * <ul>
 * <li>button pressed: POST create URL {"accountId", "mobileUid", "amount"} (minor units, as text)
 * with the bearer token; HTTP 200 → responseCreatePayment(status) where status is "OK" or the
 * backend's error code as text, and on "OK" the answer's "paymentId" opens the PayPal approval;
 * other HTTP status → errorCreatePayment(status code as text).</li>
 * <li>payment approved (payerId given) or cancelled (payerId null) by the payer: POST execute URL
 * {"accountId", "mobileUid", "paymentId", "payerId"}, the backend executes an approved payment and
 * refuses any other; HTTP 200 → responseExecutePayment(answer body); other →
 * errorExecutePayment(status code as text).</li>
 * </ul>
 * onPageFinished runs it after each load of the checkout page, so it renders the button once per load.
 */
public class PayPalUtil {

    private PayPalUtil() {
    }

    /**
     * @param params [0] PayPal environment ("sandbox" or "production"), [1] locale (e.g. "it_IT"),
     *               [2] wallet id, [3] mobile uid, [4] amount in minor units, [5] access token,
     *               [6] name of the JavaScript interface, [7] create payment URL, [8] execute
     *               payment URL
     */
    public static String getJavascript(String[] params) {
        final Gson gson = new Gson();
        final String[] literals = new String[params.length];
        for (int i = 0; i < params.length; i++)
            literals[i] = gson.toJson(params[i]);

        return "(function () {\n"
                + "  var env = " + literals[0] + ", locale = " + literals[1] + ", accountId = " + literals[2] + ",\n"
                + "      mobileUid = " + literals[3] + ", amount = " + literals[4] + ", token = " + literals[5] + ",\n"
                + "      app = window[" + literals[6] + "], createUrl = " + literals[7] + ", executeUrl = " + literals[8] + ";\n"
                + "  if (!window.paypal || window.paypalButtonRendered) return;\n"
                + "  window.paypalButtonRendered = true;\n"
                + "  function post(url, body) {\n"
                + "    return new Promise(function (resolve, reject) {\n"
                + "      var xhr = new XMLHttpRequest();\n"
                + "      xhr.open('POST', url);\n"
                + "      xhr.setRequestHeader('Content-Type', 'application/json; charset=utf-8');\n"
                + "      xhr.setRequestHeader('Authorization', 'Bearer ' + token);\n"
                + "      xhr.setRequestHeader('Accept-Language', locale.split('_')[0]);\n"
                + "      xhr.onload = function () { if (xhr.status === 200) resolve(xhr.responseText); else reject(String(xhr.status)); };\n"
                + "      xhr.onerror = function () { reject('0'); };\n"
                + "      xhr.send(JSON.stringify(body));\n"
                + "    });\n"
                + "  }\n"
                + "  function execute(paymentId, payerId) {\n"
                + "    return post(executeUrl, {accountId: accountId, mobileUid: mobileUid, paymentId: paymentId, payerId: payerId})\n"
                + "        .then(function (text) { app.responseExecutePayment(text); },\n"
                + "              function (status) { app.errorExecutePayment(status); });\n"
                + "  }\n"
                + "  paypal.Button.render({\n"
                + "    env: env,\n"
                + "    locale: locale,\n"
                + "    commit: true,\n"
                + "    payment: function () {\n"
                + "      return post(createUrl, {accountId: accountId, mobileUid: mobileUid, amount: amount}).then(function (text) {\n"
                + "        var answer = JSON.parse(text);\n"
                + "        app.responseCreatePayment(String(answer.status));\n"
                + "        if (answer.status !== 'OK') throw new Error(String(answer.status));\n"
                + "        return answer.paymentId;\n"
                + "      }, function (status) {\n"
                + "        app.errorCreatePayment(status);\n"
                + "        throw new Error(status);\n"
                + "      });\n"
                + "    },\n"
                + "    onAuthorize: function (data) { return execute(data.paymentID, data.payerID); },\n"
                + "    onCancel: function (data) { return execute(data.paymentID, null); }\n"
                + "  }, '#paypal-button-container');\n"
                + "})();";
    }
}
