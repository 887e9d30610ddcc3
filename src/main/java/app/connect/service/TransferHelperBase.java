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
 * Base for connection-event helpers. Subclasses must supply the listener port and the sent and
 * error handlers; the other hooks do nothing unless overridden.
 */
public abstract class TransferHelperBase {

  public Context context2;
  public ServiceViewModel viewModel;
  public final MotoConnectivityManager connectionManager;

  /**
   * Forwards each connectivity event to one overridable hook of this class. Events not overridden
   * here fall through to NoOpDeviceListener.
   */
  public MotoConnectivityManager.ConnectivityListener listener = new NoOpDeviceListener() {

    @Override
    public void onDeviceChanged(DeviceBean device) {
      TransferHelperBase.this.onDeviceRemoved(device);
    }

    @Override
    public void onWsDisconnected(DeviceBean device, WebSocket info) {
      TransferHelperBase.this.onFileStart(device, info);
    }

    @Override
    public void onWsMessage(DeviceBean device, WebSocket info, String responseId) {
      TransferHelperBase.this.onFileSent(device, info, responseId);
    }

    @Override
    public void onGattResponse(DeviceBean device, int requestType, int responseCode,
                               String responseId) {
      TransferHelperBase.this.onError(device, requestType, responseCode, responseId);
    }

    @Override
    public void onWsConnected(DeviceBean device, WebSocket info, boolean ready) {
      TransferHelperBase.this.onReadyChanged(device, info, ready);
    }

    @Override
    public void onDeviceUnpaired(String deviceId, String fileName) {
      TransferHelperBase.this.onStatus(deviceId, fileName);
    }

  };

  /**
   * The application context must be a GlobalApp, or the casts throw. The view model comes from the
   * application's store, so every helper on that app gets the same ServiceViewModel.
   */
  public TransferHelperBase(Context context) {
    this.context2 = context;
    this.connectionManager = MotoConnectivityManager.createInstance(context);
    // getFreePort() is called from the constructor, before subclass field initializers run, so an
    // override must not depend on its own fields.
    this.connectionManager.addListener(getFreePort(), listener);
    // View Model
    ServiceViewModel viewModel = new ViewModelProvider((GlobalApp) context.getApplicationContext(),
        ViewModelProvider.AndroidViewModelFactory.getInstance((GlobalApp) context.getApplicationContext()))
        .get(ServiceViewModel.class);
    this.viewModel = viewModel;
  }

  public abstract int getFreePort();

  public abstract void onFileSent(DeviceBean client, WebSocket info, String error);

  public void onStatus(String messageType, String response) {
  }

  public void onDeviceRemoved(DeviceBean client) {
  }

  public abstract void onError(DeviceBean client, int requestType, int responseCode, String message);

  public void onFileStart(DeviceBean client, WebSocket info) {}

  public void onReadyChanged(DeviceBean client, WebSocket info, boolean ready) {}

}
