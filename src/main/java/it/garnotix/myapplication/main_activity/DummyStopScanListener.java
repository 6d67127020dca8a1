package it.garnotix.myapplication.main_activity;

/**
 * Nothing to do when the scan stops.
 */
public class DummyStopScanListener implements StopScanListener {
    @Override
    public void scannerStopped() {
    }
}
