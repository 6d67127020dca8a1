package it.garnotix.myapplication.main_activity;

/**
 * What the wallet header of MainActivity shows for one wallet. Balance and max charge follow the
 * database; the names and the currency are taken when the entry is made. Amounts are kept already
 * scaled, so the scale factor is not needed after construction.
 */
public class WalletViewData {
    private final String userNameAndSurname;
    private final String merchantName;
    private final String currency;
    private final int decimalPlaces;
    private int maxCharge;
    private int balance;

    public WalletViewData(String userNameAndSurname, String merchantName, String currency, int scaleFactor, int decimalPlaces, int maxCharge) {
        this.userNameAndSurname = userNameAndSurname;
        this.merchantName = merchantName;
        this.currency = currency;
        this.decimalPlaces = decimalPlaces;
        this.maxCharge = maxCharge;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

    public void setMaxCharge(int maxCharge) {
        this.maxCharge = maxCharge;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getUserNameAndSurname() {
        return userNameAndSurname;
    }
}
