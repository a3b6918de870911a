package ru.alretro.app.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's service worker controller, which throws under Robolectric:
 * a plain controller that keeps the client Capacitor's bridge gives it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final Controller CONTROLLER = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }

  static final class Controller extends ServiceWorkerController {
    ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }
}
