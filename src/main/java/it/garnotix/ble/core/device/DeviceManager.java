package it.garnotix.ble.core.device;

import java.util.ArrayList;
import java.util.List;

/**
 * The machines found by the current scan. The list returned by {@link #getAllDevices()} is the
 * live one that the grid adapters show: it is only changed on the main thread and never replaced.
 */
public class DeviceManager {

  private static final DeviceManager instance = new DeviceManager();

  private final List<Device> devices = new ArrayList<>();

  private DeviceManager() { }

  public static DeviceManager getInstance() { return instance; }

  public List<Device> getAllDevices() { return devices; }

  /** Returns the device with this machine id, or null when the scan did not find it. */
  public Device getDevice(int machineId) {
    for (Device device : devices) {
      if (device.getAdvertisementParser().getMachineId() == machineId) return device;
    }
    return null;
  }

  /**
   * Adds a newly seen machine and returns it, or refreshes the advertisement of one already in the
   * list (same address) and returns null.
   */
  public Device addOrUpdateDevice(Device found) {
    for (Device device : devices) {
      if (device.getBluetoothDevice().getAddress().equals(found.getBluetoothDevice().getAddress())) {
        device.setAdvertisementParser(found.getAdvertisementParser());
        return null;
      }
    }
    devices.add(found);
    return found;
  }

  public void deleteAllDevices() { devices.clear(); }

  public boolean devicesWereFound() { return !devices.isEmpty(); }
}
