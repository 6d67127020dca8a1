package it.garnotix.myapplication.dto;

/**
 * Common type of the codes QRCodeUtil.decodeScanRecord recognises: a RechargeQrCodeDTO or an
 * ActivatePolicyMaskDTO. Callers tell them apart with instanceof.
 */
public class ValidQrCodeDTO {

    public ValidQrCodeDTO() {
    }
}
