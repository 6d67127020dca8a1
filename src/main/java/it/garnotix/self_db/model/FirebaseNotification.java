/*
 * Holds one notification as plain data. The title, type, amount, merchant, wallet, timestamp and
 * recharge id are fixed at construction. The message, read and used flags and merchant id can be
 * changed through setters, so a screen can update an item in place.
 */
package it.garnotix.self_db.model;

/**
 * A notification shown in the notification list. read and used are 0/1 flags; timestamp holds
 * milliseconds as text; rechargeId is 0 for info and free-drinks promotions (types 4-6, 10).
 */
public class FirebaseNotification {
    private final String title;
    /**
     * Not final, so setMerchantMessage can replace the text after construction.
     */
    private String merchantMessage;
    private final int type;
    /**
     * Boxed, so it can be null; callers must check before unboxing.
     */
    private final Long amount;
    /**
     * Kept as an int rather than a boolean; setRead stores any value unchecked, so the 0/1 rule is
     * up to callers.
     */
    private int read;
    private int used;
    private final String merchantName;
    private final Long walletId;
    /**
     * Compare as numbers after Long.parseLong: as strings "9" sorts after "10".
     */
    private final String timestamp;
    private final Long rechargeId;
    /**
     * Not final and set separately with setMerchantId, so it may stay null after construction.
     */
    private Long merchantId;

    public FirebaseNotification(String title, String merchantMessage, int type, Long amount, int read, int used,
                                String merchantName, Long walletId, String timestamp, Long rechargeId, Long merchantId) {
        this.title = title;
        this.merchantMessage = merchantMessage;
        this.type = type;
        this.amount = amount;
        this.read = read;
        this.used = used;
        this.merchantName = merchantName;
        this.walletId = walletId;
        this.timestamp = timestamp;
        this.rechargeId = rechargeId;
        this.merchantId = merchantId;
    }

    public String getTitle() {
        return title;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    public int getType() {
        return type;
    }

    public Long getAmount() {
        return amount;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public Long getWalletId() {
        return walletId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    @Override
    public String toString() {
        // Prints every field, including the message text and the wallet id.
        return "FirebaseNotification{title='" + title + "', merchantMessage='" + merchantMessage + "', type=" + type
                + ", amount=" + amount + ", read=" + read + ", used=" + used + ", merchantName='" + merchantName
                + "', walletId=" + walletId + ", timestamp='" + timestamp + "', rechargeId=" + rechargeId
                + ", merchantId=" + merchantId + "}";
    }
}
