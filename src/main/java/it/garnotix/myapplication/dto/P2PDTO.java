package it.garnotix.myapplication.dto;

/**
 * Answer to a P2P send or redeem. status is null or "OK" on success, otherwise the name of a
 * P2PErrorType. The boxed numbers stay null when the server leaves them out.
 */
public class P2PDTO {
    private String status;
    private Long id;
    private Long amount;
    private Long creationDate;
    private String senderEmail;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;

    public P2PDTO() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public Long getId() {
        return id;
    }

    public Long getAmount() {
        return amount;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public String getSenderEmail() {
        return senderEmail;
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
}
