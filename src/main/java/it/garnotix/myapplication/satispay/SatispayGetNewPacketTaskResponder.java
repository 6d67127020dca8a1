package it.garnotix.myapplication.satispay;

/**
 * Outcome of the request that asks the backend for the wallet's new packets after a Satispay
 * charge left pending.
 */
public interface SatispayGetNewPacketTaskResponder {

    void satispayGetNewPacketExecuted(String responseBody, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters, int attemptNumber);

    void satispayGetNewPacketStatusCode(int httpStatusCode);

    void satispayGetNewPacketException(Exception e);

    void satispayGetNewPacketStarted();
}
