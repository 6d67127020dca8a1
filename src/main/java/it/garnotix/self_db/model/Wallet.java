/*
 * Holds one wallet row. Balance and the two access packets are the only mutable fields: their
 * setters overwrite them in place, with no check. All other values are fixed at construction. Some
 * getters return boxed types built from primitive fields, so those results are never null.
 */
package it.garnotix.self_db.model;

/**
 * A wallet of the user at one merchant and location, as stored in the "wallets" table.
 * Amounts are in the merchant's minor units; decimalPlaces says how many of them make a unit.
 * The fc* fields are the loyalty (fidelity) card: status 1 means active.
 */
public class Wallet {
    private final int id;
    private final String name;
    /**
     * Not final; setBalance overwrites it with no range or sign check.
     */
    private int balance;
    private final long merchantId;
    private final long locationCode;
    private final String createdAt;
    /**
     * The two packet fields are stored separately, and each setter replaces only its own field, so
     * updating one leaves the other as it was.
     */
    private String accessPacket40bytes;
    private String accessPacket63bytes;
    private final String currency;
    private final int decimalPlaces;
    private final String country;
    /**
     * Boxed, so it may be null, unlike merchantId and locationCode.
     */
    private final Long userId;
    private final int scaleFactor;
    private final int fcCollectionType;
    private final int fcRechargeRule;
    private final int fcCollectionRule;
    private final int fcCurrencyUnit;
    private final int fcPoints;
    private final int fcThreshold;
    private final int fcReward;
    private final int fcStatus;
    private final int maxCharge;

    /**
     * decimalPlaces is taken as a long but stored as an int below.
     */
    public Wallet(int id, String name, int balance, long merchantId, long locationCode, String createdAt,
                  String accessPacket40bytes, String accessPacket63bytes, String currency, long decimalPlaces,
                  String country, Long userId, int scaleFactor, int fcCollectionType, int fcRechargeRule,
                  int fcCollectionRule, int fcCurrencyUnit, int fcPoints, int fcThreshold, int fcReward,
                  int fcStatus, int maxCharge) {
        this.id = id;
        this.name = name;
        this.balance = balance;
        this.merchantId = merchantId;
        this.locationCode = locationCode;
        this.createdAt = createdAt;
        this.accessPacket40bytes = accessPacket40bytes;
        this.accessPacket63bytes = accessPacket63bytes;
        this.currency = currency;
        // The cast keeps only the low 32 bits: 4294967298 (2^32 + 2) becomes 2. Values within int
        // range are unchanged.
        this.decimalPlaces = (int) decimalPlaces;
        this.country = country;
        this.userId = userId;
        this.scaleFactor = scaleFactor;
        this.fcCollectionType = fcCollectionType;
        this.fcRechargeRule = fcRechargeRule;
        this.fcCollectionRule = fcCollectionRule;
        this.fcCurrencyUnit = fcCurrencyUnit;
        this.fcPoints = fcPoints;
        this.fcThreshold = fcThreshold;
        this.fcReward = fcReward;
        this.fcStatus = fcStatus;
        this.maxCharge = maxCharge;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /**
     * Autoboxes the primitive field, so the result is never null; compare two of them with equals,
     * since == compares references.
     */
    public Long getMerchantId() {
        return merchantId;
    }

    /**
     * Autoboxed from a primitive like getMerchantId, so it is never null and should be compared
     * with equals.
     */
    public Long getLocationCode() {
        return locationCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAccessPacket40bytes() {
        return accessPacket40bytes;
    }

    public void setAccessPacket40bytes(String accessPacket40bytes) {
        this.accessPacket40bytes = accessPacket40bytes;
    }

    public String getAccessPacket63bytes() {
        return accessPacket63bytes;
    }

    public void setAccessPacket63bytes(String accessPacket63bytes) {
        this.accessPacket63bytes = accessPacket63bytes;
    }

    public String getCurrency() {
        return currency;
    }

    // The stored currency is already the ISO code the backend sends (e.g. "EUR"), so the payment
    // screens get the same value.
    public String getCurrencyCode() {
        return currency;
    }

    /**
     * Boxed from the int field, so it is never null.
     */
    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getCountry() {
        return country;
    }

    public Long getUserId() {
        return userId;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public int getFcCollectionType() {
        return fcCollectionType;
    }

    public int getFcRechargeRule() {
        return fcRechargeRule;
    }

    public int getFcCollectionRule() {
        return fcCollectionRule;
    }

    public int getFcCurrencyUnit() {
        return fcCurrencyUnit;
    }

    public int getFcPoints() {
        return fcPoints;
    }

    public int getFcThreshold() {
        return fcThreshold;
    }

    public int getFcReward() {
        return fcReward;
    }

    public int getFcStatus() {
        return fcStatus;
    }

    public int getMaxCharge() {
        return maxCharge;
    }
}
