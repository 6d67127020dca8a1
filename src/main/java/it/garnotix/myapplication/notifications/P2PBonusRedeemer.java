/*
 * Interface through which a chosen wallet and recharge id are handed over for P2P bonus
 * redemption, with callbacks reporting the outcome.
 */
package it.garnotix.myapplication.notifications;

import it.garnotix.myapplication.dto.P2PDTO;

public interface P2PBonusRedeemer {
    void redeemP2PBonusFor(String walletId, String rechargeId);
    void P2PRedeemTaskCompletedWithResult(String message);
    void P2PRedeemTaskFailedWithException(Exception e);
    void P2PRedeemTaskFailedWithHttpStatusCode(int code);
    void P2PRedeemTaskFailedWithError(P2PDTO p2PDTO);
}
