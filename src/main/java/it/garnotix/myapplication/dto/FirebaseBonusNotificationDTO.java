package it.garnotix.myapplication.dto;

/**
 * Data of a bonus push (types 1 and 2). The push data values are strings; Gson reads the numeric
 * ones from their text.
 */
public class FirebaseBonusNotificationDTO {
    private int type;
    private String defaultMessage;
    private String merchantMessage;
    private String merchant;
    private Long walletId;
    private Long amount;
    private Long rechargeId;

    public FirebaseBonusNotificationDTO() {
    }

    public int getType() {
        return type;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public String getMerchant() {
        return merchant;
    }

    public Long getWalletId() {
        return walletId;
    }

    public Long getAmount() {
        return amount;
    }

    public Long getRechargeId() {
        return rechargeId;
    }
}
