package it.garnotix.myapplication.dto;

/**
 * Data of a P2P credit push (type 3): the credit waits at the backend under rechargeId until the
 * receiver redeems it on a wallet of merchantId.
 */
public class FirebaseP2PNotificationDTO {
    private int type;
    private String message;
    private Long amount;
    private Long rechargeId;
    private String merchant;
    private Long merchantId;

    public FirebaseP2PNotificationDTO() {
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public Long getAmount() {
        return amount;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public String getMerchant() {
        return merchant;
    }

    public Long getMerchantId() {
        return merchantId;
    }
}
