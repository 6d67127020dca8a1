package it.garnotix.myapplication.qrcode;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garnotix.myapplication.dto.ActivatePolicyMaskDTO;
import it.garnotix.myapplication.dto.RechargeQrCodeDTO;
import it.garnotix.myapplication.dto.ValidQrCodeDTO;

/**
 * Reads the text of a scanned code. A code is a JSON object:
 * a recharge code {"uuid": "...", "amount": minor units}, redeemed at the backend by its uuid;
 * a promotion code {"policyMask": "...", "friendlyName": "..."}, whose policyMask the backend
 * reads as "encryptedPolicy".
 */
public class QRCodeUtil {

    public static class InvalidQrCodeException extends Exception {
        public InvalidQrCodeException(String message) {
            super(message);
        }
    }

    /**
     * @throws InvalidQrCodeException when the text is JSON but not one of the two codes
     * @throws com.google.gson.JsonSyntaxException when the text is not JSON or a field has the
     *                                             wrong type
     */
    public static ValidQrCodeDTO decodeScanRecord(String displayValue) throws InvalidQrCodeException {
        JsonElement element = JsonParser.parseString(displayValue);
        if (!element.isJsonObject()) {
            throw new InvalidQrCodeException("Codice QR non riconosciuto: " + displayValue);
        }
        JsonObject code = element.getAsJsonObject();
        if (code.has("uuid") && code.has("amount")) {
            return new Gson().fromJson(code, RechargeQrCodeDTO.class);
        }
        if (code.has("policyMask") && code.has("friendlyName")) {
            return new Gson().fromJson(code, ActivatePolicyMaskDTO.class);
        }
        throw new InvalidQrCodeException("Codice QR non riconosciuto: " + displayValue);
    }
}
