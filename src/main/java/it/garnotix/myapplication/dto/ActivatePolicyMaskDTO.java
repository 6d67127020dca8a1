package it.garnotix.myapplication.dto;

/**
 * A promotion code: policyMask is sent to the backend as "encryptedPolicy", friendlyName is shown
 * in the confirmation dialog.
 */
public class ActivatePolicyMaskDTO extends ValidQrCodeDTO {
    private String policyMask;
    private String friendlyName;

    public ActivatePolicyMaskDTO() {
    }

    public String getPolicyMask() {
        return policyMask;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
