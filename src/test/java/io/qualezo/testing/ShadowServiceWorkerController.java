/*
 * Keeps one static controller for the whole test process: getInstance() hands it out, the app's
 * setServiceWorkerClient call records the client on it, and client() reads that client back. The
 * @Resetter method replaces it with a fresh one between tests, so a client set in one test is
 * never seen by the next.
 */
package io.qualezo.testing;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws. This
 * shadow hands out one controller that keeps the client the app sets, so a test can ask it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller controller = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return controller;
  }

  public static ServiceWorkerClient client() {
    // Null until the app has set a client since the last reset.
    return controller.client;
  }

  @Resetter
  public static void reset() {
    controller = new Controller();
  }

  private static final class Controller extends ServiceWorkerController {
    private ServiceWorkerClient client;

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
