// Stand-in for the device WebView's ServiceWorkerController (Robolectric's WebView has no provider):
// a controller that takes the bridge's client and does nothing with it.
package com.renroza.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class DeviceServiceWorkers {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
