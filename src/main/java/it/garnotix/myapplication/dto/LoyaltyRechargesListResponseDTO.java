package it.garnotix.myapplication.dto;

/**
 * Holder of the loyalty recharge items; the list screen fills them from the "recharges" array.
 */
public class LoyaltyRechargesListResponseDTO {

    /**
     * One loyalty recharge: amount in the wallet's minor units, date in milliseconds.
     */
    public static class LoyaltyRecharge {
        private int amount;
        private long date;

        public LoyaltyRecharge() {
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public int getAmount() {
            return amount;
        }

        public long getDate() {
            return date;
        }

        @Override
        public String toString() {
            return "LoyaltyRecharge{amount=" + amount + ", date=" + date + "}";
        }
    }
}
