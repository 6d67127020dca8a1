/*
 * Groups a list of recharge entries with wallet information, two device packet strings, an
 * end-of-promotion value and a maximum charge, plus several optional sections modelled as nested
 * static classes. Every field has a getter and no setter, so the no-argument constructors leave
 * object fields null and primitives zero until something fills them. Callers must null-check the
 * optional sections before reading them.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class TransactionsResponseWithRechargeListDTO {
    /**
     * Holds the RechargeResponse beans from this package; it stays null, not empty, when the
     * constructor alone has run.
     */
    private List<RechargeResponse> rechargeResponseList;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;
    /**
     * Boxed Long, so an unset value reads as null rather than zero.
     */
    private Long endPromotion;
    private AppVersionDTO appVersion; // Potrebbe essere null
    private UserConditionDTO userCondition; // Potrebbe essere null
    private PrivacyDTO privacy; // Potrebbe essere null
    private GenericDTO generic; // Potrebbe essere null
    private LoyaltyPointsResponseDTO fidelityCard; // Potrebbe essere null
    /**
     * A primitive int, so an absent value cannot be told apart from a real zero.
     */
    private int maxCharge;

    public TransactionsResponseWithRechargeListDTO() {
    }

    public List<RechargeResponse> getRechargeResponseList() {
        return rechargeResponseList;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public Long getEndPromotion() {
        return endPromotion;
    }

    public AppVersionDTO getAppVersion() {
        return appVersion;
    }

    public UserConditionDTO getUserCondition() {
        return userCondition;
    }

    public PrivacyDTO getPrivacy() {
        return privacy;
    }

    public GenericDTO getGeneric() {
        return generic;
    }

    public LoyaltyPointsResponseDTO getFidelityCard() {
        return fidelityCard;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

    /**
     * Wraps a single int version number.
     */
    public static class AppVersionDTO {
        private int version;

        public AppVersionDTO() {
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * Has the same id, accepted flag and url shape as PrivacyDTO, but the two are separate types
     * and cannot be swapped in signatures.
     */
    public static class UserConditionDTO {
        private int id;
        private boolean accepted;
        private String url;

        public UserConditionDTO() {
        }

        public int getId() {
            return id;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class PrivacyDTO {
        private int id;
        private boolean accepted;
        private String url;

        public PrivacyDTO() {
        }

        public int getId() {
            return id;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Pairs an int id with a free-text message and has no accepted flag, unlike the two nested
     * classes above it.
     */
    public static class GenericDTO {
        private int id;
        private String message;

        public GenericDTO() {
        }

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }
    }
}
