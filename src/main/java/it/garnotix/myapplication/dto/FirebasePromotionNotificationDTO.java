package it.garnotix.myapplication.dto;

/**
 * Data of a free-drinks push (types 4 to 6), kept as the strings the push carries. endPromotion
 * is in milliseconds.
 */
public class FirebasePromotionNotificationDTO {
    private String walletId;
    private String type;
    private String message;
    private String endPromotion;

    public FirebasePromotionNotificationDTO() {
    }

    public String getWalletId() {
        return walletId;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getEndPromotion() {
        return endPromotion;
    }
}
