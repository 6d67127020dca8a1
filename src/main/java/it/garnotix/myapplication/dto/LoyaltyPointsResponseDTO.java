/*
 * Read-only holder of nine whole-number values of a wallet's loyalty card; with only a no-argument
 * constructor and getters, its fields must be filled from outside the class.
 */
package it.garnotix.myapplication.dto;

/**
 * The loyalty (fidelity) card of a wallet: how points are collected and the reward they give.
 */
public class LoyaltyPointsResponseDTO {
    /**
     * Every field is a primitive int, so any value left unset stays 0 rather than null.
     */
    private int collectionType;
    private int rechargeRule;
    private int collectionRule;
    private int currencyUnit;
    private int points;
    private int walletPoints;
    private int threshold;
    private int reward;
    private int status;

    public LoyaltyPointsResponseDTO() {
    }

    public int getCollectionType() {
        return collectionType;
    }

    public int getRechargeRule() {
        return rechargeRule;
    }

    public int getCollectionRule() {
        return collectionRule;
    }

    public int getCurrencyUnit() {
        return currencyUnit;
    }

    public int getPoints() {
        return points;
    }

    public int getWalletPoints() {
        return walletPoints;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getReward() {
        return reward;
    }

    public int getStatus() {
        return status;
    }
}
