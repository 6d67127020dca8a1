package it.garnotix.myapplication.main_activity;

/**
 * What MainActivity does when a BLE scan has stopped.
 */
public interface StopScanListener {
    void scannerStopped();
}
