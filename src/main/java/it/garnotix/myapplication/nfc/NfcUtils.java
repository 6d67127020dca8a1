package it.garnotix.myapplication.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;

/**
 * NFC state of the phone and the NFC credentials of the wallets, kept in the preference
 * NFC_CREDENTIALS as a JSON object from wallet id to credentials.
 */
public class NfcUtils {

    public static final String NFC_CREDENTIALS = "NFC_CREDENTIALS";

    public enum NfcStatus {ENABLED, DISABLED, NOT_PRESENT}

    private NfcUtils() {
    }

    public static NfcStatus getNfcStatus(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) return NfcStatus.NOT_PRESENT;
        return nfcAdapter.isEnabled() ? NfcStatus.ENABLED : NfcStatus.DISABLED;
    }

    /**
     * Returns null when no credentials are stored for the wallet.
     */
    public static NfcCredentials getNfcCredentials(SharedPreferences sharedPreferences, int walletId) {
        String json = sharedPreferences.getString(NFC_CREDENTIALS, null);
        if (json == null) return null;
        Map<String, NfcCredentials> credentialsByWallet = new Gson().fromJson(json, new TypeToken<Map<String, NfcCredentials>>() {
        }.getType());
        return credentialsByWallet == null ? null : credentialsByWallet.get(String.valueOf(walletId));
    }

    /**
     * Stores the credentials of each wallet of the login answer, in place of those stored before.
     */
    public static void initNfcCredentials(SharedPreferences sharedPreferences, UserInfoWithWalletResponseDTO userInfoWithWalletResponseDTO) {
        JsonObject credentialsByWallet = new JsonObject();
        if (userInfoWithWalletResponseDTO.getWallets() != null) {
            for (UserInfoWithWalletResponseDTO.WalletDTO wallet : userInfoWithWalletResponseDTO.getWallets()) {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("pwd", wallet.getNfcPwd());
                credentials.addProperty("ack", wallet.getNfcAck());
                credentialsByWallet.add(String.valueOf(wallet.getAccountId()), credentials);
            }
        }
        sharedPreferences.edit().putString(NFC_CREDENTIALS, credentialsByWallet.toString()).apply();
    }
}
