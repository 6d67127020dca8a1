package standin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import it.garnotix.ble.core.connection.BLEConnectionService;
import org.robolectric.Robolectric;

/**
 * Stands in for the phone's system side of Bluetooth (test scope): switches the adapter on
 * (Robolectric's starts off) and makes bindService reach the app's BLEConnectionService, which
 * Robolectric's bindService would otherwise answer with a null binder.
 */
public final class PhoneBluetooth {
  private PhoneBluetooth() {}

  public static void switchOn(Application app) {
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    BLEConnectionService service = Robolectric.buildService(BLEConnectionService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEConnectionService.class), service.onBind(null));
  }
}
