/*
 * Gives connection-event helpers one listener that MotoConnectivityManager calls with device,
 * WebSocket and GATT events, and forwards each event to an overridable method of the subclass. The
 * constructor registers that listener under the subclass's service id. It also fetches the
 * ServiceViewModel from a provider keyed on the application, so helpers built from the same app
 * get the same view model instance.
 */
package app.connect.service;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import app.connectivity.MotoConnectivityManager;
import app.connectivity.NoOpDeviceListener;
import app.viewmodel.ServiceViewModel;

import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;

import org.java_websocket.WebSocket;

/**
 * Base for connection-event helpers. Subclasses must supply the service id and the WebSocket message
 * and GATT response handlers; the other hooks do nothing unless overridden.
 */
public abstract class TransferHelperBase {

  public Context context2;
  public ServiceViewModel viewModel;
  public final MotoConnectivityManager connectionManager;

  /**
   * The listener is built as a field initializer, so it already exists when the constructor body
   * hands it to addListener. NoOpDeviceListener covers any event not forwarded here.
   */
  public MotoConnectivityManager.ConnectivityListener listener = new NoOpDeviceListener() {

    @Override
    public void onDeviceChanged(DeviceBean device) {
      TransferHelperBase.this.onDeviceChanged(device);
    }

    @Override
    public void onWsDisconnected(DeviceBean device, WebSocket ws) {
      TransferHelperBase.this.onWsDisconnected(device, ws);
    }

    @Override
    public void onWsMessage(DeviceBean device, WebSocket ws, String message) {
      TransferHelperBase.this.onWsMessage(device, ws, message);
    }

    @Override
    public void onGattResponse(DeviceBean device, int cmd, int error,
                               String message) {
      TransferHelperBase.this.onGattResponse(device, cmd, error, message);
    }

    @Override
    public void onWsConnected(DeviceBean device, WebSocket ws, boolean ready) {
      TransferHelperBase.this.onWsConnected(device, ws, ready);
    }

    @Override
    public void onDeviceUnpaired(String deviceId, String realDeviceId) {
      TransferHelperBase.this.onDeviceUnpaired(deviceId, realDeviceId);
    }

  };

  public TransferHelperBase(Context context) {
    this.context2 = context;
    // The manager is obtained before the listener is registered on it. The application context
    // must be a GlobalApp, or the casts below throw; it serves as the ViewModelStoreOwner, so the
    // view model lives as long as the app rather than any activity.
    this.connectionManager = MotoConnectivityManager.createInstance(context);
    // getServiceId() is called from the constructor, before subclass field initializers run, so an
    // override must not depend on its own fields.
    this.connectionManager.addListener(getServiceId(), listener);
    // View Model
    this.viewModel = new ViewModelProvider((GlobalApp) context.getApplicationContext(),
        ViewModelProvider.AndroidViewModelFactory.getInstance((GlobalApp) context.getApplicationContext()))
        .get(ServiceViewModel.class);
  }

  /**
   * This is read once, in the constructor, as the key the listener is registered under.
   */
  public abstract int getServiceId();

  public abstract void onWsMessage(DeviceBean device, WebSocket ws, String message);

  /**
   * This empty default drops unpair events unless a subclass overrides it; the same holds for the
   * other non-abstract hooks below.
   */
  public void onDeviceUnpaired(String deviceId, String realDeviceId) {
  }

  public void onDeviceChanged(DeviceBean device) {
  }

  public abstract void onGattResponse(DeviceBean device, int cmd, int error, String message);

  public void onWsDisconnected(DeviceBean device, WebSocket ws) {}

  public void onWsConnected(DeviceBean device, WebSocket ws, boolean ready) {}

}
