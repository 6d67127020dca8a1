package it.garnotix.myapplication.dto;

import java.util.List;

/**
 * Answer to a wallet activation (status 200 or 201). MainActivity names this type for those
 * codes but reads the answer directly from the JSON, so only the shape is kept here.
 */
public class ActivationResponseWithRechargeListDTO {
    private AccountDTO account;
    private MerchantInfoDTO merchantInfo;
    private String devicePacketV1;
    private String devicePacketV2;
    private LoyaltyPointsResponseDTO fidelityCard;
    private boolean fidelityCardActive;
    private int maxCharge;
    private List<RechargeResponse> rechargeResponseList;

    public ActivationResponseWithRechargeListDTO() {
    }

    public static class AccountDTO {
        private int id;
        private int balance;
        private long merchantId;
        private long locationCode;
        private String createdAt;
        private UserProfileDTO userProfile;

        public AccountDTO() {
        }
    }

    public static class UserProfileDTO {
        private int userId;

        public UserProfileDTO() {
        }
    }

    public static class MerchantInfoDTO {
        private String companyName;
        private String currency;
        private long decimalPlaces;
        private String country;
        private int scaleFactor;

        public MerchantInfoDTO() {
        }
    }
}
