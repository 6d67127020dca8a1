/*
 * Passed to MainActivity as the action for the end of a scan, so connecting starts only after
 * scanning has stopped. The service and device are fixed when the listener is built.
 */
package it.garnotix.myapplication.main_activity;

import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;

/**
 * Starts the connection to the chosen machine once the scan has stopped.
 */
public class ConnectionStartingScanListener implements StopScanListener {
    private final BLEConnectionService bleConnectionService;
    private final Device device;

    public ConnectionStartingScanListener(BLEConnectionService bleConnectionService, Device device) {
        this.bleConnectionService = bleConnectionService;
        this.device = device;
    }

    @Override
    public void scannerStopped() {
        // This connects to the device captured at construction, whatever the scan found
        // afterwards.
        bleConnectionService.connect(device);
    }
}
