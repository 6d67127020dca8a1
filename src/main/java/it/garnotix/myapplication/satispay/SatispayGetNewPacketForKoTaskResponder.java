package it.garnotix.myapplication.satispay;

import it.garnotix.self_db.model.SatispayKoTransaction;

/**
 * Outcome of the request that asks the backend for the wallet's new packets after a Satispay
 * charge recorded as KO.
 */
public interface SatispayGetNewPacketForKoTaskResponder {

    void satispayGetNewPacketForKoExecuted(String responseBody, SatispayKoTransaction satispayKoTransaction, int attemptNumber);

    void satispayGetNewPacketForKoStatusCode(int httpStatusCode);

    void satispayGetNewPacketForKoException(Exception e);
}
