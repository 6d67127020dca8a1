package it.garnotix.myapplication.dto;

/**
 * The wallet as the server sees it after a sync or a recharge.
 */
public class WalletInfo {
    private int accountNumber;
    private int merchantId;
    private int locationCode;
    private int balance;

    public WalletInfo() {
    }

    public int getAccountNumber() {
        return accountNumber;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getLocationCode() {
        return locationCode;
    }

    public int getBalance() {
        return balance;
    }
}
