package io.qualezo.dashboard;

import com.getcapacitor.Bridge;
import io.qualezo.testing.WebApp;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test (its name keeps it out of the test run): build/start.sh runs it to start the app
 * under Robolectric, our Android host, and print its startup log and the plugins it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    WebApp app = WebApp.start();
    // No hosted web app answers here, so the splash waits for its 12 s safety timeout.
    ShadowLooper.idleMainLooper(LAUNCH_WAIT_SECONDS, TimeUnit.SECONDS);
    for (String stage : WebApp.logs("QualezoStartup")) {
      System.out.println("QualezoStartup: " + stage);
    }
    System.out.println("App URL: " + app.bridge.getAppUrl());
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Plugins registered: " + ((Map<?, ?>) plugins.get(app.bridge)).keySet());
  }

  private static final long LAUNCH_WAIT_SECONDS = 12;
}
