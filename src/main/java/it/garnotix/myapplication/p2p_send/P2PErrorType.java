package it.garnotix.myapplication.p2p_send;

/**
 * The status of a P2P send or redeem answer: the backend writes the constant's name.
 */
public enum P2PErrorType {
    OK,
    INSUFFICIENT_CREDIT,
    RECEIVER_NOT_FOUND,
    RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT,
    MESSAGE_TEXT_NOT_VALID,
    FIREBASE_NOTIFICATION_SENDING_ERROR,
    RECEIVER_CANNOT_RECEIVE_P2P,
    USER_DISABLED,
    WALLET_NOT_FOUND,
    RECEIVER_WALLET_CANNOT_BE_RECHARGED,
    PENDING_RECHARGE_NOT_FOUND;

    public String getCode() {
        return name();
    }
}
